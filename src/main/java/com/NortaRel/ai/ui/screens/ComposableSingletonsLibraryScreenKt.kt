package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by LibraryScreen, keyed by their composition group keys. Named
// without the `$` so it does not clash with the ComposableSingletons$LibraryScreenKt class that the
// Compose compiler generates for LibraryScreen.kt.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsLibraryScreenKt {
  /**
   * Each field holds one composable lambda that captures nothing. It is built once for the whole
   * process, so call sites pass the same instance on every recomposition. The first argument is
   * its group key, which must stay unique in this object. False marks it untracked, which is only
   * valid while the body reads no outside state.
   */
  private var lambda_1794973855: @Composable () -> Unit = composableLambdaInstance(
        1794973855, false,
        @Composable {
                // A null contentDescription keeps accessibility services from announcing the icon,
                // so the surrounding item must carry the label.
                Icon(
                    Icons.AutoMirrored.Filled.Sort,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  /**
   * The field name drops the key's sign: this one holds -183963305, and its getter marks the minus
   * with a leading underscore.
   */
  private var lambda_183963305: @Composable () -> Unit = composableLambdaInstance(
        -183963305, false,
        @Composable {
                Icon(
                    Icons.Filled.PhoneAndroid,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_1971807382: @Composable () -> Unit = composableLambdaInstance(
        1971807382, false,
        @Composable {
                Icon(
                    Icons.Filled.CreateNewFolder,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_1955233304: @Composable () -> Unit = composableLambdaInstance(
        1955233304, false,
        @Composable {
                Icon(
                    Icons.Filled.Settings,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_200537383: @Composable () -> Unit = composableLambdaInstance(
        -200537383, false,
        @Composable {
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  /**
   * Blank lazy-list item of fixed 90 dp height. It ignores the item scope and takes no item data.
   */
  private var lambda_678903454: @Composable LazyItemScope.() -> Unit =
        // key -678903454: left to the Compose compiler, because a ComposableLambda wrapped in a
        // second one fails the Function3 cast when a scoped lambda is invoked.
        @Composable {
                Spacer(Modifier.height(90.dp))
        }
  
  private var lambda_936582650: @Composable () -> Unit = composableLambdaInstance(
        -936582650, false,
        @Composable {
                Icon(
                    Icons.AutoMirrored.Filled.OpenInNew,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_1225723714: @Composable () -> Unit = composableLambdaInstance(
        -1225723714, false,
        @Composable {
                Icon(
                    Icons.Filled.LibraryAdd,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_1353644991: @Composable () -> Unit = composableLambdaInstance(
        1353644991, false,
        @Composable {
                Icon(
                    Icons.AutoMirrored.Filled.Shortcut,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_361953600: @Composable () -> Unit = composableLambdaInstance(
        -361953600, false,
        @Composable {
                Icon(
                    Icons.Filled.Image,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_2077552191: @Composable () -> Unit = composableLambdaInstance(
        -2077552191, false,
        @Composable {
                Icon(
                    Icons.Filled.Share,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  /**
   * Same Info icon as the earlier field, but a separate instance with its own key, so the two can
   * change independently.
   */
  private var lambda_501816514: @Composable () -> Unit = composableLambdaInstance(
        501816514, false,
        @Composable {
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var lambda_1213782077: @Composable () -> Unit = composableLambdaInstance(
        -1213782077, false,
        @Composable {
                // The tint follows the theme's error colour, so it changes with the active colour
                // scheme.
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error
                )
        }) as @Composable () -> Unit
  
  /**
   * The RowScope receiver means this label goes where row content is expected. The scope itself is
   * unused, and the label is set in a serif face.
   */
  private var lambda_1238464842: @Composable RowScope.() -> Unit =
        // key 1238464842: left to the Compose compiler, because a ComposableLambda wrapped in a
        // second one fails the Function3 cast when a scoped lambda is invoked.
        @Composable {
                Text(
                    "Разрешить доступ к файлам",
                    fontFamily = FontFamily.Serif
                )
        }
  
  private var lambda_629946903: @Composable () -> Unit = composableLambdaInstance(
        -629946903, false,
        @Composable {
                // This Delete tint is a fixed opaque ARGB colour, so unlike the themed one above
                // it stays the same in every colour scheme.
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    tint = Color(0xFFE53935)
                )
        }) as @Composable () -> Unit
  
  /**
   * Blank lazy-list item of 80 dp, kept separate from the 90 dp one with its own key.
   */
  private var lambda_1555622163: @Composable LazyItemScope.() -> Unit =
        // key 1555622163: left to the Compose compiler, because a ComposableLambda wrapped in a
        // second one fails the Function3 cast when a scoped lambda is invoked.
        @Composable {
                Spacer(Modifier.height(80.dp))
        }
  
  /**
   * The getters expose the private fields to the screen's code. Each name follows its key, with
   * "_" standing for a negative sign, e.g. getLambda$_936582650 returns key -936582650.
   */
  internal fun `getLambda$1794973855`(): @Composable () -> Unit {
        return lambda_1794973855
    }
  
  internal fun `getLambda$_183963305`(): @Composable () -> Unit {
        return lambda_183963305
    }
  
  internal fun `getLambda$1971807382`(): @Composable () -> Unit {
        return lambda_1971807382
    }
  
  internal fun `getLambda$1955233304`(): @Composable () -> Unit {
        return lambda_1955233304
    }
  
  internal fun `getLambda$_200537383`(): @Composable () -> Unit {
        return lambda_200537383
    }
  
  internal fun `getLambda$_678903454`(): @Composable LazyItemScope.() -> Unit {
        return lambda_678903454
    }
  
  internal fun `getLambda$_936582650`(): @Composable () -> Unit {
        return lambda_936582650
    }
  
  internal fun `getLambda$_1225723714`(): @Composable () -> Unit {
        return lambda_1225723714
    }
  
  internal fun `getLambda$1353644991`(): @Composable () -> Unit {
        return lambda_1353644991
    }
  
  internal fun `getLambda$_361953600`(): @Composable () -> Unit {
        return lambda_361953600
    }
  
  internal fun `getLambda$_2077552191`(): @Composable () -> Unit {
        return lambda_2077552191
    }
  
  internal fun `getLambda$501816514`(): @Composable () -> Unit {
        return lambda_501816514
    }
  
  internal fun `getLambda$_1213782077`(): @Composable () -> Unit {
        return lambda_1213782077
    }
  
  internal fun `getLambda$1238464842`(): @Composable RowScope.() -> Unit {
        return lambda_1238464842
    }
  
  internal fun `getLambda$_629946903`(): @Composable () -> Unit {
        return lambda_629946903
    }
  
  internal fun `getLambda$1555622163`(): @Composable LazyItemScope.() -> Unit {
        return lambda_1555622163
    }
}
