/*
 * Holds per-client state: an observable session, a captcha token and a password supplier.
 */
package io.github.quasaza.pikpak

import kotlinx.coroutines.flow.MutableStateFlow

internal class ClientState(
    val passwordSupplier: suspend () -> String,
) {
    val sessionFlow: MutableStateFlow<Session?> = MutableStateFlow(null)

    /**
     * Delegates to sessionFlow, so assignments reach its collectors.
     */
    var session: Session?
        get() = sessionFlow.value
        set(value) {
            sessionFlow.value = value
        }

    @Volatile
    var captchaToken: String = ""
}
