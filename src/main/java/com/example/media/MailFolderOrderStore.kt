/*
 * Stores the user's folder order as newline-joined full names in private shared preferences and
 * reapplies it to a freshly fetched folder list. When nothing is saved, load returns an empty
 * list, which applyOrder treats as keeping the given order.
 */
package com.example.media

import android.content.Context

object MailFolderOrderStore {
    private const val PREFS = "mail_folder_order"
    private const val KEY_ORDER = "folder_order"

    fun load(context: Context): List<String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ORDER, null) ?: return emptyList()
        // Trimming and dropping blank entries turns stray whitespace or an empty saved value into
        // no names.
        return raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun save(context: Context, order: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ORDER, order.joinToString("\n"))
            .apply()
    }

    // Saved folders come first in saved order, then any folders not in the saved order.
    fun applyOrder(folders: List<MailFolderInfo>, savedOrder: List<String>): List<MailFolderInfo> {
        // Example: saved [Sent, INBOX, Old] with folders [INBOX, Drafts, Sent] gives [Sent, INBOX,
        // Drafts]. Saved names with no current folder are skipped.
        if (savedOrder.isEmpty()) return folders
        val byName = folders.associateBy { it.fullName }
        val ordered = mutableListOf<MailFolderInfo>()
        for (fullName in savedOrder) {
            byName[fullName]?.let { ordered.add(it) }
        }
        // Unsaved folders keep their relative order from the input list.
        folders.forEach { folder ->
            if (ordered.none { it.fullName == folder.fullName }) {
                ordered.add(folder)
            }
        }
        return ordered
    }
}
