/*
 * Shows a flat list of agenda items in a RecyclerView as three row kinds: month headers, day
 * headers and events. getItemViewType maps each AgendaListItem subtype to a constant,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder back by
 * the item's type, so the two mappings must stay in step. DIFF lets ListAdapter diff submitted
 * lists, matching headers by their start millis and events by uid plus href. Event clicks go to
 * the callback passed to the constructor.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * Stacked agenda rows: day headers, month headers and event rows.
 */
class AgendaAdapter(
    private val onEventClick: (CalendarEvent) -> Unit
) : ListAdapter<AgendaListItem, RecyclerView.ViewHolder>(DIFF) {

    /**
     * There is no else branch, so adding a subtype to AgendaListItem forces this when to be
     * updated.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is AgendaListItem.DayHeader -> VIEW_DAY
        is AgendaListItem.MonthHeader -> VIEW_MONTH
        is AgendaListItem.EventItem -> VIEW_EVENT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than day or month falls to the event layout.
        return when (viewType) {
            VIEW_DAY -> DayVH(inflater.inflate(R.layout.item_agenda_day_header, parent, false))
            VIEW_MONTH -> MonthVH(inflater.inflate(R.layout.item_agenda_month_header, parent, false))
            else -> EventVH(
                inflater.inflate(R.layout.item_calendar_event, parent, false),
                onEventClick
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast matches because onCreateViewHolder picked the holder class from the same item
        // type.
        when (val item = getItem(position)) {
            is AgendaListItem.DayHeader -> (holder as DayVH).bind(item)
            is AgendaListItem.MonthHeader -> (holder as MonthVH).bind(item)
            is AgendaListItem.EventItem -> (holder as EventVH).bind(item)
        }
    }

    private class MonthVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.agenda_month_label)

        fun bind(item: AgendaListItem.MonthHeader) {
            label.text = item.label
            // Both colours are set on every bind, since a recycled holder may still show the
            // highlight of an earlier current-month row; the current month gets a gold background
            // with surface text, others transparent with light gold text.
            val bgRes = if (item.isCurrentMonth) R.color.portal_gold else android.R.color.transparent
            val textRes = if (item.isCurrentMonth) R.color.portal_surface else R.color.portal_gold_light
            itemView.setBackgroundResource(bgRes)
            label.setTextColor(
                ContextCompat.getColor(itemView.context, textRes)
            )
        }
    }

    private class DayVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.agenda_day_label)

        fun bind(item: AgendaListItem.DayHeader) {
            label.text = item.label
            // Same reset as for month headers: today is gold with surface text, any other day
            // transparent with light gold text.
            val bgRes = if (item.isToday) R.color.portal_gold else android.R.color.transparent
            val textRes = if (item.isToday) R.color.portal_surface else R.color.portal_gold_light
            itemView.setBackgroundResource(bgRes)
            label.setTextColor(
                ContextCompat.getColor(itemView.context, textRes)
            )
        }
    }

    private class EventVH(
        itemView: View,
        private val onEventClick: (CalendarEvent) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.calendar_item_title)
        private val time: TextView = itemView.findViewById(R.id.calendar_item_time)
        private val location: TextView = itemView.findViewById(R.id.calendar_item_location)
        private var bound: CalendarEvent? = null

        init {
            // The listener is set once per holder and reads bound at click time, so after
            // recycling it reports the event now shown; before the first bind a click does
            // nothing.
            itemView.setOnClickListener { bound?.let(onEventClick) }
        }

        fun bind(item: AgendaListItem.EventItem) {
            val ev = item.event
            bound = ev
            title.text = ev.title
            time.text = AgendaHelper.formatEventTime(ev, item.showDateInTime)
            // A blank or whitespace-only location hides the row; otherwise it is made visible
            // again, since a recycled holder may have hidden it.
            if (ev.location.isNotBlank()) {
                location.visibility = View.VISIBLE
                location.text = ev.location
            } else {
                location.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * The values only need to be distinct; their order carries no meaning.
         */
        private const val VIEW_MONTH = 2
        private const val VIEW_DAY = 1
        private const val VIEW_EVENT = 3

        private val DIFF = object : DiffUtil.ItemCallback<AgendaListItem>() {
            // Items of different subtypes never match; an event with the same uid but a different
            // href counts as a removal plus an insertion.
            override fun areItemsTheSame(oldItem: AgendaListItem, newItem: AgendaListItem): Boolean =
                when {
                    oldItem is AgendaListItem.DayHeader && newItem is AgendaListItem.DayHeader ->
                        oldItem.dayStartMillis == newItem.dayStartMillis
                    oldItem is AgendaListItem.MonthHeader && newItem is AgendaListItem.MonthHeader ->
                        oldItem.monthStartMillis == newItem.monthStartMillis
                    oldItem is AgendaListItem.EventItem && newItem is AgendaListItem.EventItem ->
                        oldItem.event.uid == newItem.event.uid &&
                            oldItem.event.href == newItem.event.href
                    else -> false
                }

            // This relies on the item classes' equals, so it detects changed labels or event
            // fields only if equals compares by value.
            override fun areContentsTheSame(oldItem: AgendaListItem, newItem: AgendaListItem): Boolean =
                oldItem == newItem
        }
    }
}
