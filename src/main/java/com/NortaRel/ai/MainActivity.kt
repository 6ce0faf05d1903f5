/*
 * Sets up the app's single screen: it draws edge to edge, picks the app language, and hands
 * system-bar control to the Compose navigation. The language tag lives in Compose state and starts
 * from saved settings. On first start, if the user has never chosen a language, a region lookup of
 * at most 1.5 seconds may replace it. Each change of the tag rebuilds the strings and layout
 * direction given to the whole UI tree and updates AppLanguageRuntime.
 */
package com.NortaRel.ai

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.NortaRel.ai.data.model.CountryToLanguageResolver
import com.NortaRel.ai.data.model.stringsForLanguage
import com.NortaRel.ai.data.repository.AppLanguageRuntime
import com.NortaRel.ai.data.repository.AppLanguageSettings
import com.NortaRel.ai.data.repository.RegionRepository
import com.NortaRel.ai.ui.navigation.AppNavigation
import com.NortaRel.ai.ui.theme.LocalStrings
import com.NortaRel.ai.ui.theme.NortaRelTheme
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so the hide and show callbacks given to the UI can
     * use it; calling them earlier would throw.
     */
    private lateinit var insetsController: WindowInsetsControllerCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge content
        WindowCompat.setDecorFitsSystemWindows(window, false)
        enableEdgeToEdge()

        // Initialize the insets controller
        insetsController = WindowInsetsControllerCompat(window, window.decorView).apply {
            // While the bars are hidden, a swipe shows them only for a moment instead of restoring
            // them.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        setContent {
            // remember keeps one settings object across recompositions rather than building a new
            // one each time.
            val languageSettings = remember { AppLanguageSettings(this@MainActivity) }
            var appLangCode by remember { mutableStateOf(languageSettings.currentLanguageTag()) }
            // Runs during composition, so the runtime has the tag before the first frame; the
            // effect below repeats this after each change.
            AppLanguageRuntime.setLanguageTag(appLangCode)

            // Keyed on Unit, so it runs once when this content enters composition, and only if no
            // user choice is recorded.
            LaunchedEffect(Unit) {
                if (!languageSettings.isUserSelected()) {
                    // withTimeoutOrNull gives null when 1500 ms pass first, and also when the
                    // block itself yields null; both cases take the fallback branch.
                    val detected = withTimeoutOrNull(1500) {
                        RegionRepository(this@MainActivity).detectAndSync(false)
                    }
                    // Assigning the state triggers a recomposition, which picks up the new strings
                    // and direction.
                    appLangCode = if (detected != null) {
                        languageSettings.applyInitialRegion(detected)
                    } else {
                        languageSettings.applyFallback()
                    }
                }
            }

            LaunchedEffect(appLangCode) {
                AppLanguageRuntime.setLanguageTag(appLangCode)
            }

            // Keyed on the tag, so strings are rebuilt only when the language changes, not on
            // every recomposition.
            val strings = remember(appLangCode) { stringsForLanguage(appLangCode) }
            // Example: a code for which isRtl returns true mirrors the whole layout below this
            // point to Rtl.
            val layoutDir = remember(appLangCode) {
                if (CountryToLanguageResolver.isRtl(appLangCode)) {
                    LayoutDirection.Rtl
                } else {
                    LayoutDirection.Ltr
                }
            }

            CompositionLocalProvider(
                LocalStrings provides strings,
                LocalLayoutDirection provides layoutDir
            ) {
                NortaRelTheme {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // A language picked in the UI is saved first, then set as state, which
                        // recomposes the tree in the new language.
                        AppNavigation(
                            onHideSystemUI = { hideSystemUI() },
                            onShowSystemUI = { showSystemUI() },
                            onAppLanguageChange = { newCode ->
                                languageSettings.saveUserSelection(newCode)
                                appLangCode = newCode
                            },
                            appLangCode = appLangCode
                        )
                    }
                }
            }
        }

        handleSetskoPayAuthDeepLink(intent?.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this one instead of the
        // launch intent.
        setIntent(intent)
        handleSetskoPayAuthDeepLink(intent.data)
    }

    private fun handleSetskoPayAuthDeepLink(uri: Uri?) {
        if (uri == null) return
        if (uri.scheme != "ai11reader" || uri.host != "auth") return
        if (uri.path != "/setskopay/complete") return
    }

    /**
     * The two types are OR-ed into one mask, so both bar kinds are hidden in a single call.
     */
    fun hideSystemUI() {
        insetsController.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    }

    fun showSystemUI() {
        insetsController.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * Any focus gain, for example after a dialog closes, hides the bars again and overrides an
     * earlier showSystemUI call.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hide the system bars again whenever the window regains focus
        if (hasFocus) {
            hideSystemUI()
        }
    }
}
