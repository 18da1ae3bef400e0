/*
 * Resolves the activity class named in the launcher intent instead of naming TabbedActivity. It
 * then takes each tab's title from the pager adapter and reads the loaded URL from that tab's
 * WebView, which it finds through the adapter's fragment tag.
 */
package com.rallelor.face

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.webkit.WebView
import com.rallelor.face.fragments.requireView
import com.small.miniface.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The README's start command, left out of `mvn test`: starts the manifest's launcher activity under
// Robolectric as Android would and prints each tab's title with the URL its WebView loaded.
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // asSubclass throws ClassCastException unless the launcher activity is a FragmentActivity,
        // which is needed for supportFragmentManager below.
        val type = Class.forName(intent.component!!.className).asSubclass(FragmentActivity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Idling runs posted main-thread work, so each tab's first load has happened before its
        // URL is read.
        shadowOf(Looper.getMainLooper()).idle()
        val tabs = activity.findViewById<ViewPager>(R.id.pager).adapter!!
        // Loops over the adapter's own count, so every tab it reports is printed.
        for (i in 0 until tabs.count) {
            val tab = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$i")!!
            println("${tabs.getPageTitle(i)}: ${shadowOf(tab.requireView().findViewById<WebView>(R.id.web)).lastLoadedUrl}")
        }
    }
}
