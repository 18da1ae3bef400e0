/*
 * Robolectric tests that drive TabbedActivity end to end. Each test launches it from the launcher
 * intent and finds the pager's fragments by their adapter tags. URLs are fed straight to each
 * WebView's client to simulate navigation and resource loads. Idling the main looper runs posted
 * and delayed work, so the refresh spinner and the video button timeout can be checked. Download
 * requests are read back from the shadow DownloadManager, and private listeners are fetched by
 * reflection.
 */
package com.rallelor.face

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.rallelor.face.fragments.requireView
import com.small.miniface.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val site = "https://touch.facebook.com/"
    private val photo = "https://scontent.xx.fbcdn.net/v/t1.0-9/1_n.jpg?oh=1"
    private val video = "https://video.xx.fbcdn.net/v/t42/2_n.mp4?efg=1"
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the shadow of the current download service.
     */
    private val downloads get() = shadowOf(context.getSystemService(DownloadManager::class.java))
    private lateinit var activity: TabbedActivity

    /**
     * Builds a fresh activity on every call, so a test can change a preference and call start
     * again to see it take effect.
     */
    private fun start() = Robolectric.buildActivity(TabbedActivity::class.java,
        context.packageManager.getLaunchIntentForPackage(context.packageName)).setup().also { activity = it.get(); idle() }
    /**
     * Runs main-looper tasks due within the given seconds, and the default of zero runs only work
     * that is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * FragmentPagerAdapter tags each fragment android:switcher:<pager id>:<position>, so tab
     * indexes 0 to 2 reach the three pages.
     */
    private fun <T : View> view(id: Int, tab: Int = 0): T = activity.supportFragmentManager
        .findFragmentByTag("android:switcher:${R.id.pager}:$tab")!!.requireView().findViewById(id)
    private fun web(tab: Int = 0) = view<WebView>(R.id.web, tab)
    /**
     * Returns the client's answer: true means the app handled the URL itself, and false leaves it
     * to the WebView.
     */
    private fun open(url: String, tab: Int = 0) = shadowOf(web(tab)).webViewClient.shouldOverrideUrlLoading(web(tab), url)
    private fun load(url: String) = shadowOf(web()).webViewClient.onLoadResource(web(), url)
    private fun click(id: Int, tab: Int = 0) = view<View>(id, tab).performClick().also { idle() }
    private fun pressDownload() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }
    private fun setPreference(key: String, on: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, on).commit()
    /**
     * getDeclaredField searches only the given class, so type must be the class that declares the
     * field, not a subclass.
     */
    private fun <T> field(owner: Any, type: Class<*>, name: String) =
        @Suppress("UNCHECKED_CAST") (type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T)

    @Test
    fun launcherShowsEachTabWithItsPage() {
        start()
        val paths = listOf("home.php", "messages/", "notifications.php")
        assertEquals(paths.size, activity.findViewById<TabLayout>(R.id.tabs).tabCount)
        // Each tab loads the site root plus its path, so tab 1 loads the site root followed by
        // messages/.
        paths.forEachIndexed { tab, path -> assertEquals(site + path, shadowOf(web(tab)).lastLoadedUrl) }
    }

    @Test
    fun pageSettingsAndUserAgentFollowThePreference() {
        start()
        val mobile = web().settings
        assertTrue(mobile.javaScriptEnabled && mobile.useWideViewPort && mobile.defaultFontSize == 24)
        assertTrue(mobile.cacheMode == WebSettings.LOAD_NO_CACHE && mobile.userAgentString.contains("Chrome"))
        setPreference(AppData.KEY_DESKTOP_MODE, true)
        start()
        assertTrue(web().settings.userAgentString.contains("Linux x86_64"))
    }

    @Test
    fun pullToRefreshReloadsAndClears() {
        start()
        activity.getMediaList().add(photo)
        val buttons = listOf(view<View>(R.id.floata), view<View>(R.id.vid)).onEach { it.visibility = View.VISIBLE }
        val refresh = view<SwipeRefreshLayout>(R.id.swiperefresh).apply { isRefreshing = true }
        // SwipeRefreshLayout keeps its listener private, so the listener is called directly
        // instead of simulating a swipe.
        field<SwipeRefreshLayout.OnRefreshListener>(refresh, SwipeRefreshLayout::class.java, "mListener").onRefresh()
        assertEquals(1, shadowOf(web()).reloadInvocations)
        assertTrue(activity.getMediaList().isEmpty() && buttons.all { it.visibility == View.GONE })
        // The spinner stays on after the reload and is cleared within one second of looper time.
        assertTrue(refresh.isRefreshing)
        idle(1)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun backGoesBackInHistoryThenLeaves() {
        start()
        val history = shadowOf(web()).apply { pushEntryToHistory(site + "home.php"); pushEntryToHistory(photo) }
        val listeners = field<Any>(web(), View::class.java, "mListenerInfo")
        // The WebView's own key listener takes Back while the page has history.
        assertTrue(field<View.OnKeyListener>(listeners, listeners.javaClass, "mOnKeyListener")
            .onKey(web(), KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        // Another entry is pushed so the activity-level Back also goes back, which brings
        // goBackInvocations to 2 across both presses.
        history.pushEntryToHistory(photo)
        activity.onBackPressed()
        assertEquals(2, history.goBackInvocations)
        assertFalse(activity.isFinishing)
        // This Back is not taken by the page, so the activity finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adIsHiddenOnPhpPages() {
        start()
        assertEquals(View.GONE, view<View>(R.id.ad, 0).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.ad, 1).visibility)
    }

    @Test
    fun photosAreCollectedAndDownloaded() {
        start()
        open(site + "photos/1")
        // On a photos page, both image loads are collected in load order.
        val photos = listOf(photo, photo.replace("1_n", "3_n")).onEach { load(it) }
        assertEquals(photos, activity.getMediaList())
        click(R.id.floata)
        pressDownload()
        // Request ids 0 and 1 follow the order in which the URLs were enqueued.
        val requests = (0..1L).map { shadowOf(downloads.getRequest(it)) }
        assertEquals(photos, requests.map { it.uri.toString() })
        // The URL .../3_n.jpg?oh=1 ends in the segment 3_n.jpg, so it is saved as
        // Download/3_n.jpg.
        assertTrue(requests[1].destination.path!!.endsWith("/Download/3_n.jpg"))
    }

    @Test
    fun downloadButtonHidesWhenEmptyAndFeedClearsTheList() {
        start()
        view<View>(R.id.floata, 1).visibility = View.VISIBLE
        // Clicking the download button while the list is empty hides the button and opens no
        // dialog.
        click(R.id.floata, 1)
        assertEquals(View.GONE, view<View>(R.id.floata, 1).visibility)
        assertNull(ShadowDialog.getLatestDialog())
        open(site + "photos.php?id=1")
        load(photo)
        open(site + "groups/1")
        load(site + "feed.js")
        // After the tab moves to a groups page and loads a script there, the photo from photos.php
        // is gone and the button is hidden.
        assertTrue(activity.getMediaList().isEmpty() && view<View>(R.id.floata).visibility == View.GONE)
    }

    @Test
    fun videoButtonShowsForFiveSecondsWhenEnabled() {
        start()
        load(video)
        assertEquals(View.VISIBLE, view<View>(R.id.vid).visibility)
        click(R.id.vid)
        pressDownload()
        assertEquals(video, shadowOf(downloads.getRequest(0)).uri.toString())
        load(video.replace("2_n", "4_n"))
        // Five seconds of looper time after the latest video load, the button is hidden.
        idle(5)
        assertEquals(View.GONE, view<View>(R.id.vid).visibility)
        // With the preference off, a fresh activity shows no button for a video load.
        setPreference(AppData.KEY_VIDEO_DOWNLOAD, false)
        start()
        load(video)
        assertEquals(View.GONE, view<View>(R.id.vid).visibility)
    }

    @Test
    fun linksOpenByTheirSite() {
        start()
        val outside = "https://example.org/page"
        // An off-site link is handled by the app and sent to another app as an ACTION_VIEW intent.
        assertTrue(open(outside))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to outside, intent.action to intent.dataString)
        // A video link is also handled, but it opens a VideoDialog tagged jj and starts no
        // activity.
        assertTrue(open(video))
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("jj") is VideoDialog)
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.getMediaList().add(photo)
        // A same-site link is loaded in the WebView itself and empties the media list.
        open(site + "home.php?ref=1")
        assertEquals(site + "home.php?ref=1", shadowOf(web()).lastLoadedUrl)
        assertTrue(activity.getMediaList().isEmpty())
    }

    @Test
    fun selectingATabReloadsItOnlyFromLogin() {
        start()
        // Tab 1, left on login.php, is reloaded to its own page when selected, while tab 2 keeps
        // the groups page it was sent to.
        open(site + "login.php", 1)
        open(site + "groups/", 2)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        tabs.getTabAt(1)!!.select()
        tabs.getTabAt(2)!!.select()
        assertEquals(site + "messages/", shadowOf(web(1)).lastLoadedUrl)
        assertEquals(site + "groups/", shadowOf(web(2)).lastLoadedUrl)
    }

    @Test
    fun webViewsPauseResumeAndAreDestroyedWithTheActivity() {
        val controller = start()
        val webs = (0..2).map { shadowOf(web(it)) }
        controller.pause()
        // Pausing alone destroys nothing; only destroying the activity clears each WebView's cache
        // and destroys it.
        assertTrue(webs.all { it.wasOnPauseCalled() && !it.wasDestroyCalled() })
        controller.resume()
        assertTrue(webs.all { it.wasOnResumeCalled() })
        controller.pause().stop().destroy()
        assertTrue(webs.all { it.wasClearCacheCalled() && it.wasDestroyCalled() })
    }
}
