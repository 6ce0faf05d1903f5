package com.NortaRel.ai.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.NortaRel.ai.data.model.Book
import com.NortaRel.ai.data.model.BookCollection
import com.NortaRel.ai.data.model.BookFormat
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.BookRepository
import com.NortaRel.ai.data.repository.downloadBookFile
import com.NortaRel.ai.data.repository.getMyBooks
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LibraryViewModel(private val context: Context) : ViewModel() {

    /**
     * Books and collections share this one file, under the keys "books" and "collections".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("library_prefs", Context.MODE_PRIVATE)

    private val _books = MutableStateFlow<List<Book>>(emptyList())
    val books: StateFlow<List<Book>> = _books

    private val _collections = MutableStateFlow<List<BookCollection>>(emptyList())
    val collections: StateFlow<List<BookCollection>> = _collections

    /**
     * Loading runs synchronously in the constructor, so both flows already hold the saved data
     * before any collector reads them.
     */
    init {
        loadBooks()
        loadCollections()
    }

    /**
     * Загружает книги пользователя с сервера и добавляет в локальную библиотеку те,
     * которых там ещё нет. Для новых книг скачивает файл и читает из него метаданные.
     */
    fun syncWithServer(accessToken: String) {
        // Network and download calls are moved to Dispatchers.IO. The list updates and saves run
        // back on the viewModelScope dispatcher.
        viewModelScope.launch {
            try {
                val serverBooks = withContext(Dispatchers.IO) {
                    // A null result ends the sync with no change to the library.
                    AiServerRepository.getMyBooks(1, accessToken)
                } ?: return@launch

                // This file is only read here. Every stored value, whatever its key, is turned
                // into a string and treated as a known server id.
                val bookIds = context.getSharedPreferences("book_ids", Context.MODE_PRIVATE)
                val knownServerIds = bookIds.all.values.map { it.toString() }.toHashSet()

                for (item in serverBooks) {
                    // Items with no id or an empty id are skipped. A missing title or author falls
                    // back to the defaults given.
                    val bookId = item.optString("id").takeIf { it.isNotEmpty() } ?: continue
                    val title = item.optString("title", "Книга")
                    val author = item.optString("author", "")

                    // Пропускаем, если уже есть в библиотеке (по пути он может быть server:// или локальный)
                    // или уже зарегистрирована локально
                    val alreadyInLibrary = _books.value.any { b ->
                        File(b.path).parentFile?.name == bookId || b.path == "server://$bookId"
                    }
                    // A book is skipped when a library file lies in the folder named by its id, or
                    // when its id is already in book_ids.
                    if (alreadyInLibrary || knownServerIds.contains(bookId)) continue

                    // Скачиваем файл в кеш (в папку с id книги: по ней книга узнаётся при следующей синхронизации)
                    val localPath = withContext(Dispatchers.IO) {
                        // Each book gets its own folder, cacheDir/<id>, created before the
                        // download so the call has somewhere to write.
                        AiServerRepository.downloadBookFile(accessToken, bookId, File(context.cacheDir, bookId).apply { mkdirs() })
                    }

                    val effectivePath = localPath?.takeIf { File(it).exists() } ?: "server://$bookId"
                    val localUri = if (localPath != null && File(localPath).exists()) {
                        Uri.fromFile(File(localPath))
                    } else null

                    // Читаем метаданные из файла, если его удалось скачать
                    val localInfo = localUri?.let { BookRepository.getBookInfo(context, it) }
                    // Metadata parsed from the downloaded file wins over the server's title and
                    // author. Either way the path is replaced, and lastOpenedMs is set to 0, so
                    // synced books sort after opened ones at the next load. Here they are appended
                    // without sorting.
                    val newBook = (localInfo ?: Book(title = title, author = author, path = effectivePath, format = BookFormat.FB2))
                        .copy(path = effectivePath, lastOpenedMs = 0L)

                    // Another sync (Home and Library each start one) may have added it meanwhile.
                    if (_books.value.any { it.path == newBook.path }) continue
                    _books.value = _books.value + listOf(newBook)
                    // Saving after each book means books added before a later failure stay stored.
                    saveBooks()
                    Log.i("LibraryVM", "Synced book from server: $title (hasFile=${localPath != null})")
                }
            } catch (e: Exception) {
                // Any exception ends the whole loop. Earlier books in the same sync remain added
                // and saved.
                Log.e("LibraryVM", "syncWithServer error", e)
            }
        }
    }

    private fun loadBooks() {
        // A missing key gives "[]", which is an empty library.
        val json = prefs.getString("books", "[]") ?: "[]"
        // getString throws when "path" or "title" is missing. One such entry sends the whole load
        // to the catch, so the list stays empty, and the next saveBooks then writes only what is
        // in memory.
        try {
            val arr = JSONArray(json)
            val list = mutableListOf<Book>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val path = obj.getString("path")
                // Entries whose local file has disappeared are dropped in memory. They leave the
                // stored JSON only when the next save rewrites the array.
                if (path.startsWith("server://") || File(path).exists()) {
                    list.add(
                        Book(
                            title = obj.getString("title"),
                            author = obj.optString("author", ""),
                            path = path,
                            format = try {
                                // A missing or unrecognised format name becomes UNKNOWN instead of
                                // failing the entry.
                                BookFormat.valueOf(obj.optString("format", "UNKNOWN"))
                            } catch (_: Throwable) {
                                BookFormat.UNKNOWN
                            },
                            isFavorite = obj.optBoolean("isFavorite", false),
                            progress = obj.optDouble("progress", 0.0).toFloat(),
                            lastOpenedMs = obj.optLong("lastOpenedMs", 0L),
                            coverBase64 = obj.optString("coverBase64", ""),
                            series = obj.optString("series", ""),
                            seriesNumber = obj.optString("seriesNumber", ""),
                            genre = obj.optString("genre", "")
                        )
                    )
                }
            }
            // Сортировка: сначала последние открытые, потом остальные
            _books.value = list.sortedByDescending { it.lastOpenedMs }
        } catch (e: Exception) {
            // ignore broken saved data
        }
    }

    /**
     * Writes every field that loadBooks reads, under the same keys, so the two methods must be
     * changed together.
     */
    private fun saveBooks() {
        val arr = JSONArray()
        for (book in _books.value) {
            arr.put(JSONObject().apply {
                put("path", book.path)
                put("title", book.title)
                put("author", book.author)
                put("format", book.format.name)
                put("isFavorite", book.isFavorite)
                put("progress", book.progress.toDouble())
                put("lastOpenedMs", book.lastOpenedMs)
                put("coverBase64", book.coverBase64)
                put("series", book.series)
                put("seriesNumber", book.seriesNumber)
                put("genre", book.genre)
            })
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("books", arr.toString()).apply()
    }

    fun addBook(context: Context, uri: Uri) {
        viewModelScope.launch {
            // The copy returns the existing path when a file with the same name is already there.
            // Picking the same file again therefore gives the same path, and the duplicate check
            // drops it.
            val path = withContext(Dispatchers.IO) { copyFileToInternal(context, uri) }
            
            if (path != null && !_books.value.any { it.path == path }) {
                val localUri = Uri.fromFile(File(path))
                // If parsing returns null, nothing is added, but the copied file stays in the
                // books dir.
                val bookInfo = withContext(Dispatchers.IO) { BookRepository.getBookInfo(context, localUri) }
                bookInfo?.let { info ->
                    // Новая книга ставится в начало списка
                    val newBook = info.copy(
                        path = path,
                        lastOpenedMs = System.currentTimeMillis()
                    )
                    // Prepending keeps the list in descending lastOpenedMs order, because this
                    // book's timestamp is the newest.
                    _books.value = listOf(newBook) + _books.value
                    saveBooks()
                }
            }
        }
    }

    fun removeBook(path: String) {
        // Only the list entry goes. The file on disk and any collection entries holding this path
        // are left as they are.
        _books.value = _books.value.filter { it.path != path }
        saveBooks()
    }

    fun toggleFavorite(path: String) {
        _books.value = _books.value.map { book ->
            if (book.path == path) book.copy(isFavorite = !book.isFavorite) else book
        }
        saveBooks()
    }

    fun updateProgress(path: String, progress: Float) {
        _books.value = _books.value.map { book ->
            if (book.path == path) {
                book.copy(
                    progress = progress.coerceIn(0f, 1f),
                    lastOpenedMs = System.currentTimeMillis()
                )
            } else book
        }
        saveBooks()
    }

    fun markOpened(path: String) {
        val updated = _books.value.map { book ->
            if (book.path == path) book.copy(lastOpenedMs = System.currentTimeMillis()) else book
        }
        // The re-sort moves the opened book to the front, since it now has the newest timestamp.
        _books.value = updated.sortedByDescending { it.lastOpenedMs }
        saveBooks()
    }

    private fun loadCollections() {
        val json = prefs.getString("collections", "[]") ?: "[]"
        try {
            val arr = JSONArray(json)
            val list = mutableListOf<BookCollection>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val paths = mutableListOf<String>()
                // A missing bookPaths array gives an empty collection. As with books, any
                // malformed entry discards the whole loaded list.
                val pathsArr = obj.optJSONArray("bookPaths") ?: JSONArray()
                for (j in 0 until pathsArr.length()) paths.add(pathsArr.getString(j))
                list.add(
                    BookCollection(
                        id = obj.getString("id"),
                        name = obj.getString("name"),
                        bookPaths = paths
                    )
                )
            }
            _collections.value = list
        } catch (_: Exception) {
        }
    }

    private fun saveCollections() {
        val arr = JSONArray()
        for (col in _collections.value) {
            arr.put(JSONObject().apply {
                put("id", col.id)
                put("name", col.name)
                // JSONArray built from the path list stores the paths as plain strings, which
                // loadCollections reads back with getString.
                put("bookPaths", JSONArray(col.bookPaths))
            })
        }
        prefs.edit().putString("collections", arr.toString()).apply()
    }

    fun createCollection(name: String): BookCollection {
        // A random UUID is the key, so two collections may share a name. A new collection is
        // appended at the end.
        val col = BookCollection(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            bookPaths = emptyList()
        )
        _collections.value = _collections.value + col
        saveCollections()
        return col
    }

    fun addBookToCollection(collectionId: String, bookPath: String) {
        _collections.value = _collections.value.map { col ->
            if (col.id == collectionId && !col.bookPaths.contains(bookPath)) {
                col.copy(bookPaths = col.bookPaths + bookPath)
            } else col
        }
        saveCollections()
    }

    fun removeBookFromCollection(collectionId: String, bookPath: String) {
        _collections.value = _collections.value.map { col ->
            if (col.id == collectionId) col.copy(bookPaths = col.bookPaths - bookPath) else col
        }
        saveCollections()
    }

    fun deleteCollection(collectionId: String) {
        _collections.value = _collections.value.filter { it.id != collectionId }
        saveCollections()
    }

    fun renameCollection(collectionId: String, newName: String) {
        _collections.value = _collections.value.map { col ->
            if (col.id == collectionId) col.copy(name = newName.trim()) else col
        }
        saveCollections()
    }

    fun updateBookMeta(
        path: String,
        title: String? = null,
        author: String? = null,
        series: String? = null,
        seriesNumber: String? = null,
        genre: String? = null
    ) {
        // A null argument keeps the old value. A blank title also keeps the old title, but the
        // other fields accept blanks: author "  " becomes "".
        _books.value = _books.value.map { book ->
            if (book.path != path) return@map book
            book.copy(
                title = title?.trim()?.takeIf { it.isNotBlank() } ?: book.title,
                author = author?.trim() ?: book.author,
                series = series?.trim() ?: book.series,
                seriesNumber = seriesNumber?.trim() ?: book.seriesNumber,
                genre = genre?.trim() ?: book.genre
            )
        }
        saveBooks()
    }

    private fun copyFileToInternal(context: Context, uri: Uri): String? {
        return try {
            // The content type is used only to pick an extension for names that have no dot. Any
            // type not matched falls back to ".fb2".
            val contentType = context.contentResolver.getType(uri).orEmpty()
            val extension = when {
                contentType.contains("epub") -> ".epub"
                contentType.contains("plain") -> ".txt"
                contentType.contains("pdf") -> ".pdf"
                else -> ".fb2"
            }
            // File(it).name strips any directory parts from the display name. The names "." and
            // ".." are rejected, and a timestamped name is used instead.
            val name = getFileName(context, uri)
                ?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: "book_${System.currentTimeMillis()}$extension"
            // For example, "War and Peace" with type application/epub+zip becomes "War and
            // Peace.epub", while "novel.fb2" is kept as is.
            val fileName = if (name.contains(".")) name else name + extension
            val internalDir = File(context.filesDir, "books")
            internalDir.mkdirs()
            val internalFile = File(internalDir, fileName)
            // Comparing canonical paths confirms the file lies inside the books dir; otherwise no
            // book is added.
            if (!internalFile.canonicalPath.startsWith(internalDir.canonicalPath + File.separator)) {
                return null
            }
            
            // Если файл с таким именем уже существует, мы его используем
            if (internalFile.exists()) {
                // The existing file is reused without comparing contents, so a different book with
                // the same file name maps to the file already stored.
                return internalFile.absolutePath
            }

            // A copy that fails midway leaves no partial file behind, and no stream means no book.
            context.contentResolver.openInputStream(uri)?.use { input ->
                try {
                    FileOutputStream(internalFile).use { output ->
                        input.copyTo(output)
                    }
                } catch (e: Exception) {
                    internalFile.delete()
                    throw e
                }
            } ?: return null
            
            internalFile.absolutePath
        } catch (e: Exception) {
            // Any failure gives null, which addBook treats as nothing to add.
            null
        }
    }

    private fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        try {
            // Reads DISPLAY_NAME from the first row when the column exists. Query errors are
            // swallowed, and the Uri's last path segment is the fallback.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index != -1) result = cursor.getString(index)
                }
            }
        } catch (e: Exception) {}
        return result ?: uri.lastPathSegment
    }
}
