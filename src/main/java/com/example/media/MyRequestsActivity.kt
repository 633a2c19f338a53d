/*
 * Loads the user's movie requests once, when the screen is created, and shows a spinner until the
 * answer arrives. The fetch runs on IO inside the repository; the views are updated back on the
 * main thread. On success a fixed adapter is bound, and status codes are turned into labels by
 * statusLabel. On failure the server's message is shown in a toast.
 */
package com.example.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/** The movie requests the user sent, each with its status and date. */
class MyRequestsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_requests)
        NavigationHelper.setupToolbarBack(
            findViewById<MaterialToolbar>(R.id.toolbar),
            this,
            getString(R.string.my_requests_title),
        )

        val list = findViewById<RecyclerView>(R.id.my_requests_list)
        val empty = findViewById<TextView>(R.id.my_requests_empty)
        val progress = findViewById<ProgressBar>(R.id.my_requests_progress)
        list.layoutManager = LinearLayoutManager(this)

        progress.visibility = View.VISIBLE
        // lifecycleScope cancels the load when the activity is destroyed, so no view is touched
        // after that.
        lifecycleScope.launch {
            // Without a session an empty id is sent, and the server's answer decides the outcome.
            val r = MovieRequestRepository.fetchMyRequests(AuthRepository.sessionId().orEmpty())
            // The spinner is hidden before branching, so success and failure both clear it.
            progress.visibility = View.GONE
            r.onSuccess { items ->
                list.adapter = Adapter(items)
                // The empty label is only changed on success, so after a failure it keeps whatever
                // state the layout gave it.
                empty.isVisible = items.isEmpty()
            }.onFailure { e ->
                Toast.makeText(this@MyRequestsActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * An unknown status is shown as it is, e.g. "pending" appears as "pending".
     */
    private fun statusLabel(status: String): String = when (status) {
        "open" -> getString(R.string.my_requests_status_open)
        "added" -> getString(R.string.my_requests_status_added)
        "cancelled" -> getString(R.string.my_requests_status_cancelled)
        "unavailable" -> getString(R.string.my_requests_status_unavailable)
        else -> status
    }

    /**
     * An inner class, so onBindViewHolder can call the activity's statusLabel and getString.
     */
    private inner class Adapter(private val items: List<MovieRequest>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The holder keeps no view references, so each bind looks its three TextViews up again.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_my_request, parent, false),
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val v = holder.itemView
            v.findViewById<TextView>(R.id.my_request_title).text = item.title
            v.findViewById<TextView>(R.id.my_request_status).text = statusLabel(item.status)
            // A missing date shows as an empty line rather than "null".
            v.findViewById<TextView>(R.id.my_request_date).text = item.createdAt.orEmpty()
        }

        override fun getItemCount(): Int = items.size
    }
}
