package net.alvorix.mailapp.data

/** Minimal string key-value store abstraction. */
interface KVBackend {
    /**
     * Returns null when the key is absent. As an operator it allows backend[key] syntax.
     */
    operator fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
