/*
 * Asks whether to download one video. The URL is stored in the fragment arguments and read back in
 * onCreateDialog, and it also serves as the dialog's message.
 */
package com.rallelor.face

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

private const val ARG_URL = "url"

class VideoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val url = arguments!!.getString(ARG_URL)!!
        return downloadDialog("Download video", url, listOf(url))
    }

    companion object {
        fun newInstance(url: String) = VideoDialog().apply {
            arguments = Bundle().apply { putString(ARG_URL, url) }
        }
    }
}
