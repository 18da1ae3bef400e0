/*
 * Reads two switches from the default shared preferences: video download is on and desktop mode is
 * off until the key is written, and each getInstance call wraps a new AppData.
 */
package com.rallelor.face

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class AppData private constructor(private val preferences: SharedPreferences) {

    fun isVideoDownloadEnabled() = preferences.getBoolean(KEY_VIDEO_DOWNLOAD, true)

    fun isDesktopMode() = preferences.getBoolean(KEY_DESKTOP_MODE, false)

    companion object {
        const val KEY_VIDEO_DOWNLOAD = "video_download"
        const val KEY_DESKTOP_MODE = "desktop_mode"

        fun getInstance(context: Context?) = AppData(PreferenceManager.getDefaultSharedPreferences(context))
    }
}
