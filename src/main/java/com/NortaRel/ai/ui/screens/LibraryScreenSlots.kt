/*
 * Holds one prebuilt composable lambda for each icon, spacer or label that the library screen
 * draws, so every call site reuses a single stored instance instead of building a new lambda on
 * each recomposition. Kotlin initializes all fields together when the object is first accessed,
 * and code outside reads each one only through its matching internal getter. Most fields wrap
 * their block with composableLambdaInstance and a fixed key, then cast the result back to a plain
 * function type, which the object-wide unchecked-cast suppression covers. The three
 * receiver-scoped lambdas are plain lambdas instead.
 */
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

// Shared composable lambdas used by LibraryScreen, keyed by their composition group keys.
@Suppress("UNCHECKED_CAST")
internal object LibraryScreenSlots {
  /**
   * The second argument, false, turns tracking off; the block is set once here and this object
   * never replaces it, so no later update has to trigger recomposition.
   */
  private var sortIcon: @Composable () -> Unit = composableLambdaInstance(
        1794973855, false,
        @Composable {
                // contentDescription is null, so accessibility services read no text for this icon
                // itself; any spoken label has to come from the control that hosts it.
                Icon(
                    Icons.AutoMirrored.Filled.Sort,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  /**
   * The icon fields differ only in their key and the vector they draw; adding another one takes a
   * new field, a key not used elsewhere in this object, and a getter below.
   */
  private var deviceIcon: @Composable () -> Unit = composableLambdaInstance(
        -183963305, false,
        @Composable {
                Icon(
                    Icons.Filled.PhoneAndroid,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var createCollectionIcon: @Composable () -> Unit = composableLambdaInstance(
        1971807382, false,
        @Composable {
                Icon(
                    Icons.Filled.CreateNewFolder,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var settingsIcon: @Composable () -> Unit = composableLambdaInstance(
        1955233304, false,
        @Composable {
                Icon(
                    Icons.Filled.Settings,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  /**
   * The same Info vector is drawn again by secondInfoIcon, but under a different key, so the two
   * call sites keep separate lambda instances.
   */
  private var infoIcon: @Composable () -> Unit = composableLambdaInstance(
        -200537383, false,
        @Composable {
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  /**
   * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item,
   * where it adds 90dp of blank space at that position.
   */
  private var fabClearanceSpacer: @Composable LazyItemScope.() -> Unit =
        // key -678903454: left to the Compose compiler, because a ComposableLambda wrapped in a
        // second one fails the Function3 cast when a scoped lambda is invoked.
        @Composable {
                Spacer(Modifier.height(90.dp))
        }
  
  private var openIcon: @Composable () -> Unit = composableLambdaInstance(
        -936582650, false,
        @Composable {
                Icon(
                    Icons.AutoMirrored.Filled.OpenInNew,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var addToCollectionIcon: @Composable () -> Unit = composableLambdaInstance(
        -1225723714, false,
        @Composable {
                Icon(
                    Icons.Filled.LibraryAdd,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var shortcutIcon: @Composable () -> Unit = composableLambdaInstance(
        1353644991, false,
        @Composable {
                Icon(
                    Icons.AutoMirrored.Filled.Shortcut,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var imageIcon: @Composable () -> Unit = composableLambdaInstance(
        -361953600, false,
        @Composable {
                Icon(
                    Icons.Filled.Image,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var shareIcon: @Composable () -> Unit = composableLambdaInstance(
        -2077552191, false,
        @Composable {
                Icon(
                    Icons.Filled.Share,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var secondInfoIcon: @Composable () -> Unit = composableLambdaInstance(
        501816514, false,
        @Composable {
                Icon(
                    Icons.Filled.Info,
                    contentDescription = null
                )
        }) as @Composable () -> Unit
  
  private var deleteIcon: @Composable () -> Unit = composableLambdaInstance(
        -1213782077, false,
        @Composable {
                // The tint reads MaterialTheme.colorScheme.error at composition time, so the
                // colour follows whichever theme is active, unlike the fixed tint in
                // removeFromCollectionIcon.
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error
                )
        }) as @Composable () -> Unit
  
  /**
   * The RowScope receiver matches content slots such as the Material3 Button content parameter, so
   * the label can be handed straight to one.
   */
  private var allowFileAccessLabel: @Composable RowScope.() -> Unit =
        // key 1238464842: left to the Compose compiler, because a ComposableLambda wrapped in a
        // second one fails the Function3 cast when a scoped lambda is invoked.
        @Composable {
                // The text is a literal and is not loaded from string resources, so it does not
                // change with the device locale; fontFamily overrides only the family from the
                // surrounding text style.
                Text(
                    "Разрешить доступ к файлам",
                    fontFamily = FontFamily.Serif
                )
        }
  
  private var removeFromCollectionIcon: @Composable () -> Unit = composableLambdaInstance(
        -629946903, false,
        @Composable {
                // A fixed colour literal with full alpha, so this tint stays the same in light and
                // dark themes rather than following the colour scheme.
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = null,
                    tint = Color(0xFFE53935)
                )
        }) as @Composable () -> Unit
  
  private var explorerEndSpacer: @Composable LazyItemScope.() -> Unit =
        // key 1555622163: left to the Compose compiler, because a ComposableLambda wrapped in a
        // second one fails the Function3 cast when a scoped lambda is invoked.
        @Composable {
                // At 80dp this is 10dp shorter than fabClearanceSpacer; as separate lambdas, the
                // two heights can be changed independently.
                Spacer(Modifier.height(80.dp))
        }
  
  /**
   * The getters expose the private fields to the screen's code.
   */
  internal fun getSortIcon(): @Composable () -> Unit {
        // The getter returns the stored reference itself and builds no new lambda, so repeated
        // calls give back the identical object and keep call sites stable.
        return sortIcon
    }
  
  internal fun getDeviceIcon(): @Composable () -> Unit {
        return deviceIcon
    }
  
  internal fun getCreateCollectionIcon(): @Composable () -> Unit {
        return createCollectionIcon
    }
  
  internal fun getSettingsIcon(): @Composable () -> Unit {
        return settingsIcon
    }
  
  internal fun getInfoIcon(): @Composable () -> Unit {
        return infoIcon
    }
  
  /**
   * The receiver type is returned unchanged, so callers must invoke the lambda inside a
   * LazyItemScope, for example by passing it as the content of a lazy list item.
   */
  internal fun getFabClearanceSpacer(): @Composable LazyItemScope.() -> Unit {
        return fabClearanceSpacer
    }
  
  internal fun getOpenIcon(): @Composable () -> Unit {
        return openIcon
    }
  
  internal fun getAddToCollectionIcon(): @Composable () -> Unit {
        return addToCollectionIcon
    }
  
  internal fun getShortcutIcon(): @Composable () -> Unit {
        return shortcutIcon
    }
  
  internal fun getImageIcon(): @Composable () -> Unit {
        return imageIcon
    }
  
  internal fun getShareIcon(): @Composable () -> Unit {
        return shareIcon
    }
  
  internal fun getSecondInfoIcon(): @Composable () -> Unit {
        return secondInfoIcon
    }
  
  internal fun getDeleteIcon(): @Composable () -> Unit {
        return deleteIcon
    }
  
  internal fun getAllowFileAccessLabel(): @Composable RowScope.() -> Unit {
        return allowFileAccessLabel
    }
  
  internal fun getRemoveFromCollectionIcon(): @Composable () -> Unit {
        return removeFromCollectionIcon
    }
  
  /**
   * Like every getter above, this returns the field that was set when the object was first
   * accessed; nothing in this object reassigns it afterwards.
   */
  internal fun getExplorerEndSpacer(): @Composable LazyItemScope.() -> Unit {
        return explorerEndSpacer
    }
}
