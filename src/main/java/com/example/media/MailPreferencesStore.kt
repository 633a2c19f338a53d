/*
 * Reads and writes the mail settings in one private SharedPreferences file. Every getter opens the
 * file again and falls back to a default when nothing is stored: an empty string, false, or an
 * empty list. Every setter writes with apply(), which returns before the data reaches disk. The
 * two sender lists are stored as single newline-joined strings and split again when read.
 */
package com.example.media

import android.content.Context
import android.content.SharedPreferences

/**
 * Mail settings kept on this device: signature, forwarding and the trusted and blocked sender
 * lists. The server's Sieve script is written from these by MailSettingsActivity.
 */
object MailPreferencesStore {
    private const val PREFS = "mail_preferences"
    private const val KEY_SIGNATURE = "signature"
    private const val KEY_FORWARD_ENABLED = "forward_enabled"
    private const val KEY_FORWARD_ADDRESS = "forward_address"
    private const val KEY_TRUSTED = "trusted_senders"
    private const val KEY_BLOCKED = "blocked_senders"

    /**
     * The preferences are fetched on each call rather than kept in a field, so the object holds no
     * Context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * orEmpty turns a missing signature into "", so callers never see null.
     */
    fun getSignature(context: Context): String =
        prefs(context).getString(KEY_SIGNATURE, null).orEmpty()

    fun setSignature(context: Context, signature: String) {
        prefs(context).edit().putString(KEY_SIGNATURE, signature).apply()
    }

    fun isForwardEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FORWARD_ENABLED, false)

    fun getForwardAddress(context: Context): String =
        prefs(context).getString(KEY_FORWARD_ADDRESS, null).orEmpty()

    /**
     * Both values go into one editor, so the flag and the address are committed together and never
     * half-updated.
     */
    fun setForwarding(context: Context, enabled: Boolean, address: String) {
        prefs(context).edit()
            .putBoolean(KEY_FORWARD_ENABLED, enabled)
            .putString(KEY_FORWARD_ADDRESS, address)
            .apply()
    }

    fun getTrustedSenders(context: Context): List<String> = loadList(context, KEY_TRUSTED)

    fun setTrustedSenders(context: Context, senders: List<String>) = saveList(context, KEY_TRUSTED, senders)

    fun getBlockedSenders(context: Context): List<String> = loadList(context, KEY_BLOCKED)

    fun setBlockedSenders(context: Context, senders: List<String>) = saveList(context, KEY_BLOCKED, senders)

    // Lists are stored one address a line, as MailFolderOrderStore keeps its folder order.
    private fun loadList(context: Context, key: String): List<String> {
        // A key that was never written gives an empty list, not a list holding one empty entry.
        val raw = prefs(context).getString(key, null) ?: return emptyList()
        // Entries are trimmed and blank lines dropped, e.g. "a@x\n\n b@y " reads back as [a@x,
        // b@y]; saving [""] therefore reads back as [].
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun saveList(context: Context, key: String, values: List<String>) {
        // An address that itself contains a newline will come back as two entries when loaded.
        prefs(context).edit().putString(key, values.joinToString("\n")).apply()
    }
}
