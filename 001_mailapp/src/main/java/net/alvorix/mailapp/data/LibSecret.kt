/*
 * JNA bindings for libsecret's synchronous password calls (store, lookup and clear) and for schema
 * creation. Each call ends with a vararg of attributes that follows libsecret's C convention:
 * alternating name and value, terminated by null.
 */
package net.alvorix.mailapp.data

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/** Minimal JNA bindings to libsecret's simple password API. */
internal interface LibSecret : Library {
    fun secret_password_store_sync(
        schema: Pointer?,
        flags: Int,
        collection: String?,
        label: String,
        password: String,
        cancellable: Pointer?,
        error: PointerByReference?,
        vararg attributes: Any?
    ): Boolean

    /**
     * Returns null when no stored password matches the attributes.
     */
    fun secret_password_lookup_sync(
        schema: Pointer?,
        cancellable: Pointer?,
        error: PointerByReference?,
        vararg attributes: Any?
    ): String?

    fun secret_password_clear_sync(
        schema: Pointer?,
        cancellable: Pointer?,
        error: PointerByReference?,
        vararg attributes: Any?
    ): Boolean

    fun secret_schema_new(
        name: String,
        flags: Int,
        vararg attributes: Any?
    ): Pointer
}
