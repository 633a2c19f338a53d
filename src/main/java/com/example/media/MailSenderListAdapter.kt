/*
 * Shows a trusted or blocked sender list in a ListAdapter keyed by the address string itself. Each
 * holder sets its remove listener once and reports the address from its latest bind. onRemove only
 * reports the address; the row goes away when a list without that address is submitted.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of a trusted or blocked sender list. Removal is reported through onRemove; the list changes
 * only when a new list is submitted.
 */
class MailSenderListAdapter(
    private val onRemove: (String) -> Unit,
) : ListAdapter<String, MailSenderListAdapter.VH>(DIFF) {
    class VH(
        itemView: View,
        private val onRemove: (String) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val value: TextView = itemView.findViewById(R.id.mail_sender_value)
        private val delete: View = itemView.findViewById(R.id.mail_sender_delete)
        /**
         * Null until bind, so a click on an unbound holder is ignored.
         */
        private var bound: String? = null

        init {
            // Set once per holder; the address passed on is whichever was bound last.
            delete.setOnClickListener { bound?.let(onRemove) }
        }

        fun bind(address: String) {
            bound = address
            value.text = address
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mail_sender, parent, false)
        return VH(view, onRemove)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<String>() {
            // The address string is its own identity, so changing an address shows up as a removal
            // plus an insertion, never as an in-place change.
            override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem

            // For items that already matched by equality this always holds, so a matched row is
            // never rebound.
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        }
    }
}
