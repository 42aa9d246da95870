package io.github.quasaza.pikpak

/**
 * Pluggable per-account session persistence.
 *
 * [load] returns null when no session is available for the account.
 */
public interface SessionStore {
    public suspend fun load(account: String): Session?

    public suspend fun save(account: String, session: Session)

    /**
     * Once cleared, a later load for that account should return null.
     */
    public suspend fun clear(account: String)
}
