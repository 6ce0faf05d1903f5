/*
 * Holds reusable Compose content for the reader screen as lambda values rather than functions, so
 * callers can pass them straight into slot parameters: a balance warning banner, the title and
 * body of a sign-in notice, and two button labels. Each slot's receiver type sets where it fits.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The AnimatedVisibilityScope receiver lets this serve as AnimatedVisibility content, but no scope
 * member is used, so the caller's AnimatedVisibility alone sets enter and exit. The icon has no
 * content description, so accessibility services read only the text.
 */
internal val insufficientBalanceBanner: @Composable (androidx.compose.animation.AnimatedVisibilityScope.() -> Unit) = {
    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFE65100), tonalElevation = 0.dp, shadowElevation = 6.dp) {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = Icons.Filled.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Пополните баланс для дальнейшего прослушивания", color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Serif)
        }
    }
}
/**
 * Plain no-receiver lambdas match the title and text slots of Material3 AlertDialog.
 */
internal val authRequiredTitle: @Composable (() -> Unit) = {
    Text("Требуется вход", fontFamily = FontFamily.Serif)
}
internal val authRequiredText: @Composable (() -> Unit) = {
    Text(text = "Эта функция доступна после входа в аккаунт. Пока вы можете использовать бесплатное озвучивание через синтез речи на устройстве.", fontFamily = FontFamily.Serif)
}
/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
internal val understoodButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Понятно")
}
/**
 * White text stays readable only if the caller gives the button a dark or colored container.
 */
internal val startGenerationButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Начать генерацию", color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center, fontFamily = FontFamily.Serif)
}
