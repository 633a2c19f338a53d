package com.example.media

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

object NavigationHelper {
    /** Back to the hub, closing the screens stacked above it. */
    fun openHub(activity: Activity) {
        activity.startActivity(
            Intent(activity, HubActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        activity.finish()
    }

    /** Makes [toolbar] the action bar with [title] and a back arrow that closes [activity]. */
    fun setupToolbarBack(toolbar: MaterialToolbar, activity: AppCompatActivity, title: String) {
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.title = title
        toolbar.setNavigationOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
    }
}
