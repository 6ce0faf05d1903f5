/*
 * Serves two screens that share one state flow. LibraryViewModel's book and collection flows are
 * collected, then searched and sorted once into visibleBooks, and every tab narrows, groups or
 * lists that one result. Row clicks reach the view model through one BookRowActions bundle.
 * Dialogs open when a nullable state gets a value (the book being edited, the book to file, the
 * collection being renamed) and close when it is set back to null. The explorer tab reads storage
 * directly with java.io.File and needs storage access first.
 */
package com.NortaRel.ai.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LocalLibrary
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.data.model.Book
import com.NortaRel.ai.data.model.BookCollection
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.viewmodel.LibraryViewModel
import java.io.File
import kotlin.math.roundToInt

/** Orders of the book lists; RECENT is the order the library keeps (last opened first). */
private enum class LibrarySort { RECENT, TITLE, AUTHOR }

/** File types the explorer shows besides folders (the formats the readers open). */
private val EXPLORER_BOOK_EXTENSIONS = setOf("fb2", "epub", "txt", "pdf")

/**
 * The home screen (recent, favourites, file explorer) and the library (collections, authors,
 * genres, titles, series), both on the one LibraryViewModel. Books are added with the document
 * picker (the FAB) or from the explorer; a logged-in user's server books are synced in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    onOpenBook: (String, String) -> Unit,
    onAppLanguage: () -> Unit,
    onToLibrary: () -> Unit,
    onBack: () -> Unit = {},
    onAccount: () -> Unit,
    authRepository: AuthRepository,
    mode: ScreenMode,
    libraryVm: LibraryViewModel
) {
    // The view model's flows are collected as state, so any change to the books or collections
    // recomposes the lists.
    val s = LocalStrings.current
    val context = LocalContext.current
    val books by libraryVm.books.collectAsState()
    val collections by libraryVm.collections.collectAsState()

    // Tabs, search text and sort order are saveable and survive configuration changes, while menu
    // and dialog flags are plain remember and reset.
    var homeTab by rememberSaveable { mutableStateOf(HomeTab.RECENT) }
    var libraryTab by rememberSaveable { mutableStateOf(LibraryTab.COLLECTIONS) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var sort by rememberSaveable { mutableStateOf(LibrarySort.RECENT) }
    var showSortMenu by remember { mutableStateOf(false) }

    // A non-null value here shows the matching dialog at the end of the screen, and setting it
    // back to null closes it.
    var editingBook by remember { mutableStateOf<Book?>(null) }
    var collectionTargetBook by remember { mutableStateOf<Book?>(null) }
    var showCreateCollection by remember { mutableStateOf(false) }
    var renamingCollection by remember { mutableStateOf<BookCollection?>(null) }

    // A logged-in user's books on the server join the library each time this screen is shown.
    LaunchedEffect(Unit) {
        // The sync runs only when the user is logged in and a token is present; otherwise the
        // local library stays as it is.
        if (authRepository.isLoggedIn) {
            authRepository.accessToken?.let { libraryVm.syncWithServer(it) }
        }
    }

    // The picker returns null when the user cancels, and then nothing is added.
    val pickBook = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) libraryVm.addBook(context, uri)
    }

    // markOpened runs before navigating, so the book's last-opened stamp is updated when the
    // library is next shown.
    val onOpen: (Book) -> Unit = remember(libraryVm, onOpenBook) {
        { book ->
            libraryVm.markOpened(book.path)
            onOpenBook(book.path, book.title)
        }
    }
    val onFavorite: (Book) -> Unit = remember(libraryVm) { { book -> libraryVm.toggleFavorite(book.path) } }
    val onDelete: (Book) -> Unit = remember(libraryVm) { { book -> libraryVm.removeBook(book.path) } }
    // These two only set state, which the dialogs below react to.
    val onAddToCollection: (Book) -> Unit = remember { { book -> collectionTargetBook = book } }
    val onEdit: (Book) -> Unit = remember { { book -> editingBook = book } }
    // The bundle is rebuilt on each recomposition, but the lambdas inside are remembered, so rows
    // receive the same handlers.
    val bookActions = BookRowActions(onOpen, onFavorite, onEdit, onAddToCollection, onDelete)

    // The query is trimmed first, so a query of spaces counts as empty and shows every book.
    val query = searchQuery.trim()
    // Filtering and sorting rerun only when the books, the trimmed query or the sort change.
    val visibleBooks = remember(books, query, sort) {
        // The search is a case-insensitive substring match on title, author, series or genre. For
        // example, "tol" matches the author "Tolstoy".
        val found = if (query.isEmpty()) books else books.filter {
            it.title.contains(query, ignoreCase = true) ||
                it.author.contains(query, ignoreCase = true) ||
                it.series.contains(query, ignoreCase = true) ||
                it.genre.contains(query, ignoreCase = true)
        }
        // Title and author sort on lowercased text, so "apple" comes before "Banana" instead of
        // after it.
        when (sort) {
            // RECENT puts the newest opening first, and books never opened (stamp 0) sink to the
            // end.
            LibrarySort.RECENT -> found.sortedByDescending { it.lastOpenedMs }
            LibrarySort.TITLE -> found.sortedBy { it.title.lowercase() }
            LibrarySort.AUTHOR -> found.sortedBy { it.author.lowercase() }
        }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text(if (mode == ScreenMode.HOME) s.navHome else s.navLibrary) },
                    navigationIcon = {
                        if (mode == ScreenMode.LIBRARY) {
                            IconButton(onClick = onBack) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back)
                            }
                        }
                    },
                    actions = {
                        Box {
                            IconButton(onClick = { showSortMenu = true }) {
                                LibraryScreenSlots.getSortIcon()()
                            }
                            DropdownMenu(expanded = showSortMenu, onDismissRequest = { showSortMenu = false }) {
                                // The menu lists the sort orders in declaration order, with a
                                // check beside the active one.
                                LibrarySort.entries.forEach { option ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                when (option) {
                                                    LibrarySort.RECENT -> s.sideNavRecent
                                                    LibrarySort.TITLE -> s.dlgTitle
                                                    LibrarySort.AUTHOR -> s.dlgAuthor
                                                }
                                            )
                                        },
                                        onClick = {
                                            sort = option
                                            showSortMenu = false
                                        },
                                        trailingIcon = {
                                            if (option == sort) Icon(Icons.Filled.Check, contentDescription = null)
                                        }
                                    )
                                }
                            }
                        }
                        if (mode == ScreenMode.HOME) {
                            IconButton(onClick = onToLibrary) {
                                Icon(Icons.Filled.LocalLibrary, contentDescription = s.navLibrary)
                            }
                        }
                        IconButton(onClick = onAppLanguage) {
                            Icon(Icons.Filled.Language, contentDescription = s.navLang)
                        }
                        IconButton(onClick = onAccount) {
                            Icon(Icons.Filled.AccountCircle, contentDescription = s.navAccount)
                        }
                    }
                )
                // The one search field serves both modes and every tab, since all tabs draw from
                // visibleBooks.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    placeholder = { Text(s.search) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            IconButton(onClick = { searchQuery = "" }) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                )
                if (mode == ScreenMode.HOME) {
                    val tabs = HomeTab.entries
                    // homeTab always holds a HomeTab entry, so its index is valid.
                    ScrollableTabRow(selectedTabIndex = tabs.indexOf(homeTab), edgePadding = 0.dp) {
                        tabs.forEach { tab ->
                            Tab(
                                selected = tab == homeTab,
                                onClick = { homeTab = tab },
                                text = {
                                    Text(
                                        when (tab) {
                                            HomeTab.RECENT -> s.sideNavRecent
                                            HomeTab.FAVORITES -> s.sideNavFavorites
                                            HomeTab.EXPLORER -> s.sideNavExplorer
                                        }
                                    )
                                }
                            )
                        }
                    }
                } else {
                    // Only these five library tabs are offered; FAVORITES and RECENT have no tab
                    // here.
                    val tabs = listOf(
                        LibraryTab.COLLECTIONS, LibraryTab.AUTHORS, LibraryTab.GENRES,
                        LibraryTab.TITLES, LibraryTab.SERIES
                    )
                    // If libraryTab holds FAVORITES or RECENT, indexOf gives -1, and the first tab
                    // is highlighted while that list still shows.
                    ScrollableTabRow(selectedTabIndex = tabs.indexOf(libraryTab).coerceAtLeast(0), edgePadding = 0.dp) {
                        tabs.forEach { tab ->
                            Tab(
                                selected = tab == libraryTab,
                                onClick = { libraryTab = tab },
                                text = { Text(libraryTabLabel(tab, s)) }
                            )
                        }
                    }
                }
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { pickBook.launch(arrayOf("*/*")) },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                text = { Text(s.menuAdd) }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            if (mode == ScreenMode.HOME) {
                when (homeTab) {
                    // RECENT lists only books with a last-opened stamp above zero, in the chosen
                    // sort order.
                    HomeTab.RECENT -> BookList(
                        books = visibleBooks.filter { it.lastOpenedMs > 0L },
                        s = s,
                        actions = bookActions,
                        emptyText = s.noRecent
                    )
                    HomeTab.FAVORITES -> BookList(
                        books = visibleBooks.filter { it.isFavorite },
                        s = s,
                        actions = bookActions,
                        emptyText = s.noFavorites,
                        emptyHint = s.noFavoritesHint
                    )
                    // A file picked in the explorer is added through the view model, just like the
                    // document picker.
                    HomeTab.EXPLORER -> ExplorerList(
                        s = s,
                        onPickFile = { uri ->
                            libraryVm.addBook(context, uri)
                            // The added book is stamped as just opened, so it shows under RECENT.
                            homeTab = HomeTab.RECENT
                        }
                    )
                }
            } else {
                when (libraryTab) {
                    // The collections get the searched books, so an expanded collection shows only
                    // its members that match the query.
                    LibraryTab.COLLECTIONS -> CollectionsList(
                        collections = collections,
                        books = visibleBooks,
                        s = s,
                        actions = bookActions,
                        onCreateCollection = { showCreateCollection = true },
                        onRenameCollection = { renamingCollection = it },
                        onDeleteCollection = { libraryVm.deleteCollection(it) },
                        onRemoveFromCollection = { colId, book -> libraryVm.removeBookFromCollection(colId, book.path) }
                    )
                    LibraryTab.FAVORITES -> BookList(
                        books = visibleBooks.filter { it.isFavorite },
                        s = s,
                        actions = bookActions,
                        emptyText = s.noFavorites,
                        emptyHint = s.noFavoritesHint
                    )
                    LibraryTab.RECENT -> BookList(
                        books = visibleBooks.filter { it.lastOpenedMs > 0L },
                        s = s,
                        actions = bookActions,
                        emptyText = s.noRecent
                    )
                    // Books with a blank author are grouped under the unknown-author label. Groups
                    // are sorted case-insensitively, so "adams" and "Brown" come in that order.
                    LibraryTab.AUTHORS -> GroupedBookList(
                        groups = visibleBooks.groupBy { it.author.ifBlank { s.dlgUnknownAuthor } }
                            .toSortedMap(String.CASE_INSENSITIVE_ORDER),
                        s = s,
                        actions = bookActions
                    )
                    // Genres are grouped the same way, with blank genres under the no-genre label.
                    LibraryTab.GENRES -> GroupedBookList(
                        groups = visibleBooks.groupBy { it.genre.ifBlank { s.noGenre } }
                            .toSortedMap(String.CASE_INSENSITIVE_ORDER),
                        s = s,
                        actions = bookActions
                    )
                    // TITLES always sorts by title, whatever order is picked in the sort menu.
                    LibraryTab.TITLES -> BookList(
                        books = visibleBooks.sortedBy { it.title.lowercase() },
                        s = s,
                        actions = bookActions,
                        emptyText = s.noBooks
                    )
                    // Within a series, books are ordered by number as an integer, and numbers that
                    // do not parse go last. For example, "2", "10", "x" sort as 2, 10, x. The sort
                    // is stable, so ties keep the search order.
                    LibraryTab.SERIES -> GroupedBookList(
                        groups = visibleBooks.groupBy { it.series.ifBlank { s.noSeries } }
                            .toSortedMap(String.CASE_INSENSITIVE_ORDER)
                            .mapValues { (_, list) ->
                                list.sortedBy { it.seriesNumber.toIntOrNull() ?: Int.MAX_VALUE }
                            },
                        s = s,
                        actions = bookActions
                    )
                }
            }
        }
    }

    // Saving passes the fields by name, because the dialog's callback order differs from
    // updateBookMeta's.
    editingBook?.let { book ->
        EditBookDialog(
            book = book,
            s = s,
            onDismiss = { editingBook = null },
            onSave = { title, author, genre, series, seriesNumber ->
                libraryVm.updateBookMeta(
                    path = book.path,
                    title = title,
                    author = author,
                    series = series,
                    seriesNumber = seriesNumber,
                    genre = genre
                )
                editingBook = null
            }
        )
    }

    // Tapping a collection adds the book and closes the dialog. Creating uses the new collection's
    // id to add the book straight away.
    collectionTargetBook?.let { book ->
        AddToCollectionDialog(
            book = book,
            collections = collections,
            s = s,
            onDismiss = { collectionTargetBook = null },
            onSelect = { col ->
                libraryVm.addBookToCollection(col.id, book.path)
                collectionTargetBook = null
            },
            onCreate = { name ->
                val col = libraryVm.createCollection(name)
                libraryVm.addBookToCollection(col.id, book.path)
                collectionTargetBook = null
            }
        )
    }

    // This dialog creates an empty collection, while the add-to-collection dialog both creates a
    // collection and files the book.
    if (showCreateCollection) {
        CollectionNameDialog(
            title = s.dlgCreateNew,
            initialName = "",
            confirmText = s.create,
            s = s,
            onDismiss = { showCreateCollection = false },
            onConfirm = { name ->
                libraryVm.createCollection(name)
                showCreateCollection = false
            }
        )
    }

    // Renaming keeps the collection's id and changes only its name.
    renamingCollection?.let { col ->
        CollectionNameDialog(
            title = s.dlgCollName,
            initialName = col.name,
            confirmText = s.dlgSave,
            s = s,
            onDismiss = { renamingCollection = null },
            onConfirm = { name ->
                libraryVm.renameCollection(col.id, name)
                renamingCollection = null
            }
        )
    }
}

/** The callbacks of a book row's clicks and item menu. */
private class BookRowActions(
    val onOpen: (Book) -> Unit,
    val onFavorite: (Book) -> Unit,
    val onEdit: (Book) -> Unit,
    val onAddToCollection: (Book) -> Unit,
    val onDelete: (Book) -> Unit
)

/**
 * The labels come from the side-navigation strings, so they match the app's other navigation.
 */
private fun libraryTabLabel(tab: LibraryTab, s: AppStrings): String = when (tab) {
    LibraryTab.COLLECTIONS -> s.sideNavCollections
    LibraryTab.FAVORITES -> s.sideNavFavorites
    LibraryTab.RECENT -> s.sideNavRecent
    LibraryTab.AUTHORS -> s.sideNavAuthors
    LibraryTab.GENRES -> s.sideNavGenres
    LibraryTab.TITLES -> s.sideNavTitles
    LibraryTab.SERIES -> s.sideNavSeries
}

/**
 * Shows the empty message when there are no books; otherwise a lazy list of rows with dividers.
 */
@Composable
private fun BookList(
    books: List<Book>,
    s: AppStrings,
    actions: BookRowActions,
    emptyText: String,
    emptyHint: String? = null
) {
    // The early return skips the list, so an empty tab also has no FAB clearance.
    if (books.isEmpty()) {
        EmptyState(emptyText, emptyHint)
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Rows are keyed by path, so paths must be unique, or LazyColumn throws on duplicate keys.
        items(books, key = { it.path }) { book ->
            BookRow(book = book, s = s, actions = actions)
            HorizontalDivider()
        }
        // The clearance item comes after the last row, so the FAB does not hide the last book's
        // buttons.
        fabClearance()
    }
}

@Composable
private fun GroupedBookList(
    groups: Map<String, List<Book>>,
    s: AppStrings,
    actions: BookRowActions
) {
    // A search that matches nothing gives an empty map, which shows the general no-books message.
    if (groups.isEmpty()) {
        EmptyState(s.noBooks, null)
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Groups follow the map's iteration order, which the callers make case-insensitive
        // alphabetical.
        groups.forEach { (name, groupBooks) ->
            item(key = "group/$name") {
                GroupHeader(name = name, count = groupBooks.size, s = s)
            }
            // Keys join the group name and path, because LazyColumn keys must be unique across the
            // whole list, headers included.
            items(groupBooks, key = { "$name/${it.path}" }) { book ->
                BookRow(book = book, s = s, actions = actions)
                HorizontalDivider()
            }
        }
        fabClearance()
    }
}

@Composable
private fun GroupHeader(name: String, count: Int, s: AppStrings, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            name,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // booksCount is a format string that takes the count as its argument.
        Text(
            s.booksCount.format(count),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Room under the last row so the FAB does not cover it. */
private fun LazyListScope.fabClearance() {
    // The spacer content comes from LibraryScreenSlots.
    item(content = LibraryScreenSlots.getFabClearanceSpacer())
}

@Composable
private fun BookRow(
    book: Book,
    s: AppStrings,
    actions: BookRowActions,
    onRemoveFromCollection: (() -> Unit)? = null
) {
    // Each row has its own menu flag, so opening one row's menu leaves the others closed.
    var showMenu by remember { mutableStateOf(false) }
    // Each handler object is remembered per callback and book, so it is rebuilt only when either
    // changes.
    val open = remember(actions.onOpen, book) { OpenBookAction(actions.onOpen, book) }
    val favorite = remember(actions.onFavorite, book) { FavoriteBookAction(actions.onFavorite, book) }
    val addToCollection = remember(actions.onAddToCollection, book) {
        AddToCollectionAction(actions.onAddToCollection, book)
    }
    val delete = remember(actions.onDelete, book) { DeleteBookAction(actions.onDelete, book) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                book.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                book.author.ifBlank { s.dlgUnknownAuthor },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (book.series.isNotBlank()) {
                Text(
                    if (book.seriesNumber.isNotBlank()) "${book.series} #${book.seriesNumber}" else book.series,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Progress is a fraction scaled to a percentage and rounded. For example, 0.456 shows as
        // 46%.
        Text(
            "${(book.progress * 100).roundToInt()}%",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        IconButton(onClick = favorite) {
            if (book.isFavorite) {
                // The filled star uses a fixed amber tint rather than a theme colour.
                Icon(Icons.Filled.Star, contentDescription = s.menuUnfav, tint = Color(0xFFFFB300))
            } else {
                Icon(Icons.Outlined.StarBorder, contentDescription = s.menuFav)
            }
        }
        Box {
            IconButton(onClick = { showMenu = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                DropdownMenuItem(
                    text = { Text(s.menuOpen) },
                    onClick = { showMenu = false; open() },
                    leadingIcon = LibraryScreenSlots.getOpenIcon()
                )
                // The menu item shows the icon of the state the tap leads to: an empty star when
                // unstarring, a filled star when starring.
                DropdownMenuItem(
                    text = { Text(if (book.isFavorite) s.menuUnfav else s.menuFav) },
                    onClick = { showMenu = false; favorite() },
                    leadingIcon = {
                        Icon(
                            if (book.isFavorite) Icons.Outlined.StarBorder else Icons.Filled.Star,
                            contentDescription = null
                        )
                    }
                )
                DropdownMenuItem(
                    text = { Text(s.dlgEditBook) },
                    onClick = { showMenu = false; actions.onEdit(book) },
                    leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) }
                )
                DropdownMenuItem(
                    text = { Text(s.menuAddToColl) },
                    onClick = { showMenu = false; addToCollection() },
                    leadingIcon = LibraryScreenSlots.getAddToCollectionIcon()
                )
                // The remove item appears only when a collection passes its callback; other lists
                // leave it null.
                if (onRemoveFromCollection != null) {
                    DropdownMenuItem(
                        text = { Text("Убрать из коллекции") },
                        onClick = { showMenu = false; onRemoveFromCollection() },
                        leadingIcon = LibraryScreenSlots.getRemoveFromCollectionIcon()
                    )
                }
                // Each menu item closes the menu before running its action.
                DropdownMenuItem(
                    text = { Text(s.menuDelete) },
                    onClick = { showMenu = false; delete() },
                    leadingIcon = LibraryScreenSlots.getDeleteIcon()
                )
            }
        }
    }
}

@Composable
private fun CollectionsList(
    collections: List<BookCollection>,
    books: List<Book>,
    s: AppStrings,
    actions: BookRowActions,
    onCreateCollection: () -> Unit,
    onRenameCollection: (BookCollection) -> Unit,
    onDeleteCollection: (String) -> Unit,
    onRemoveFromCollection: (String, Book) -> Unit
) {
    // Only one collection is expanded at a time. Its id is saved, and tapping it again collapses
    // it.
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The create row comes first and stays even when there are no collections.
        item(key = "create") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onCreateCollection)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LibraryScreenSlots.getCreateCollectionIcon()()
                Spacer(Modifier.width(16.dp))
                Text(s.dlgCreateNew, style = MaterialTheme.typography.titleSmall)
            }
            HorizontalDivider()
        }
        // With no collections, the hint shows below the create row.
        if (collections.isEmpty()) {
            item(key = "empty") { EmptyState(s.noCollections, s.noCollectionsHint) }
        }
        collections.forEach { col ->
            val expanded = expandedId == col.id
            item(key = "col/${col.id}") {
                // The header's toggle works from the expanded value of this composition: expanded
                // sets null, collapsed sets this collection's id.
                CollectionHeader(
                    col = col,
                    expanded = expanded,
                    s = s,
                    onToggle = { expandedId = if (expanded) null else col.id },
                    onRename = onRenameCollection,
                    onDeleteCollection = onDeleteCollection
                )
            }
            if (expanded) {
                // A member shows only if its path is among the searched books, so entries missing
                // from the library or filtered out by search are left out.
                val colBooks = books.filter { it.path in col.bookPaths }
                if (colBooks.isEmpty()) {
                    item(key = "col/${col.id}/empty") {
                        Text(
                            s.noBooksInCaategory,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 32.dp, vertical = 12.dp)
                        )
                    }
                } else {
                    // Keys include the collection id, so the same book in two collections gets
                    // different keys.
                    items(colBooks, key = { "col/${col.id}/${it.path}" }) { book ->
                        BookRow(
                            book = book,
                            s = s,
                            actions = actions,
                            onRemoveFromCollection = { onRemoveFromCollection(col.id, book) }
                        )
                    }
                }
            }
            item(key = "col/${col.id}/divider") { HorizontalDivider() }
        }
        fabClearance()
    }
}

@Composable
private fun CollectionHeader(
    col: BookCollection,
    expanded: Boolean,
    s: AppStrings,
    onToggle: () -> Unit,
    onRename: (BookCollection) -> Unit,
    onDeleteCollection: (String) -> Unit
) {
    val showColMenu: MutableState<Boolean> = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(col.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count is the size of the stored path list, so it can be higher than the number
            // of rows shown once the collection is expanded.
            Text(
                s.booksCount.format(col.bookPaths.size),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Box {
            IconButton(onClick = { showColMenu.value = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = null)
            }
            DropdownMenu(expanded = showColMenu.value, onDismissRequest = { showColMenu.value = false }) {
                // The rename label is a fixed, unlocalised string. The item closes the menu, then
                // hands the collection to onRename.
                DropdownMenuItem(
                    text = { Text("Переименовать") },
                    onClick = {
                        showColMenu.value = false
                        onRename(col)
                    },
                    leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) }
                )
                // The delete item object is remembered for the given callback, collection and
                // strings, and shares the menu flag so it can close the menu.
                val deleteItem = remember(onDeleteCollection, col, s) {
                    CollectionDropdownMenuContent(onDeleteCollection, col, s, showColMenu)
                }
                with(deleteItem) { Content() }
            }
        }
    }
}

@Composable
private fun EmptyState(text: String, hint: String?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text, style = MaterialTheme.typography.titleMedium)
        if (hint != null) {
            Text(
                hint,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Browses the device storage from its root; folders open in place, a book file is handed to
 * onPickFile. Without storage access a button asks for it (all-files access on Android 11+).
 */
@Composable
private fun ExplorerList(s: AppStrings, onPickFile: (Uri) -> Unit) {
    val context = LocalContext.current
    // The root is read once per composition of the explorer, and both the location label and the
    // up row compare against it.
    val root = remember { Environment.getExternalStorageDirectory() }
    // The path is kept as a string, so it can be saved and restored with the tab.
    var currentPath by rememberSaveable { mutableStateOf(root.absolutePath) }
    var refresh by remember { mutableIntStateOf(0) }
    // Re-reads the folder and the access state when the user comes back, e.g. from the settings.
    LifecycleResumeEffect(Unit) {
        // Each resume bumps the counter, which re-checks access and re-reads the folder.
        refresh++
        onPauseOrDispose { }
    }
    // Whatever the permission result, the counter is bumped so the new state is read.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { refresh++ }

    // From Android 11 on, access means all-files access; before that, it means the read-storage
    // permission.
    val hasAccess = remember(refresh) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Throws where the device reports no storage volume (e.g. under Robolectric): no access.
            runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }
    val currentDir = File(currentPath)
    val entries = remember(currentPath, refresh) {
        // listFiles returns null for an unreadable or missing folder, and that gives the
        // empty-folder state. Hidden files are dropped, as are files with other extensions.
        currentDir.listFiles()
            ?.filter { !it.isHidden && (it.isDirectory || it.extension.lowercase() in EXPLORER_BOOK_EXTENSIONS) }
            ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
    }
    // The navigate handler is remembered once; it only writes currentPath, which the entries and
    // labels key on.
    val onNavigate: (File) -> Unit = remember { { dir -> currentPath = dir.absolutePath } }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item(key = "location") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LibraryScreenSlots.getDeviceIcon()()
                Spacer(Modifier.width(12.dp))
                // Below the root, the path relative to the root is appended. For example, root
                // /storage/emulated/0 and folder /storage/emulated/0/Books show the device label
                // followed by "/Books".
                Text(
                    if (currentPath == root.absolutePath) s.emptyDevice
                    else s.emptyDevice + currentPath.removePrefix(root.absolutePath),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            HorizontalDivider()
        }
        // The access button shows only while access is missing; the folder list below still
        // renders whatever listFiles returns.
        if (!hasAccess) {
            item(key = "access") {
                Button(
                    onClick = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // runCatching swallows the failure when no activity handles the
                            // settings intent, so the tap then does nothing.
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                        Uri.parse("package:${context.packageName}")
                                    )
                                )
                            }
                        } else {
                            permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                        }
                    },
                    modifier = Modifier.padding(16.dp),
                    content = LibraryScreenSlots.getAllowFileAccessLabel()
                )
            }
        }
        // The up row shows only below the root, and a missing parent falls back to the root.
        if (currentPath != root.absolutePath) {
            item(key = "up") {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { currentPath = currentDir.parentFile?.absolutePath ?: root.absolutePath }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.ArrowUpward, contentDescription = s.back)
                    Spacer(Modifier.width(16.dp))
                    Text("..")
                }
            }
        }
        // Null entries and an empty folder show the same message.
        if (entries.isNullOrEmpty()) {
            item(key = "empty") { EmptyState(s.emptyFolder, null) }
        } else {
            // Entries are keyed by absolute path, and each one's click handler is remembered per
            // file.
            items(entries, key = { it.absolutePath }) { file ->
                val onClick = remember(file) { FileEntryClickAction(file, onNavigate, onPickFile) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (file.isDirectory) Icons.Filled.Folder else Icons.Filled.Description,
                        contentDescription = null
                    )
                    Spacer(Modifier.width(16.dp))
                    Text(file.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The end spacer comes from LibraryScreenSlots, so the last entry clears the FAB.
        item(content = LibraryScreenSlots.getExplorerEndSpacer())
    }
}

@Composable
private fun EditBookDialog(
    book: Book,
    s: AppStrings,
    onDismiss: () -> Unit,
    onSave: (title: String, author: String, genre: String, series: String, seriesNumber: String) -> Unit
) {
    // The fields are keyed on the book's path, so opening the dialog for another book starts from
    // that book's values.
    var title by remember(book.path) { mutableStateOf(book.title) }
    var author by remember(book.path) { mutableStateOf(book.author) }
    var genre by remember(book.path) { mutableStateOf(book.genre) }
    var series by remember(book.path) { mutableStateOf(book.series) }
    var seriesNumber by remember(book.path) { mutableStateOf(book.seriesNumber) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.dlgEditBook) },
        text = {
            Column {
                // Edits stay local until save. Cancel drops them, and the values are passed
                // through without trimming.
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text(s.dlgTitle) }, singleLine = true)
                OutlinedTextField(value = author, onValueChange = { author = it }, label = { Text(s.dlgAuthor) }, singleLine = true)
                OutlinedTextField(value = genre, onValueChange = { genre = it }, label = { Text(s.dlgGenre) }, singleLine = true)
                OutlinedTextField(value = series, onValueChange = { series = it }, label = { Text(s.dlgSeries) }, singleLine = true)
                OutlinedTextField(value = seriesNumber, onValueChange = { seriesNumber = it }, label = { Text(s.dlgSeriesNum) }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title, author, genre, series, seriesNumber) }) { Text(s.dlgSave) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.cancel) }
        }
    )
}

@Composable
private fun AddToCollectionDialog(
    book: Book,
    collections: List<BookCollection>,
    s: AppStrings,
    onDismiss: () -> Unit,
    onSelect: (BookCollection) -> Unit,
    onCreate: (String) -> Unit
) {
    // The name field is not keyed on the book, but it resets because the dialog leaves composition
    // when it closes.
    var newName by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(s.dlgAddToCollection) },
        text = {
            Column {
                if (collections.isNotEmpty()) {
                    Text(s.dlgSelectExisting, style = MaterialTheme.typography.labelLarge)
                    collections.forEach { col ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(col) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(col.name, modifier = Modifier.weight(1f))
                            // The check marks collections that already hold the book, and tapping
                            // such a collection still calls onSelect.
                            if (book.path in col.bookPaths) {
                                Icon(Icons.Filled.Check, contentDescription = null)
                            }
                        }
                    }
                    HorizontalDivider()
                }
                Text(
                    s.dlgCreateNew,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 8.dp)
                )
                // The create button beneath is enabled only once the typed name is not blank.
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text(s.dlgCollName) },
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(newName) }, enabled = newName.isNotBlank()) { Text(s.create) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.cancel) }
        }
    )
}

@Composable
private fun CollectionNameDialog(
    title: String,
    initialName: String,
    confirmText: String,
    s: AppStrings,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // The field restarts from initialName when that changes, so renaming another collection shows
    // that collection's name. Confirm stays disabled while the field is blank.
    var name by remember(initialName) { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(s.dlgCollName) },
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(s.cancel) }
        }
    )
}
