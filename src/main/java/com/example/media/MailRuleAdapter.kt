/*
 * Shows the sort rules in a ListAdapter that diffs each submitted list with DIFF. Each holder sets
 * its delete listener once, in init. The listener reads the rule saved by the latest bind, so a
 * recycled row reports the rule it currently shows. Deleting only calls onDelete; the row
 * disappears once the owner submits a list without that rule.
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
 * Rows of the sort rules in the mail settings. Deleting is reported through onDelete; the list
 * changes only when a new list is submitted.
 */
class MailRuleAdapter(
    private val onDelete: (MailRule) -> Unit,
) : ListAdapter<MailRule, MailRuleAdapter.VH>(DIFF) {
    class VH(
        itemView: View,
        private val onDelete: (MailRule) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        private val summary: TextView = itemView.findViewById(R.id.mail_rule_summary)
        private val delete: View = itemView.findViewById(R.id.mail_rule_delete)
        /**
         * Null until the first bind, so a tap before binding does nothing.
         */
        private var bound: MailRule? = null

        init {
            // Registered once per holder rather than on every bind, so recycling never stacks
            // listeners.
            delete.setOnClickListener { bound?.let(onDelete) }
        }

        fun bind(rule: MailRule) {
            bound = rule
            summary.text = rule.summaryText()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mail_rule, parent, false)
        return VH(view, onDelete)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MailRule>() {
            // Rows are matched by id, so an edited rule with the same id is updated in place
            // instead of being removed and inserted again.
            override fun areItemsTheSame(oldItem: MailRule, newItem: MailRule) = oldItem.id == newItem.id

            // Data-class equality compares all four fields, so any change to a rule rebinds its
            // row.
            override fun areContentsTheSame(oldItem: MailRule, newItem: MailRule) = oldItem == newItem
        }
    }
}
