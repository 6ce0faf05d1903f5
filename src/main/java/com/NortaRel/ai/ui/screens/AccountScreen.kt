/*
 * Shows the account from AuthRepository, loads the balance once, and offers logout. The balance
 * request runs in a LaunchedEffect keyed on Unit, so it fires once per entry into composition.
 * balanceLoading switches the display from a spinner to the value. Logout calls
 * authRepository.logout before onLoggedOut, so the session is cleared before navigation moves on.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.data.repository.AiServerRepository
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.getBalance
import com.NortaRel.ai.ui.theme.LocalStrings

/**
 * The signed-in user and the wallet balance (credits) from the AI server; logout clears the
 * session and calls onLoggedOut.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    authRepository: AuthRepository,
    onBack: () -> Unit,
    onLoggedOut: () -> Unit
) {
    val s = LocalStrings.current
    // Null stands for both "not loaded yet" and "unknown"; balanceLoading is what tells them
    // apart.
    var balance by remember { mutableStateOf<Double?>(null) }
    var balanceLoading by remember { mutableStateOf(true) }

    // Because the key is Unit, the request does not re-run on recomposition, only when the screen
    // leaves and re-enters composition.
    LaunchedEffect(Unit) {
        // Null when there is no token or the request fails: the balance shows as unknown.
        balance = authRepository.accessToken?.let { AiServerRepository.getBalance(it) }
        balanceLoading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(s.navAccount) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = s.back)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(authRepository.displayName, style = MaterialTheme.typography.headlineSmall)
            if (authRepository.email.isNotBlank()) {
                Text(authRepository.email, style = MaterialTheme.typography.bodyLarge)
            }
            // A null or blank userId hides the whole ID line rather than showing an empty "ID: "
            // label.
            authRepository.userId?.takeIf { it.isNotBlank() }?.let {
                Text("ID: $it", style = MaterialTheme.typography.bodySmall)
            }

            Text(s.navBalance, style = MaterialTheme.typography.titleMedium)
            if (balanceLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                // Example: a balance of 12.5 shows as "12.50", and a null balance shows as a dash.
                // String.format uses the default locale, so the decimal separator follows the
                // device settings.
                Text(
                    balance?.let { String.format("%.2f", it) } ?: "—",
                    style = MaterialTheme.typography.headlineMedium
                )
            }

            // logout runs first so the session is already cleared when onLoggedOut navigates away.
            Button(
                onClick = {
                    authRepository.logout()
                    onLoggedOut()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Выйти")
            }
        }
    }
}
