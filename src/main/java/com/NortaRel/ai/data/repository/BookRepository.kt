package com.NortaRel.ai.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import com.NortaRel.ai.data.model.Book
import com.NortaRel.ai.data.model.BookChapter
import com.NortaRel.ai.data.model.BookFormat
import com.NortaRel.ai.data.model.BookLoadResult
import com.NortaRel.ai.data.model.BookMeta
import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipInputStream
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Репозиторий для загрузки книг разных форматов.
 *
 * Поддерживает: FB2, EPUB, PDF, TXT.
 */
object BookRepository {

    private const val TAG = "BookRepository"

    /**
     * Reads the content behind the URI once to fill a Book for the library. The stored path is the
     * percent-decoded URI string, so "book%20one.fb2" is kept as "book one.fb2", and loadBook
     * later receives exactly this string. When no display name is found, a fixed placeholder name
     * is used, and it carries no extension, so only the MIME type and the URI text decide the
     * format.
     */
    fun getBookInfo(context: Context, uri: Uri): Book? {
        return try {
            val fileName = getFileName(context, uri) ?: "Неизвестная книга"
            val mimeType = context.contentResolver.getType(uri) ?: ""
            val format = detectFormat(fileName, mimeType, uri)
            val path = Uri.decode(uri.toString())
            val result = parseBook(context, uri, path, format)
            // A file that could not be read or parsed comes back with no title and no metadata.
            if (result.title.isEmpty() && result.meta == null) return null
            Book(
                title = result.title,
                author = result.author,
                path = path,
                format = format,
                coverBase64 = result.meta?.coverBase64 ?: "",
                series = result.meta?.series ?: "",
                seriesNumber = result.meta?.seriesNumber ?: "",
                genre = result.meta?.genre ?: ""
            )
        } catch (e: Exception) {
            Log.e(TAG, "getBookInfo error", e)
            null
        }
    }

    /**
     * Accepts either a filesystem path or a URI string. An existing file is read directly, and its
     * format comes from its name alone because the MIME type is passed as empty. Otherwise the
     * string is parsed as a URI and resolved through the content resolver, as in getBookInfo. Any
     * exception becomes a result with an empty title and author and the error text as content, so
     * a returned result does not by itself mean success.
     */
    fun loadBook(context: Context, bookPath: String): BookLoadResult {
        return try {
            val file = File(bookPath)
            if (file.exists()) {
                val format = detectFormat(file.name, "", Uri.fromFile(file))
                parseBookFromFile(file, format)
            } else {
                val uri = Uri.parse(bookPath)
                val fileName = getFileName(context, uri) ?: ""
                val mimeType = context.contentResolver.getType(uri) ?: ""
                val format = detectFormat(fileName, mimeType, uri)
                parseBook(context, uri, bookPath, format)
            }
        } catch (e: Exception) {
            BookLoadResult("", "", "Ошибка открытия книги: ${e.message}")
        }
    }

    // ── Парсинг по формату ─────────────────────────────────────────────────

    private fun parseBook(context: Context, uri: Uri, path: String, format: BookFormat): BookLoadResult {
        // Reads the whole stream into memory before dispatching on the format. The finally block
        // closes the stream on both success and failure. A null stream from the resolver yields an
        // error result with no title.
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: return BookLoadResult("", "", "Не удалось открыть файл")
        try {
            val bytes = inputStream.readBytes()
            // Any format other than EPUB, PDF and TXT, FB2 included, goes to the FB2 parser, with
            // the byte count as the file size.
            return when (format) {
                BookFormat.EPUB -> parseEpubBytes(bytes, path)
                BookFormat.PDF  -> parsePdfMeta(bytes, path)
                // Only TXT takes a separate name, because its title comes from the file name; the
                // path is used when no display name can be found.
                BookFormat.TXT  -> parseTxtBytes(bytes, path, getFileName(context, uri) ?: path)
                else -> parseFb2Bytes(bytes, path, bytes.size.toLong())
            }
        } catch (e: Exception) {
            Log.e(TAG, "parseBook error [$format]", e)
            return BookLoadResult("", "", "Ошибка чтения: ${e.message}")
        } finally {
            inputStream.close()
        }
    }

    /**
     * Same dispatch as parseBook but for a local file. TXT gets its title from the file name of
     * the absolute path, and FB2 gets file.length() as its size.
     */
    private fun parseBookFromFile(file: File, format: BookFormat): BookLoadResult {
        return try {
            val bytes = file.readBytes()
            val path = file.absolutePath
            when (format) {
                BookFormat.EPUB -> parseEpubBytes(bytes, path)
                BookFormat.PDF  -> parsePdfMeta(bytes, path)
                BookFormat.TXT  -> parseTxtBytes(bytes, path)
                else -> parseFb2Bytes(bytes, path, file.length())
            }
        } catch (e: Exception) {
            BookLoadResult("", "", "Ошибка чтения: ${e.message}")
        }
    }

    // ── TXT ────────────────────────────────────────────────────────────────

    private fun parseTxtBytes(bytes: ByteArray, path: String, fileName: String = path): BookLoadResult {
        // Определяем кодировку: BOM → UTF-8/UTF-16, иначе проверяем на кириллицу в Windows-1251
        val charset = when {
            // UTF-8 byte order mark EF BB BF.
            bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() -> Charsets.UTF_8
            // FF FE marks little-endian UTF-16; any other start falls through to the UTF-8 test
            // below.
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
            else -> {
                // Пробуем UTF-8 — если найдём replacement-символы, переключаемся на Windows-1251
                val test = String(bytes, Charsets.UTF_8)
                // Bytes in a single-byte Cyrillic encoding usually form invalid UTF-8 sequences,
                // which decode to U+FFFD. One such character anywhere switches the whole file to
                // Windows-1251.
                if (test.contains('\uFFFD')) Charset.forName("Windows-1251") else Charsets.UTF_8
            }
        }

        val rawText = String(bytes, charset)
        // Only the last extension is cut off: "War.and.Peace.txt" gives "War.and.Peace".
        val title = File(fileName).nameWithoutExtension

        val paragraphs = mutableListOf<String>()
        val chapters = mutableListOf<BookChapter>()

        // Нормализуем переносы строк
        val normalized = rawText.replace("\r\n", "\n").replace("\r", "\n")

        // Runs of newlines collapse into one split, so blank lines only act as separators, and
        // every remaining trimmed line becomes its own paragraph.
        normalized.split(Regex("\n+")).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            // Считаем строку заголовком, если она короткая и содержит только заглавные буквы
            val isHeader = line.length < 80 && line == line.uppercase() && line.length > 3
            // The length must be 4 to 79. "ГЛАВА ПЕРВАЯ" qualifies and "Глава 1" does not. A line
            // without letters, such as "* * *", also qualifies, because uppercasing leaves it
            // unchanged.
            if (isHeader) {
                // The chapter index equals the list size before the add, so it points at the
                // marker paragraph added on the next line.
                chapters.add(BookChapter(line, paragraphs.size))
                paragraphs.add("\u0001TITLE:$line\u0001")  // служебный маркер заголовка
            } else {
                paragraphs.add(line)
            }
        }

        // The plain content drops the heading markers, while paragraphs keeps them for chapter
        // navigation.
        val fullText = paragraphs.filterNot { it.startsWith("\u0001TITLE:") }.joinToString("\n\n")
        val meta = BookMeta(title = title, author = "", filePath = path, fileSize = bytes.size.toLong())
        return BookLoadResult(title, "", fullText, paragraphs, chapters, meta)
    }

    // ── EPUB ───────────────────────────────────────────────────────────────

    private fun parseEpubBytes(bytes: ByteArray, path: String): BookLoadResult {
        // EPUB — это ZIP с XHTML-файлами внутри и OPF-манифестом
        val entries = mutableMapOf<String, ByteArray>()
        // Every non-directory entry is kept in memory, keyed by its full name inside the archive;
        // a repeated name overwrites the earlier bytes.
        ZipInputStream(bytes.inputStream()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    entries[entry.name] = zis.readBytes()
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }

        // Находим OPF-файл через META-INF/container.xml
        val container = entries["META-INF/container.xml"]?.let { String(it, Charsets.UTF_8) } ?: ""
        // Takes the first full-path attribute in container.xml; the result is empty when
        // container.xml is missing.
        val opfPath = Regex("full-path=\"([^\"]+)\"").find(container)?.groupValues?.get(1) ?: ""
        // When that path is not an entry, any entry ending in .opf is used. With no OPF at all,
        // only a title taken from the file name is returned.
        val opfBytes = entries[opfPath] ?: entries.entries.firstOrNull { it.key.endsWith(".opf") }?.value
            ?: return BookLoadResult(File(path).nameWithoutExtension, "", "")

        val opf = String(opfBytes, Charsets.UTF_8)
        // Manifest hrefs are relative to the OPF's folder: "OEBPS/content.opf" gives "OEBPS", and
        // a root-level OPF gives "".
        val opfDir = if (opfPath.contains("/")) opfPath.substringBeforeLast("/") else ""

        // Разбираем метаданные из OPF
        val title = Regex("<dc:title[^>]*>([^<]+)<").find(opf)?.groupValues?.get(1)?.trim()
            ?: File(path).nameWithoutExtension
        // Собираем всех авторов — тег <dc:creator> может встречаться несколько раз
        val author = Regex("<dc:creator[^>]*>([^<]+)<").findAll(opf)
            .map { it.groupValues[1].trim() }.joinToString(", ")
            .ifBlank { "" }

        // Читаем порядок файлов из manifest + spine
        val manifest = mutableMapOf<String, String>()  // id -> href
        for (m in Regex("<item\\s[^>]*id=\"([^\"]+)\"[^>]*href=\"([^\"]+)\"").findAll(opf)) {
            manifest[m.groupValues[1]] = m.groupValues[2]
        }
        // Также обрабатываем атрибуты в другом порядке
        for (m in Regex("<item\\s[^>]*href=\"([^\"]+)\"[^>]*id=\"([^\"]+)\"").findAll(opf)) {
            // putIfAbsent keeps the value from the first pass when an item matched both patterns.
            manifest.putIfAbsent(m.groupValues[2], m.groupValues[1])
        }

        // The spine decides reading order, and idrefs that are absent from the manifest are
        // dropped.
        val spineHrefs = Regex("<itemref\\s[^>]*idref=\"([^\"]+)\"").findAll(opf)
            .mapNotNull { manifest[it.groupValues[1]] }
            .toList()

        // Читаем toc.ncx для заголовков глав (content.src → текст главы)
        val ncxTocMap = mutableMapOf<String, String>()  // href → title
        // The NCX is found by the spine's toc id first. Failing that, it is found by its media
        // type, with the attributes in either order, and finally as any entry ending in .ncx.
        val tocId = Regex("<spine[^>]+toc=\"([^\"]+)\"").find(opf)?.groupValues?.get(1) ?: ""
        val ncxHref = manifest[tocId]
            ?: Regex("<item\\s[^>]*href=\"([^\"]+)\"[^>]*media-type=\"application/x-dtbncx\\+xml\"").find(opf)?.groupValues?.get(1)
            ?: Regex("<item\\s[^>]*media-type=\"application/x-dtbncx\\+xml\"[^>]*href=\"([^\"]+)\"").find(opf)?.groupValues?.get(1)
            ?: ""

        // The OPF-relative path is tried first, then the raw href.
        val ncxAbsPath = if (opfDir.isEmpty()) ncxHref else "$opfDir/$ncxHref"
        val ncxBytes = entries[ncxAbsPath] ?: entries[ncxHref]
            ?: entries.entries.firstOrNull { it.key.endsWith(".ncx") }?.value
        if (ncxBytes != null) {
            val ncx = String(ncxBytes, Charsets.UTF_8)
            // <navPoint ...><navLabel><text>Название</text></navLabel><content src="chapter1.xhtml"/>
            for (m in Regex("<navPoint[^>]*>.*?<text>(.*?)</text>.*?<content\\s+src=\"([^\"#]+)", RegexOption.DOT_MATCHES_ALL).findAll(ncx)) {
                val chapterTitle = m.groupValues[1].trim()
                val href = m.groupValues[2].trim()
                // Нормализуем: убираем путь (оставляем только имя файла)
                val fileName = href.substringAfterLast("/")
                if (chapterTitle.isNotEmpty()) {
                    // Each label is stored under both the full href and the bare file name, so
                    // spine hrefs with a different folder prefix still match. When several
                    // navPoints point into the same file, the last one's label wins.
                    ncxTocMap[href] = chapterTitle
                    ncxTocMap[fileName] = chapterTitle
                }
            }
        }

        Log.d(TAG, "EPUB: title='$title', spine=${spineHrefs.size} files, toc=${ncxTocMap.size} entries")

        // Ищем обложку
        val coverBase64 = try {
            // The cover id comes from <meta name="cover"> and is resolved through the manifest.
            // Otherwise the href of the first manifest item whose media type starts with image/ is
            // used.
            val coverId = Regex("<meta\\s+name=\"cover\"\\s+content=\"([^\"]+)\"").find(opf)
                ?.groupValues?.get(1) ?: ""
            val coverHref = manifest[coverId]
                ?: Regex("<item\\s(?=[^>]*media-type=\"image/)[^>]*href=\"([^\"]+)\"").find(opf)
                    ?.groupValues?.get(1) ?: ""
            val coverPath = if (opfDir.isEmpty()) coverHref else "$opfDir/$coverHref"
            val coverBytes = entries[coverPath] ?: entries[coverHref]
            // NO_WRAP keeps the Base64 on a single line, and an unresolved cover gives an empty
            // string.
            if (coverBytes != null) Base64.encodeToString(coverBytes, Base64.NO_WRAP) else ""
        } catch (_: Exception) { "" }

        // Извлекаем текст глав в порядке spine
        val paragraphs = mutableListOf<String>()
        val chapters = mutableListOf<BookChapter>()

        for (href in spineHrefs) {
            // Resolved as for the NCX: the OPF-relative path, then the raw href. Spine files found
            // under neither are skipped.
            val absPath = if (opfDir.isEmpty()) href else "$opfDir/$href"
            val xhtmlBytes = entries[absPath] ?: entries[href] ?: continue
            val fileName = href.substringAfterLast("/")
            try {
                val doc = Jsoup.parse(String(xhtmlBytes, Charsets.UTF_8))
                // Ищем заголовок главы: сначала по href/filename в toc.ncx, затем в самом документе
                val chapterTitle = ncxTocMap[href]
                    ?: ncxTocMap[fileName]
                    ?: doc.selectFirst("h1, h2, h3")?.text()?.trim()?.takeIf { it.isNotBlank() }
                // The chapter index points at the title marker that is about to be added.
                if (chapterTitle != null) {
                    chapters.add(BookChapter(chapterTitle, paragraphs.size))
                    paragraphs.add("\u0001TITLE:$chapterTitle\u0001")
                }
                // Берём текстовые блоки, а при их отсутствии — div/li как fallback
                val textBlocks = doc.select("p")
                if (textBlocks.isNotEmpty()) {
                    for (block in textBlocks) {
                        val text = block.text().trim()
                        // Single-character paragraphs are dropped, as is a <p> that repeats the
                        // chapter title, so a heading is not shown twice.
                        if (text.length > 1 && text != chapterTitle) paragraphs.add(text)
                    }
                } else {
                    // Fallback: берём непустые div и li
                    doc.select("div, li").forEach { el ->
                        val pText = el.ownText().trim()
                        // Only each element's own text is used, so the text of a nested div or li
                        // is not repeated in every ancestor.
                        if (pText.length > 1) paragraphs.add(pText)
                    }
                }
            } catch (e: Exception) {
                // A failing spine document is logged and skipped; any paragraphs it had already
                // added stay in the list.
                Log.w(TAG, "EPUB parse error [$href]", e)
            }
        }

        val fullText = paragraphs.filterNot { it.startsWith("\u0001TITLE:") }.joinToString("\n\n")
        val meta = BookMeta(title = title, author = author, coverBase64 = coverBase64,
            fileSize = bytes.size.toLong(), filePath = path)
        return BookLoadResult(title, author, fullText, paragraphs, chapters, meta)
    }

    // ── PDF ────────────────────────────────────────────────────────────────
    // Для PDF возвращаются только метаданные, без текста.

    private fun parsePdfMeta(bytes: ByteArray, path: String): BookLoadResult {
        // ifBlank turns a whitespace-only name into "", so the next line substitutes the fixed PDF
        // title.
        val rawName = File(path).nameWithoutExtension.ifBlank { "" }
        val title = rawName.ifEmpty { "PDF документ" }
        // Content and both lists stay empty; only the title, path and size are filled.
        return BookLoadResult(
            title      = title,
            author     = "",
            content    = "",
            paragraphs = emptyList(),
            chapters   = emptyList(),
            meta       = BookMeta(title = title, author = "", language = "", filePath = path, fileSize = bytes.size.toLong())
        )
    }

    // ── FB2 ────────────────────────────────────────────────────────────────

    private fun parseFb2Bytes(bytes: ByteArray, path: String, fileSize: Long): BookLoadResult {
        // FB2 — XML. Определяем кодировку по первым 200 байтам (XML-декларация).
        val header200 = String(bytes.take(200).toByteArray(), Charsets.ISO_8859_1)
        // The first 200 bytes are read as ISO-8859-1, which maps every byte to one character, so
        // the ASCII XML declaration can be searched whatever the real encoding is. Any file not
        // declared windows-1251 is decoded as UTF-8.
        val charset = when {
            header200.contains("windows-1251", ignoreCase = true) -> Charset.forName("Windows-1251")
            else -> Charsets.UTF_8
        }
        val content = String(bytes, charset)

        val parser = Parser.xmlParser()
        // Jsoup's XML parser keeps FB2 tag names such as book-title and section, instead of
        // treating the input as HTML.
        val doc = Jsoup.parse(content, "", parser)

        // Falls back to the first title paragraph, then to the file name.
        val title = doc.select("book-title").firstOrNull()?.text()
            ?: doc.select("title p").firstOrNull()?.text()
            ?: File(path).nameWithoutExtension
        val firstName = doc.select("first-name").firstOrNull()?.text() ?: ""
        val lastName = doc.select("last-name").firstOrNull()?.text() ?: ""
        // Uses the first first-name and last-name in the document. "Иван" with no last name gives
        // "Иван", and neither name gives a fixed unknown-author text.
        val author = "$firstName $lastName".trim().ifEmpty { "Неизвестный автор" }

        // The cover reference is read from l:href, then from xlink:href, with the leading '#'
        // removed. "#cover.jpg" selects the binary with id cover.jpg, whose trimmed text is
        // already Base64.
        val coverPageId = doc.select("coverpage image").firstOrNull()?.attr("l:href")?.removePrefix("#")?.takeIf { it.isNotEmpty() }
            ?: doc.select("coverpage image").firstOrNull()?.attr("xlink:href")?.removePrefix("#")
            ?: ""
        val coverBase64 = if (coverPageId.isNotEmpty()) {
            doc.select("binary[id=$coverPageId]").firstOrNull()?.text()?.trim() ?: ""
        } else ""

        // All genre elements are joined with ", ", while the series name and number come from the
        // first sequence element only.
        val genres = doc.select("genre").map { it.text() }.filter { it.isNotBlank() }.joinToString(", ")
        val series = doc.select("sequence").firstOrNull()?.attr("name") ?: ""
        val seriesNumber = doc.select("sequence").firstOrNull()?.attr("number") ?: ""
        val language = doc.select("lang").firstOrNull()?.text() ?: ""
        val description = doc.select("annotation").firstOrNull()?.text() ?: ""

        val meta = BookMeta(
            title        = title,
            author       = author,
            series       = series,
            seriesNumber = seriesNumber,
            genre        = genres,
            language     = language,
            annotation   = description,
            coverBase64  = coverBase64,
            fileSize     = fileSize,
            filePath     = path
        )

        val paragraphs = mutableListOf<String>()
        val chapters   = mutableListOf<BookChapter>()

        // Берём только основной body (пропускаем body[name=notes] — это сноски)
        val mainBodies = doc.select("body")
        for (body in mainBodies) {
            // Bodies named notes are skipped, whatever the letter case.
            if (body.attr("name").equals("notes", ignoreCase = true)) continue

            // Reset for each body, so each body opens at most one untitled intro chapter.
            var introDone = false

            for (child in body.children()) {
                when (child.tagName()) {

                    // Эпиграф — отдельный тег внутри body
                    "epigraph" -> {
                        if (!introDone) {
                            introDone = true
                            // The first epigraph, or the first untitled section with text, opens a
                            // chapter with an empty title at an empty placeholder paragraph.
                            chapters.add(BookChapter("", paragraphs.size))
                            paragraphs.add("")
                        }
                        for (line in child.select("p, text-author")) {
                            val text = line.text().trim()
                            if (text.isNotEmpty()) paragraphs.add("  $text")
                        }
                    }

                    // Заголовок книги — каждая строка отдельным параграфом
                    "title" -> {
                        // Body-level title lines become heading markers but add no chapter entry.
                        child.select("p").map { it.text().trim() }.filter { it.isNotEmpty() }
                            .forEach { line -> paragraphs.add("\u0001TITLE:$line\u0001") }
                    }

                    // Секция верхнего уровня
                    "section" -> {
                        // Only a title that is a direct child counts; a section whose title sits
                        // deeper is handled as untitled.
                        val sectionDirectTitle = child.selectFirst("> title")
                        if (sectionDirectTitle == null) {
                            // An untitled section is kept only if some p, poem or epigraph inside
                            // it has text. Its children are then parsed one by one, so the section
                            // itself adds no chapter.
                            val hasPoem  = child.select("p, poem, epigraph").any { it.text().trim().isNotEmpty() }
                            if (hasPoem) {
                                if (!introDone) {
                                    introDone = true
                                    chapters.add(BookChapter("", paragraphs.size))
                                    paragraphs.add("")
                                }
                                for (innerChild in child.children()) {
                                    parseSection(innerChild, paragraphs, chapters)
                                }
                            }
                        } else {
                            // A titled section goes through parseSection, which records its
                            // chapter.
                            parseSection(child, paragraphs, chapters)
                        }
                    }

                    // p, empty-line и прочее на уровне body → контент введения
                    else -> {
                        parseSection(child, paragraphs, chapters)
                    }
                }
            }
        }

        // If the structured walk found nothing, every body p is taken as plain text, including the
        // notes bodies, and no chapters are made.
        if (paragraphs.isEmpty()) {
            doc.select("body p").forEach { el ->
                val text = el.text().trim()
                if (text.isNotEmpty()) paragraphs.add(text)
            }
        }

        // Unlike TXT and EPUB, the content here keeps the heading markers, the image markers and
        // the empty intro placeholders.
        val fullText = paragraphs.joinToString("\n\n").ifEmpty { "Текст не найден" }
        return BookLoadResult(title, author, fullText, paragraphs, chapters, meta)
    }

    // ── Вспомогательные функции FB2 ────────────────────────────────────────

    /**
     * Обрабатывает один FB2-элемент (child of section/body) и накапливает параграфы/главы.
     */
    private fun parseSection(
        el: org.jsoup.nodes.Element,
        paragraphs: MutableList<String>,
        chapters: MutableList<BookChapter>
    ) {
        // Appends to the shared paragraphs and chapters lists in document order. Recursion through
        // section and unlisted tags covers any nesting depth.
        when (el.tagName()) {

            // Заголовок главы — находится внутри <section><title>
            "title" -> {
                // A title reached here adds heading markers but no chapter, because a section's
                // direct title is handled in the section branch. Without p children, the whole
                // title text becomes one marker.
                val lines = el.select("p").map { it.text().trim() }.filter { it.isNotEmpty() }
                if (lines.isNotEmpty()) {
                    lines.forEach { line -> paragraphs.add("\u0001TITLE:$line\u0001") }
                } else {
                    val one = el.text().trim()
                    if (one.isNotEmpty()) paragraphs.add("\u0001TITLE:$one\u0001")
                }
            }

            // Обычный текстовый параграф, возможно с inline-изображением
            "p" -> {
                // Проверяем смешанные узлы: текст + изображения
                val buf = StringBuilder()
                for (node in el.childNodes()) {
                    when {
                        // Mixed content is split at each image: "Text <image l:href=\"#pic\"/>
                        // more" yields "Text", an image marker and "more" as three paragraphs.
                        node is org.jsoup.nodes.Element && node.tagName() in listOf("image", "img") -> {
                            flushText(buf, paragraphs)
                            val href = node.attr("l:href").ifEmpty { node.attr("xlink:href") }.removePrefix("#")
                            if (href.isNotEmpty()) {
                                // The image is looked up among the document's binary elements; a
                                // missing or empty binary adds nothing.
                                val b64 = el.ownerDocument()?.select("binary[id=$href]")
                                    ?.firstOrNull()?.text()?.trim()
                                if (!b64.isNullOrEmpty()) paragraphs.add("\u0000IMG:$b64\u0000")
                            }
                        }
                        // Text nodes and inline elements such as emphasis are appended to the same
                        // buffer, so they form one paragraph.
                        node is org.jsoup.nodes.TextNode -> buf.append(node.text())
                        node is org.jsoup.nodes.Element  -> buf.append(node.text())
                    }
                }
                flushText(buf, paragraphs)
            }

            // Стихотворение — каждая строка отдельно
            "poem" -> {
                // Each v line of the poem, at any depth, becomes its own paragraph.
                el.select("v").forEach { item ->
                    val line = item.text().trim()
                    if (line.isNotEmpty()) paragraphs.add(line)
                }
            }

            // Эпиграф — может быть на любом уровне
            "epigraph" -> {
                el.select("p, text-author").forEach { item ->
                    val line = item.text().trim()
                    if (line.isNotEmpty()) {
                        paragraphs.add("  $line")  // небольшой отступ для эпиграфа
                    }
                }
            }

            // Автономное изображение на уровне секции
            "image" -> {
                val href = el.attr("l:href").ifEmpty { el.attr("xlink:href") }.removePrefix("#")
                if (href.isNotEmpty()) {
                    val b64 = el.ownerDocument()?.select("binary[id=$href]")
                        ?.firstOrNull()?.text()?.trim()
                    if (!b64.isNullOrEmpty()) paragraphs.add("\u0000IMG:$b64\u0000")
                }
            }

            // Пустая строка
            "empty-line" -> { /* пропускаем */ }

            // Вложенная секция — рекурсия
            "section" -> {
                // Берём заголовок из <title> самой секции (может быть глубже — ищем прямых потомков)
                val titleEl = el.selectFirst("> title")
                if (titleEl != null) {
                    val titleLines = titleEl.select("p").map { it.text().trim() }.filter { it.isNotEmpty() }
                    // Multi-line titles are joined with spaces for the chapter list: the lines
                    // "Глава 1" and "Начало" give the chapter "Глава 1 Начало" but two heading
                    // markers.
                    val chapterTitle = titleLines.joinToString(" ").ifEmpty { titleEl.text().trim() }
                    if (chapterTitle.isNotEmpty()) {
                        // The chapter index is the position of the chapter's first heading marker.
                        chapters.add(BookChapter(chapterTitle, paragraphs.size))
                        // Выводим заголовок — каждую строку отдельно для красивого отображения
                        if (titleLines.size > 1) {
                            titleLines.forEach { line -> paragraphs.add("\u0001TITLE:$line\u0001") }
                        } else {
                            paragraphs.add("\u0001TITLE:$chapterTitle\u0001")
                        }
                    }
                }
                // Затем контент секции (кроме самого title)
                el.children().forEach { child ->
                    if (child != titleEl) parseSection(child, paragraphs, chapters)
                }
            }

            // Все остальные — рекурсивный обход дочерних элементов
            else -> {
                // Unlisted elements add no text of their own; only their child elements are
                // walked, so text placed directly inside them is not collected.
                el.children().forEach { child -> parseSection(child, paragraphs, chapters) }
            }
        }
    }

    /**
     * Adds the trimmed buffered text as a paragraph and clears the buffer, both only when that
     * text is not empty.
     */
    private fun flushText(buf: StringBuilder, paragraphs: MutableList<String>) {
        val t = buf.toString().trim()
        if (t.isNotEmpty()) { paragraphs.add(t); buf.setLength(0) }
    }

    /**
     * Prefers the provider's DISPLAY_NAME. With no cursor, no row, no such column, an empty value
     * or an exception, it falls back to the URI's last path segment, which may itself be null.
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        return try {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
                ?: return uri.lastPathSegment
            cursor.use { c ->
                if (c.moveToFirst()) {
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx != -1) { val n = c.getString(idx); if (!n.isNullOrEmpty()) return n }
                }
            }
            uri.lastPathSegment
        } catch (e: Exception) { Log.e(TAG, "getFileName error", e); uri.lastPathSegment }
    }

    /**
     * Определяет формат книги по расширению файла, MIME-типу и URI.
     * Порядок приоритета: EPUB → TXT → PDF → FB2 (дефолт).
     */
    private fun detectFormat(fileName: String, mimeType: String, uri: Uri): BookFormat {
        val nameLower = fileName.lowercase()
        val mime = mimeType.lowercase()
        val uriStr = uri.toString().lowercase()
        // Checks run top to bottom, so a file named x.txt with MIME type application/epub+zip is
        // EPUB, and "text/plain" alone gives TXT. The URI checks use contains, so ".pdf" anywhere
        // in the URI string matches, and anything unmatched is FB2.
        return when {
            mime.contains("epub") || nameLower.endsWith(".epub") || uriStr.contains(".epub") -> BookFormat.EPUB
            nameLower.endsWith(".txt") || mime.contains("plain") || uriStr.contains(".txt") -> BookFormat.TXT
            mime.contains("pdf") || nameLower.endsWith(".pdf") || uriStr.contains(".pdf") -> BookFormat.PDF
            mime.contains("fb2") || nameLower.endsWith(".fb2") || uriStr.contains(".fb2") -> BookFormat.FB2
            else -> BookFormat.FB2
        }
    }
}
