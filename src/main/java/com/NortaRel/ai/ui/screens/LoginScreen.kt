/*
 * Builds the account screen as one composable that keeps all its state in remembered values: the
 * region, the selected tab, the form fields, loading and error flags, and the registration step.
 * Region resolution runs first in a launched effect. Once the region is resolved, a second effect
 * loads the registration options for that region mode. The registration tab shows the providers
 * while the step is ProviderChoice and the email form once it is EmailPassword. Submitting
 * launches a coroutine that calls login or register with the same region mode, then calls
 * onLoggedIn or shows the error text.
 */
package com.NortaRel.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.NortaRel.ai.R
import com.NortaRel.ai.data.model.AuthBackend
import com.NortaRel.ai.data.model.ClientRegion
import com.NortaRel.ai.data.model.RegionMode
import com.NortaRel.ai.data.model.RegistrationActionType
import com.NortaRel.ai.data.model.RegistrationOptions
import com.NortaRel.ai.data.model.RegistrationProvider
import com.NortaRel.ai.data.model.RegistrationProviderId
import com.NortaRel.ai.data.repository.AuthRepository
import com.NortaRel.ai.data.repository.AuthResult
import com.NortaRel.ai.data.repository.RegionRepository
import com.NortaRel.ai.data.repository.RegistrationOptionsRepository
import com.NortaRel.ai.ui.theme.LocalStrings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Email login and registration. The region (saved, or detected here when none is saved) picks the
 * auth backend through AuthRepository.backendFor: SetskoPay for Russia, the global server
 * otherwise. Registration first offers the region's providers from RegistrationOptionsRepository.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    authRepository: AuthRepository,
    regionRepository: RegionRepository,
    onLoggedIn: () -> Unit,
    onBack: () -> Unit
) {
    val s = LocalStrings.current
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // The saved region seeds the state, so with a saved region regionResolved starts true and no
    // detection runs. Because of remember, the repository is read once per entry into the
    // composition, not on every recomposition.
    var region by remember { mutableStateOf<ClientRegion?>(regionRepository.getSavedRegion()) }
    var regionResolved by remember { mutableStateOf(region != null) }
    // Keyed on Unit, this effect runs once when the screen enters composition. runCatching turns
    // any exception from detectAndSync into null, and regionResolved becomes true whether
    // detection succeeded or failed, which hides the progress row below.
    LaunchedEffect(Unit) {
        // No saved region yet: detect it once; a failure leaves the international mode.
        if (region == null) {
            region = runCatching { regionRepository.detectAndSync() }.getOrNull()
            regionResolved = true
        }
    }
    // A null region, whether detection is still running or has failed, counts as International.
    // This one mode drives the backend, the registration texts, the options load and every login
    // or register call.
    val effectiveRegionMode = region?.regionMode ?: RegionMode.International
    val backend = AuthRepository.backendFor(effectiveRegionMode)

    var authMode by remember { mutableStateOf(AuthMode.LOGIN) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val transientStatus = remember { mutableStateOf<String?>(null) }
    val registrationStep = remember { mutableStateOf(RegistrationStep.ProviderChoice) }

    // The options start from the repository's fallback for the mode at first composition. This
    // remember has no key, so a later change of mode does not reset the value by itself.
    val registrationOptionsRepository = remember { RegistrationOptionsRepository() }
    val optionsLoading = remember { mutableStateOf(false) }
    val optionsLoadFailed = remember { mutableStateOf(false) }
    val registrationOptions: MutableState<RegistrationOptions> = remember {
        mutableStateOf(registrationOptionsRepository.fallback(effectiveRegionMode))
    }
    // Keyed on the mode, so a new loader is built when the region changes. The retry button below
    // calls whichever instance is current.
    val loadOptions = remember(effectiveRegionMode) {
        LoginScreenLoadRegistrationOptions(
            scope = scope,
            optionsLoading = optionsLoading,
            optionsLoadFailed = optionsLoadFailed,
            registrationOptions = registrationOptions,
            registrationOptionsRepository = registrationOptionsRepository,
            effectiveRegionMode = effectiveRegionMode
        )
    }
    // Waiting for regionResolved keeps options from loading for the default International mode
    // while detection is still running. Example: with no saved region the first run sees (false,
    // International) and does nothing; after detection returns Russia it runs again with (true,
    // Russia) and loads.
    LaunchedEffect(regionResolved, effectiveRegionMode) {
        if (regionResolved) loadOptions()
    }

    // The texts are read here because stringResource can only be called during composition, and
    // the click handler is not composable. Using them as remember keys rebuilds the handler if the
    // texts change.
    val providerDisabledText = stringResource(R.string.registration_provider_disabled)
    val comingSoonText = stringResource(R.string.registration_coming_soon)
    val externalOpeningText = stringResource(R.string.registration_external_opening)
    val onProviderClick = remember(providerDisabledText, comingSoonText, externalOpeningText) {
        LoginScreenRegistrationProviderHandler(
            providerDisabledText = providerDisabledText,
            comingSoonText = comingSoonText,
            transientStatus = transientStatus,
            registrationStep = registrationStep,
            errorMsg = errorMsg,
            externalOpeningText = externalOpeningText,
            context = context,
            uriHandler = uriHandler
        )
    }
    // Keyed on the message itself, so each new status restarts the 3-second timer, and an older
    // delay is cancelled instead of clearing a newer message. Setting the same text again before
    // it clears does not restart the timer. Setting null re-runs the effect, which then does
    // nothing.
    LaunchedEffect(transientStatus.value) {
        if (transientStatus.value != null) {
            delay(3000)
            transientStatus.value = null
        }
    }

    // The isLoading guard drops a second tap while a request is still running. Email and display
    // name are trimmed before sending, but the password is sent exactly as typed.
    fun submit() {
        if (isLoading) return
        errorMsg.value = null
        isLoading = true
        scope.launch {
            val result = if (authMode == AuthMode.LOGIN) {
                authRepository.login(email.trim(), password, effectiveRegionMode)
            } else {
                authRepository.register(email.trim(), password, displayName.trim(), effectiveRegionMode)
            }
            // isLoading is cleared before the result is handled, so after an error the button
            // becomes enabled again for another try.
            isLoading = false
            when (result) {
                is AuthResult.Success -> onLoggedIn()
                is AuthResult.Error -> errorMsg.value = result.message
            }
        }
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
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The tab index is the enum ordinal, so the declaration order of AuthMode must match
            // the tab order below: LOGIN first, REGISTER second.
            TabRow(selectedTabIndex = authMode.ordinal) {
                // Switching tabs clears only the error. Email, password and the registration step
                // are kept.
                Tab(
                    selected = authMode == AuthMode.LOGIN,
                    onClick = { authMode = AuthMode.LOGIN; errorMsg.value = null },
                    text = { Text("Вход") }
                )
                Tab(
                    selected = authMode == AuthMode.REGISTER,
                    onClick = { authMode = AuthMode.REGISTER; errorMsg.value = null },
                    text = { Text("Регистрация") }
                )
            }

            // This row shows only while detection runs. The form stays usable meanwhile and sends
            // requests with the International mode.
            if (!regionResolved) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.size(8.dp))
                    Text(stringResource(R.string.registration_detecting_region))
                }
            }

            if (authMode == AuthMode.REGISTER) {
                Text(
                    stringResource(
                        if (effectiveRegionMode == RegionMode.Russia) R.string.registration_scenario_russia
                        else R.string.registration_scenario_international
                    ),
                    style = MaterialTheme.typography.titleMedium
                )
                if (effectiveRegionMode == RegionMode.Russia) {
                    Text(
                        stringResource(R.string.registration_russia_note),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Login always shows the form. Registration shows it only at the EmailPassword step,
            // and the provider list otherwise.
            val showForm = authMode == AuthMode.LOGIN || registrationStep.value == RegistrationStep.EmailPassword
            if (showForm) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Пароль") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                // The SetskoPay backend takes no display name.
                if (authMode == AuthMode.REGISTER && backend == AuthBackend.Ai11ReaderGlobal) {
                    OutlinedTextField(
                        value = displayName,
                        onValueChange = { displayName = it },
                        label = { Text("Имя") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // A password made of spaces passes the isNotEmpty check, but an email made of
                // spaces fails isNotBlank and keeps the button disabled.
                Button(
                    onClick = { submit() },
                    enabled = !isLoading && email.isNotBlank() && password.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (isLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Text(if (authMode == AuthMode.LOGIN) "Войти" else "Зарегистрироваться")
                    }
                }
                // Back returns to the provider list without clearing the typed email, password or
                // name.
                if (authMode == AuthMode.REGISTER) {
                    TextButton(onClick = {
                        registrationStep.value = RegistrationStep.ProviderChoice
                        errorMsg.value = null
                    }) { Text(s.back) }
                }
            } else {
                Text(stringResource(R.string.registration_choose_method))
                if (optionsLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
                if (optionsLoadFailed.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.registration_options_failed),
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.weight(1f)
                        )
                        // Retry runs the loader remembered for the current mode.
                        TextButton(onClick = { loadOptions() }) {
                            Text(stringResource(R.string.registration_retry))
                        }
                    }
                }
                // Only hidden providers are dropped. Disabled but visible ones are still listed,
                // dimmed, and their clicks still reach the handler.
                registrationOptions.value.providers.filter { it.visible }.forEach { provider ->
                    RegistrationProviderButton(provider = provider, onClick = { onProviderClick(provider) })
                }
            }

            // A transient status and an error can both be shown at the same time.
            transientStatus.value?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            errorMsg.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one provider as a full-width outlined button with a title line and an optional subtitle;
 * the title is dimmed to half alpha when the provider is disabled.
 */
@Composable
private fun RegistrationProviderButton(provider: RegistrationProvider, onClick: () -> Unit) {
    // Known ids use built-in strings, while Google and Apple use the title the provider carries.
    // As an expression this when must cover every RegistrationProviderId, so a new id will not
    // compile until a branch is added here.
    val title = when (provider.id) {
        RegistrationProviderId.EmailPassword -> stringResource(R.string.registration_continue_email)
        RegistrationProviderId.Yandex -> stringResource(R.string.registration_yandex)
        RegistrationProviderId.Vk -> stringResource(R.string.registration_vk)
        RegistrationProviderId.Phone -> stringResource(R.string.registration_phone)
        RegistrationProviderId.ExternalBrowser -> stringResource(R.string.registration_open_site)
        RegistrationProviderId.Google, RegistrationProviderId.Apple -> provider.title
    }
    // Branches are checked in order. Example: a disabled provider with no disabledReason and
    // action type OauthBrowser shows the not-configured text, while the same provider with any
    // other action type shows the coming-soon text.
    val subtitle = when {
        provider.enabled -> provider.subtitle
        provider.disabledReason != null -> provider.disabledReason
        provider.actionType == RegistrationActionType.OauthBrowser ->
            stringResource(R.string.registration_provider_not_configured)
        else -> stringResource(R.string.registration_coming_soon)
    }
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                title,
                color = if (provider.enabled) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            )
            // A blank subtitle, such as an enabled provider whose subtitle is empty, leaves out
            // the second line entirely.
            if (subtitle.isNotBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
