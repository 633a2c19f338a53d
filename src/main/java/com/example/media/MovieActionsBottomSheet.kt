/*
 * Built through newInstance, which stores the Movie in the fragment arguments. Those arguments are
 * restored when the system recreates the fragment. onViewCreated reads the movie back and fills
 * the title, the meta line, the description, the poster and the streaming notice.
 */
package com.example.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The sheet a tap on a grid movie opens: poster, title, year and genres, description, and a
 * notice when the movie cannot stream yet.
 */
class MovieActionsBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_MOVIE = "movie"

        fun newInstance(movie: Movie): MovieActionsBottomSheet =
            MovieActionsBottomSheet().apply {
                // putSerializable means the movie is written into the Bundle, so it survives
                // recreation; Movie has to be Serializable for this to compile.
                arguments = Bundle().apply { putSerializable(ARG_MOVIE, movie) }
            }
    }

    /**
     * Gives the sheet its own dialog theme instead of the activity's.
     */
    override fun getTheme(): Int = R.style.Theme_Media_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_movie_actions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hard cast throws if the sheet was shown without an ARG_MOVIE argument.
        @Suppress("DEPRECATION")
        val movie = requireArguments().getSerializable(ARG_MOVIE) as Movie

        view.findViewById<TextView>(R.id.sheet_title).text = movie.title

        // Meta and description are hidden when empty, like the grid's meta line.
        val meta = view.findViewById<TextView>(R.id.sheet_meta)
        val metaText = MovieGenre.formatMeta(movie)
        meta.text = metaText
        // isBlank also hides a meta text made only of spaces.
        meta.visibility = if (metaText.isBlank()) View.GONE else View.VISIBLE

        val description = view.findViewById<TextView>(R.id.sheet_description)
        description.text = movie.description.orEmpty()
        // Visibility is tested on the nullable value, so a null, empty or whitespace-only
        // description hides the view.
        description.visibility = if (movie.description.isNullOrBlank()) View.GONE else View.VISIBLE

        // The SHEET slot is used here, while the grid cards use CARD.
        loadMoviePoster(view.findViewById<ImageView>(R.id.sheet_poster), movie.id, PosterSlot.SHEET)

        val unavailable = view.findViewById<TextView>(R.id.sheet_unavailable)
        // Both branches set visibility explicitly, so the outcome does not depend on the layout's
        // default.
        if (movie.canStream()) {
            unavailable.visibility = View.GONE
        } else {
            unavailable.setText(R.string.movie_stream_unavailable)
            unavailable.visibility = View.VISIBLE
        }
    }
}
