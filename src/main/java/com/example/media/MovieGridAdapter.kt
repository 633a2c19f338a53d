/*
 * Shows movies as a RecyclerView grid, one card per MovieGridItem, with a title, a year-and-genre
 * line, a poster, a status badge and a watch-progress bar. Lists are submitted through
 * ListAdapter, whose DIFF callback matches cards by movie id and rebinds a card only when its
 * movie or its progress changes. Taps are reported through onMovieClick, which the caller sets;
 * while it is null, taps do nothing.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class MovieGridAdapter : ListAdapter<MovieGridItem, MovieGridAdapter.VH>(DIFF) {
    var onMovieClick: ((Movie) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movie_grid, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Declared inner so it can reach onMovieClick and getItem on the adapter.
     */
    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: ImageView = itemView.findViewById(R.id.grid_poster)
        private val badge: TextView = itemView.findViewById(R.id.grid_badge)
        private val progress: ProgressBar = itemView.findViewById(R.id.grid_progress)
        private val title: TextView = itemView.findViewById(R.id.grid_title)
        private val meta: TextView = itemView.findViewById(R.id.grid_meta)

        init {
            // The listener is set once per holder and looks up the item at tap time, so it stays
            // correct after the holder is rebound to another position.
            itemView.setOnClickListener {
                val pos = bindingAdapterPosition
                // NO_POSITION occurs while the item is being removed or an update is pending; taps
                // in that state are ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    onMovieClick?.invoke(getItem(pos).movie)
                }
            }
        }

        /**
         * Holders are recycled, so every branch below sets each view's visibility explicitly.
         * Leaving one out would show stale state from a previously bound movie.
         */
        fun bind(item: MovieGridItem) {
            val m = item.movie
            title.text = m.title
            val metaText = MovieGenre.formatMeta(m)
            if (metaText.isBlank()) {
                meta.visibility = View.GONE
            } else {
                meta.visibility = View.VISIBLE
                meta.text = metaText
            }
            loadMoviePoster(poster, m.id, PosterSlot.CARD)
            poster.alpha = if (m.canStream()) 1f else 0.55f

            // A movie that cannot stream gets the not-ready badge even if it has subtitles, so the
            // subtitle badge appears only on streamable movies.
            when {
                !m.canStream() -> {
                    badge.visibility = View.VISIBLE
                    badge.text = itemView.context.getString(R.string.films_badge_not_ready)
                }
                m.hasSubtitle -> {
                    badge.visibility = View.VISIBLE
                    badge.text = itemView.context.getString(R.string.films_badge_subtitle)
                }
                else -> badge.visibility = View.GONE
            }

            val fraction = item.watchProgressFraction
            // A null, zero, negative or NaN fraction hides the bar.
            if (fraction != null && fraction > 0f && !fraction.isNaN()) {
                progress.visibility = View.VISIBLE
                // With a max of 100, a fraction of 0.25 gives 25, and 1.5 gives 150, which is
                // clamped to 100.
                progress.progress = (fraction * progress.max).toInt().coerceIn(0, progress.max)
            } else {
                progress.visibility = View.GONE
            }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MovieGridItem>() {
            override fun areItemsTheSame(a: MovieGridItem, b: MovieGridItem) = a.movie.id == b.movie.id
            // Progress is compared as well as the movie; otherwise a progress change on the same
            // movie would not rebind the card and the bar would stay stale.
            override fun areContentsTheSame(a: MovieGridItem, b: MovieGridItem) =
                a.movie == b.movie && a.watchProgressFraction == b.watchProgressFraction
        }
    }
}
