/*
 * Shows the attachments of a message being composed in a RecyclerView and reports taps on a row's
 * remove view through onRemove. The ListAdapter diffs each submitted list with DIFF. Each VH keeps
 * the item it last bound, so its click listener, set once, acts on the row's current item.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class MailComposeAttachmentAdapter(
    private val onRemove: (MailComposeAttachmentItem) -> Unit,
) : ListAdapter<MailComposeAttachmentItem, MailComposeAttachmentAdapter.VH>(DIFF) {
    class VH(
        itemView: View,
        private val onRemove: (MailComposeAttachmentItem) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.mail_compose_attachment_name)
        private val remove: TextView = itemView.findViewById(R.id.mail_compose_attachment_remove)
        /**
         * Null until the first bind, so a tap before that does nothing; rebinding when the holder
         * is recycled replaces it.
         */
        private var bound: MailComposeAttachmentItem? = null

        init {
            remove.setOnClickListener { bound?.let(onRemove) }
        }

        fun bind(item: MailComposeAttachmentItem) {
            bound = item
            name.text = item.displayName
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mail_compose_attachment, parent, false)
        return VH(view, onRemove)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MailComposeAttachmentItem>() {
            // Rows match by uri, so the same Uri with a new displayName counts as a changed row,
            // not a new one.
            override fun areItemsTheSame(
                oldItem: MailComposeAttachmentItem,
                newItem: MailComposeAttachmentItem,
            ) = oldItem.uri == newItem.uri

            override fun areContentsTheSame(
                oldItem: MailComposeAttachmentItem,
                newItem: MailComposeAttachmentItem,
            ) = oldItem == newItem
        }
    }
}
