/*
 * Creates alert dialog builders that use the app's Theme_Media_AlertDialog style.
 */
package com.example.media

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object MailDialogHelper {
    fun alertBuilder(activity: Activity): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(activity, R.style.Theme_Media_AlertDialog)
}
