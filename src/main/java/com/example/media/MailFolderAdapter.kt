/*
 * Shows mail folders as a RecyclerView list, highlights the folder whose full name matches
 * selectedFullName and passes a tapped folder to onClick. Each row is bound by a VH holder, which
 * sets the icon, the colours and the optional count badges. Rows are matched by fullName and
 * redrawn only when the data-class values differ. moveItem reorders a copy of the current list,
 * submits it, and hands that same list to onOrderChanged.
 */
package com.example.media

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class MailFolderAdapter(
    private val onClick: (MailFolderInfo) -> Unit
) : ListAdapter<MailFolderInfo, MailFolderAdapter.VH>(DIFF) {

    /**
     * Only moveItem invokes this, so lists submitted from outside the adapter never trigger it.
     */
    var onOrderChanged: ((List<MailFolderInfo>) -> Unit)? = null
    /**
     * The highlight depends on this value, which DiffUtil never sees, so every row is rebound on
     * change; submitList alone would not refresh the rows.
     */
    var selectedFullName: String = "INBOX"
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Both positions must be valid indexes into currentList. toPosition indexes the list after
     * removal: for [A,B,C], moving 0 to 2 gives [B,C] and then [B,C,A].
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition == toPosition) return
        val list = currentList.toMutableList()
        val item = list.removeAt(fromPosition)
        list.add(toPosition, item)
        submitList(list)
        // The listener gets the local list right away, while submitList may still be diffing in
        // the background.
        onOrderChanged?.invoke(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mail_folder, parent, false)
        return VH(view, onClick)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position), selectedFullName)
    }

    class VH(
        itemView: View,
        private val onClick: (MailFolderInfo) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val icon: TextView = itemView.findViewById(R.id.mail_folder_icon)
        private val name: TextView = itemView.findViewById(R.id.mail_folder_name)
        private val count: TextView = itemView.findViewById(R.id.mail_folder_count)
        private val unread: TextView = itemView.findViewById(R.id.mail_folder_unread)
        /**
         * Set on each bind, so the click listener registered once in init reports the item
         * currently shown after recycling. It is null before the first bind, so early taps do
         * nothing.
         */
        private var bound: MailFolderInfo? = null

        init {
            itemView.setOnClickListener { bound?.let(onClick) }
        }

        fun bind(item: MailFolderInfo, selectedFullName: String) {
            bound = item
            // Case-insensitive, so "inbox" still matches the default "INBOX".
            val isSelected = item.fullName.equals(selectedFullName, ignoreCase = true)
            icon.text = folderIcon(item.fullName)
            name.text = item.name
            name.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isSelected) R.color.portal_gold_light else R.color.portal_text
                )
            )
            itemView.setBackgroundColor(
                if (isSelected) ContextCompat.getColor(itemView.context, R.color.portal_surface_3)
                else Color.TRANSPARENT
            )
            // Each badge needs shouldShowFolderCounts to be true and a count above zero. The
            // explicit GONE branches matter because recycled holders keep earlier visibility.
            if (MailImapClient.shouldShowFolderCounts(item.fullName) && item.messageCount > 0) {
                count.visibility = View.VISIBLE
                count.text = itemView.context.getString(R.string.mail_folder_messages, item.messageCount)
            } else {
                count.visibility = View.GONE
            }
            if (MailImapClient.shouldShowFolderCounts(item.fullName) && item.unreadCount > 0) {
                unread.visibility = View.VISIBLE
                unread.text = item.unreadCount.toString()
            } else {
                unread.visibility = View.GONE
            }
        }

        /**
         * Locale.ROOT keeps the match independent of the device language. Only whole names match,
         * so a nested name such as "INBOX/Work" gets the generic folder icon.
         */
        private fun folderIcon(fullName: String): String = when (fullName.uppercase(Locale.ROOT)) {
            "INBOX" -> "📥"
            "SENT", "SENT MESSAGES", "SENT ITEMS" -> "📤"
            "DRAFTS" -> "📝"
            "TRASH", "DELETED", "DELETED ITEMS" -> "🗑️"
            "JUNK", "SPAM" -> "⚠️"
            else -> "📁"
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MailFolderInfo>() {
            // Matching by fullName means a changed display name or count animates as an update of
            // the same row.
            override fun areItemsTheSame(oldItem: MailFolderInfo, newItem: MailFolderInfo): Boolean =
                oldItem.fullName == newItem.fullName
            override fun areContentsTheSame(oldItem: MailFolderInfo, newItem: MailFolderInfo): Boolean =
                oldItem == newItem
        }
    }
}
