/*
 * Builds the app's navigation graph, preceded by a one-time region check. On first composition it
 * reads the saved region. If none is stored, it either detects the region at once (location
 * permission already granted) or shows a dialog offering the permission, and each path calls
 * RegionRepository.detectAndSync from a coroutine. Six routes then share one NavController, one
 * AuthRepository and one LibraryViewModel, so both library modes and the readers work on the same
 * view model. Each route sets system UI on entry: hidden for home, library and reading, shown for
 * login, account and language screens.
 */
package com.NortaRel.ai.ui.navigation

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.RegionRepository
import com.NortaRel.ai.ui.screens.AccountScreen
import com.NortaRel.ai.ui.screens.AppLanguageScreen
import com.NortaRel.ai.ui.screens.LibraryScreen
import com.NortaRel.ai.ui.screens.LoginScreen
import com.NortaRel.ai.ui.screens.PdfReaderScreen
import com.NortaRel.ai.ui.screens.ReaderScreen
import com.NortaRel.ai.ui.screens.ScreenMode
import com.NortaRel.ai.ui.viewmodel.LibraryViewModel
import com.NortaRel.ai.ui.viewmodel.LibraryViewModelFactory
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(
    onHideSystemUI: () -> Unit = {},
    onShowSystemUI: () -> Unit = {},
    onAppLanguageChange: (String) -> Unit = {},
    appLangCode: String = "ru"
) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val authRepository = AuthRepository(context)
    val regionRepository = remember { RegionRepository(context) }
    val scope = rememberCoroutineScope()
    // viewModel() is resolved against the store owner in effect here, outside NavHost, so Home,
    // Library and Reader all get this same LibraryViewModel, and reader progress lands in it.
    val libraryVm: LibraryViewModel = viewModel(factory = LibraryViewModelFactory(context))

    // Запрос разрешения на геолокацию, если регион ещё не сохранён
    var showRegionPermission by remember {
        // Computed only when first remembered: the dialog starts visible exactly when no region is
        // saved, and a region saved later does not reopen it.
        mutableStateOf(regionRepository.getSavedRegion() == null)
    }
    // Whatever the user answers, the dialog closes and detection runs again. A grant makes it
    // prefer the permission-based source; a denial runs it without that source.
    val regionPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        showRegionPermission = false
        // This scope belongs to this composable, so the detection coroutine is cancelled if
        // AppNavigation leaves composition.
        scope.launch {
            if (granted) regionRepository.detectAndSync(preferPermissionSource = true)
            else regionRepository.detectAndSync(preferPermissionSource = false)
        }
    }

    // Автоматически читаем/пишем регион если разрешение уже есть
    LaunchedEffect(Unit) {
        // Runs once each time AppNavigation enters composition. If the permission is already
        // granted, the dialog is hidden and detection prefers the permission source. Without the
        // permission, detection runs right away without that source while the dialog stays up, so
        // a later grant triggers a second detectAndSync from the launcher callback.
        if (regionRepository.getSavedRegion() == null &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
        ) {
            showRegionPermission = false
            regionRepository.detectAndSync(preferPermissionSource = true)
        } else if (regionRepository.getSavedRegion() == null) {
            // Пробуем без геолокации
            regionRepository.detectAndSync(preferPermissionSource = false)
        }
    }

    if (showRegionPermission) {
        // An outside tap or either button can close it, but only Разрешить starts the system
        // permission request; the dialog then closes in the launcher callback once the result
        // arrives.
        AlertDialog(
            onDismissRequest = { showRegionPermission = false },
            title = { Text("Определить регион?") },
            text = {
                Text(
                    "Определение региона позволяет подбирать книги и аудиокниги с доступным для вашей страны языком озвучки.\n\n" +
                    "Разрешение нужно для получения точной геолокации — она используется только для определения страны."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    regionPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                }) { Text("Разрешить") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showRegionPermission = false
                }) { Text("Не разрешать") }
            }
        )
    }

    NavHost(
        navController = navController,
        startDestination = Screen.Home.route
    ) {
        composable(Screen.Home.route) {
            LaunchedEffect(Unit) { onHideSystemUI() }
            // onOpenBook's second argument is ignored; only the path goes into the reader route.
            LibraryScreen(
                onOpenBook = { bookPath, _ ->
                    navController.navigate(Screen.Reader.createRoute(bookPath))
                },
                onAppLanguage = {
                    navController.navigate(Screen.AppLanguage.route)
                },
                onToLibrary = {
                    navController.navigate(Screen.Library.route)
                },
                onAccount = {
                    if (authRepository.isLoggedIn) {
                        // isLoggedIn is read at click time: logged-in users go straight to
                        // Account, others to Login.
                        navController.navigate(Screen.Account.route)
                    } else {
                        navController.navigate(Screen.Login.route)
                    }
                },
                authRepository = authRepository,
                mode = ScreenMode.HOME,
                libraryVm = libraryVm
            )
        }

        // Same LibraryScreen as Home but in LIBRARY mode with a back action; onToLibrary does
        // nothing because this is already the library route.
        composable(Screen.Library.route) {
            LaunchedEffect(Unit) { onHideSystemUI() }
            LibraryScreen(
                onOpenBook = { bookPath, _ ->
                    navController.navigate(Screen.Reader.createRoute(bookPath))
                },
                onAppLanguage = {
                    navController.navigate(Screen.AppLanguage.route)
                },
                onToLibrary = { },
                onBack = {
                    navController.popBackStack()
                },
                onAccount = {
                    if (authRepository.isLoggedIn) {
                        navController.navigate(Screen.Account.route)
                    } else {
                        navController.navigate(Screen.Login.route)
                    }
                },
                authRepository = authRepository,
                mode = ScreenMode.LIBRARY,
                libraryVm = libraryVm
            )
        }

        composable(Screen.Login.route) {
            LaunchedEffect(Unit) { onShowSystemUI() }
            LoginScreen(
                authRepository = authRepository,
                regionRepository = regionRepository,
                onLoggedIn = {
                    navController.navigate(Screen.Account.route) {
                        // Login is removed from the back stack, so Back from Account returns to
                        // the screen that opened Login, not to the login form.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }

        composable(Screen.Account.route) {
            LaunchedEffect(Unit) { onShowSystemUI() }
            AccountScreen(
                authRepository = authRepository,
                onBack = { navController.popBackStack() },
                onLoggedOut = {
                    navController.navigate(Screen.Home.route) {
                        // popUpTo(0) with inclusive is applied before Home is pushed, so the
                        // Account entry is not left beneath Home after logout.
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        composable(Screen.AppLanguage.route) {
            LaunchedEffect(Unit) { onShowSystemUI() }
            // The chosen code goes up through onAppLanguageChange and the screen closes.
            // appLangCode, passed down from the caller, is what marks the current language here.
            AppLanguageScreen(
                currentLangCode = appLangCode,
                onSelect = { lang ->
                    onAppLanguageChange(lang.code)
                    navController.popBackStack()
                },
                onBack = { navController.popBackStack() },
                neu400 = Color(0xFFF5EFE0),
                neu600 = Color(0xFF3B2E1E),
                neu700 = Color(0xFF7B5B3A),
                neu800 = Color(0xFFBBAA90),
            )
        }

        composable(Screen.Reader.route) { backStackEntry ->
            LaunchedEffect(Unit) { onHideSystemUI() }
            // A missing argument falls back to an empty path. The value is run through Uri.decode
            // before it is used.
            val encodedPath = backStackEntry.arguments?.getString("bookPath") ?: ""
            val bookPath = Uri.decode(encodedPath)
            // Only the text after the last dot picks the reader. For example, "Book.PDF" yields
            // "PDF", which matches case-insensitively, so PdfReaderScreen opens. "book.epub", or a
            // name with no dot (default ""), goes to ReaderScreen.
            val isPdf = bookPath.substringAfterLast('.', "").equals("pdf", ignoreCase = true)

            if (isPdf) {
                // Both readers get the decoded path and report progress to the shared view model
                // under that same path. They also receive the system UI callbacks, so they can
                // show the bars again after this route has hidden them.
                PdfReaderScreen(
                    bookPath       = bookPath,
                    onBack         = { navController.popBackStack() },
                    onProgressUpdate = { progress -> libraryVm.updateProgress(bookPath, progress) },
                    onShowSystemUI = onShowSystemUI,
                    onHideSystemUI = onHideSystemUI
                )
            } else {
                ReaderScreen(
                    bookPath       = bookPath,
                    onBack         = { navController.popBackStack() },
                    onProgressUpdate = { progress -> libraryVm.updateProgress(bookPath, progress) },
                    onShowSystemUI = onShowSystemUI,
                    onHideSystemUI = onHideSystemUI
                )
            }
        }
    }
}
