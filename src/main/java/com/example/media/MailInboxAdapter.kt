/*
 * Shows mail summaries in a RecyclerView and supports a multi-select mode. Selection is kept as a
 * set of uids outside the items, so each selection or display-flag change calls
 * notifyDataSetChanged to rebind checkboxes and indicators. Each view holder sends clicks either
 * to the caller's callbacks or to toggleSelection, depending on the mode. Selection mode ends when
 * the last item is deselected. The companion also provides the sort order: flagged messages first,
 * then newest.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import java.text.DateFormat
import java.util.Date

class MailInboxAdapter(
    private val onClick: (MailMessageSummary) -> Unit,
    private val onLongClick: (MailMessageSummary) -> Unit,
) : ListAdapter<MailMessageSummary, MailInboxAdapter.VH>(DIFF) {

    /**
     * Keyed by uid rather than position, so a selection survives list updates; uids no longer in
     * the list are simply ignored by getSelectedMessages.
     */
    private val selectedUids = mutableSetOf<Long>()
    var selectionMode = false
        private set
    /**
     * The setter skips the full rebind when the value is unchanged; when true, rows show the
     * recipient instead of the sender.
     */
    var showRecipient = false
        set(value) { if (field == value) return; field = value; notifyDataSetChanged() }
    var hideUnreadIndicator = false
        set(value) { if (field == value) return; field = value; notifyDataSetChanged() }
    /**
     * Called with the new count after every selection change, and with 0 when selection mode ends.
     */
    var onSelectionChanged: ((count: Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_mail_message, parent, false)
        return VH(v, onClick, onLongClick, this)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Any earlier selection is replaced, so the callback always reports 1 here.
     */
    fun enterSelectionMode(item: MailMessageSummary) {
        selectionMode = true
        selectedUids.clear()
        selectedUids.add(item.uid)
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedUids.size)
    }

    fun toggleSelection(uid: Long) {
        // Ignored outside selection mode, so stray checkbox clicks cannot build a selection.
        if (!selectionMode) return
        if (uid in selectedUids) selectedUids.remove(uid) else selectedUids.add(uid)
        // Deselecting the only selected item empties the set and leaves selection mode, so the
        // callback receives 0 instead of a lingering empty selection.
        if (selectedUids.isEmpty()) {
            exitSelectionMode()
        } else {
            notifyDataSetChanged()
            onSelectionChanged?.invoke(selectedUids.size)
        }
    }

    fun exitSelectionMode() {
        // Avoids a redundant rebind and callback when nothing is selected and the mode is already
        // off.
        if (!selectionMode && selectedUids.isEmpty()) return
        selectionMode = false
        selectedUids.clear()
        notifyDataSetChanged()
        onSelectionChanged?.invoke(0)
    }

    /**
     * The result follows list order, not the order of selection.
     */
    fun getSelectedMessages(): List<MailMessageSummary> =
        currentList.filter { it.uid in selectedUids }

    fun isSelected(uid: Long): Boolean = uid in selectedUids

    class VH(
        itemView: View,
        private val onClick: (MailMessageSummary) -> Unit,
        private val onLongClick: (MailMessageSummary) -> Unit,
        private val adapter: MailInboxAdapter,
    ) : RecyclerView.ViewHolder(itemView) {

        private val checkbox: MaterialCheckBox = itemView.findViewById(R.id.mail_item_checkbox)
        private val unreadContainer: View = itemView.findViewById(R.id.mail_item_unread_container)
        private val subject: TextView = itemView.findViewById(R.id.mail_item_subject)
        private val from: TextView = itemView.findViewById(R.id.mail_item_from)
        private val date: TextView = itemView.findViewById(R.id.mail_item_date)
        private val unreadDot: View = itemView.findViewById(R.id.mail_item_unread)
        private val attachment: TextView = itemView.findViewById(R.id.mail_item_attachment)
        private val flag: ImageView = itemView.findViewById(R.id.mail_item_flag)

        /**
         * Listeners are attached once in init, so they read the item from this field; it changes
         * each time the holder is recycled and rebound.
         */
        private var bound: MailMessageSummary? = null

        init {
            itemView.setOnClickListener {
                val item = bound ?: return@setOnClickListener
                if (adapter.selectionMode) {
                    adapter.toggleSelection(item.uid)
                } else {
                    onClick(item)
                }
            }
            // A long press always consumes the event once bound; in selection mode it toggles like
            // a normal click.
            itemView.setOnLongClickListener {
                val item = bound ?: return@setOnLongClickListener false
                if (!adapter.selectionMode) {
                    onLongClick(item)
                } else {
                    adapter.toggleSelection(item.uid)
                }
                true
            }
            checkbox.setOnClickListener {
                val item = bound ?: return@setOnClickListener
                adapter.toggleSelection(item.uid)
            }
        }

        fun bind(item: MailMessageSummary) {
            bound = item
            subject.text = item.subject
            from.text = if (adapter.showRecipient) item.to else item.from
            // A non-positive timestamp shows a dash instead of the 1970 epoch date.
            date.text = if (item.dateMillis > 0) {
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(item.dateMillis))
            } else "—"
            // The dot is shown only for unread messages, outside selection mode, and when not
            // hidden globally.
            unreadDot.visibility = if (!item.seen && !adapter.selectionMode && !adapter.hideUnreadIndicator) View.VISIBLE else View.GONE
            unreadContainer.visibility = if (adapter.selectionMode) View.GONE else View.VISIBLE
            subject.alpha = if (item.seen) 0.85f else 1f
            attachment.visibility = if (item.hasAttachments) View.VISIBLE else View.GONE
            flag.visibility = if (item.flagged) View.VISIBLE else View.GONE

            if (adapter.selectionMode) {
                checkbox.visibility = View.VISIBLE
                checkbox.isChecked = adapter.isSelected(item.uid)
            } else {
                checkbox.visibility = View.GONE
                // Clearing the check prevents a recycled view from carrying a stale checked state
                // into the next selection session.
                checkbox.isChecked = false
            }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MailMessageSummary>() {
            override fun areItemsTheSame(a: MailMessageSummary, b: MailMessageSummary) = a.uid == b.uid
            // Any difference between two summaries with the same uid causes a rebind of that row.
            override fun areContentsTheSame(a: MailMessageSummary, b: MailMessageSummary) = a == b
        }

        /**
         * Example: flagged at 100, unflagged at 200, flagged at 300 sort as 300, 100, 200, because
         * the flagged group comes first and each group is newest first.
         */
        fun sortMessages(messages: List<MailMessageSummary>): List<MailMessageSummary> =
            messages.sortedWith(
                compareByDescending<MailMessageSummary> { it.flagged }.thenByDescending { it.dateMillis },
            )
    }
}
