/*
 * Declares three flow constants; no behaviour or selection logic is attached here.
 */
package com.NortaRel.ai.data.model

enum class AuthFlow {
    EmailPasswordNative,
    BrowserOidcPkce,
    ExternalBrowserFallback,
}
