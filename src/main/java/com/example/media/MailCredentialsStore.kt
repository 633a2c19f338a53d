/*
 * Persists one MailAppCredentials as a single JSON string in encrypted shared preferences. save
 * encodes and writes, load reads and decodes, and clear removes the entry. Each call opens the
 * store through prefs, and writes use apply, so they finish in the background.
 */
package com.example.media

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

object MailCredentialsStore {
    private const val PREFS = "mail_app_credentials"
    private const val KEY_JSON = "credentials_json"

    /**
     * Preference keys are encrypted with AES256_SIV and values with AES256_GCM, under a master key
     * built with the AES256_GCM scheme; a new instance is created on every call.
     */
    private fun prefs(context: Context): SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        PREFS,
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun save(context: Context, credentials: MailAppCredentials) {
        prefs(context).edit().putString(KEY_JSON, encode(credentials)).apply()
    }

    fun load(context: Context): MailAppCredentials? {
        // Returns null when nothing has been saved or after clear.
        val raw = prefs(context).getString(KEY_JSON, null) ?: return null
        return decode(raw)
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_JSON).apply()
    }

    private fun encode(c: MailAppCredentials): String {
        return JSONObject()
            .put("mail_address", c.mailAddress)
            .put("imap_host", c.imapHost)
            .put("imap_port", c.imapPort)
            .put("imap_ssl", c.imapSsl)
            .put("smtp_host", c.smtpHost)
            .put("smtp_port", c.smtpPort)
            .put("smtp_starttls", c.smtpStartTls)
            .put("caldav_enabled", c.caldavEnabled)
            .put("caldav_url", c.caldavUrl)
            .put("webmail_url", c.webmailUrl)
            .put("imap_username", c.imapUsername)
            .put("imap_password", c.imapPassword)
            .put("smtp_username", c.smtpUsername)
            .put("smtp_password", c.smtpPassword)
            .put("expires_at", c.expiresAt)
            .toString()
    }

    /**
     * Each field is read with an opt call, so missing keys get defaults instead of failing:
     * strings become "", the ports 993 and 587, and the three flags true.
     */
    private fun decode(raw: String): MailAppCredentials? {
        return try {
            val o = JSONObject(raw)
            MailAppCredentials(
                mailAddress = o.optString("mail_address"),
                imapHost = o.optString("imap_host"),
                imapPort = o.optInt("imap_port", 993),
                imapSsl = o.optBoolean("imap_ssl", true),
                smtpHost = o.optString("smtp_host"),
                smtpPort = o.optInt("smtp_port", 587),
                smtpStartTls = o.optBoolean("smtp_starttls", true),
                caldavEnabled = o.optBoolean("caldav_enabled", true),
                caldavUrl = o.optString("caldav_url"),
                webmailUrl = o.optString("webmail_url"),
                imapUsername = o.optString("imap_username"),
                imapPassword = o.optString("imap_password"),
                smtpUsername = o.optString("smtp_username"),
                smtpPassword = o.optString("smtp_password"),
                expiresAt = o.optString("expires_at"),
            )
        } catch (_: Exception) {
            // A stored string that is not valid JSON also gives null, the same as no saved entry.
            null
        }
    }
}
