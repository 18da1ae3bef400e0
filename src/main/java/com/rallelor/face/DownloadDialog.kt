/*
 * Builds the confirmation dialog that hands media URLs to the system DownloadManager.
 * DownloadDialog offers the activity's collected photo list, and VideoDialog offers a single URL.
 * Both go through downloadDialog, whose Download button enqueues one request per URL.
 */
package com.rallelor.face

import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog

class DownloadDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The host must be a TabbedActivity. The dialog keeps a reference to the activity's own
        // list, so Download enqueues whatever the list holds when pressed, while the photo count
        // in the message is fixed at creation.
        val urls = (requireActivity() as TabbedActivity).getMediaList()
        return downloadDialog("Download photos", "${urls.size} photos", urls)
    }
}

// Both dialogs: Download hands each URL to DownloadManager, saved under Downloads; Cancel does nothing.
internal fun DialogFragment.downloadDialog(title: String, message: String, urls: List<String>): Dialog {
    val context = requireContext()
    return AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("Download") { _, _ -> download(context, urls) }
        .setNegativeButton("Cancel", null)
        .create()
}

private fun download(context: Context, urls: List<String>) {
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    for (url in urls) {
        val uri = Uri.parse(url)
        // The saved file takes the URL's last path segment, so .../1_n.jpg?oh=1 drops the query
        // and is saved as Download/1_n.jpg.
        manager.enqueue(DownloadManager.Request(uri).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.lastPathSegment))
    }
}
