/*
 * Hosts a WebView that opens a mobile site page built from a path argument, and watches every
 * resource the page loads to collect image and video addresses for download. Once attached to a
 * TabbedActivity, the fragment reads and clears that activity's shared media list through
 * getMediaUrls. The WebViewClient adds image URLs to the list and shows the floata button, while
 * video URLs show the vid button for five seconds. Tapping floata opens DownloadDialog and tapping
 * vid opens VideoDialog. Arguments must be set through newInstance before onCreate, because url is
 * built there and loaded at the end of onViewCreated.
 */
package com.rallelor.face.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.rallelor.face.AppData
import com.rallelor.face.DownloadDialog
import com.rallelor.face.TabbedActivity
import com.rallelor.face.VideoDialog
import com.small.miniface.R

/**
 * ARG_PATH holds the path appended to baseUrl; ARG_PARAM2 is only copied into param2.
 */
private const val ARG_PATH = "param1"
private const val ARG_PARAM2 = "param2"

class FacebookWebFragment : Fragment() {

    private var activity: TabbedActivity? = null
    private var url = ""
    private val baseUrl = "facebook.com/"
    private var param2: String? = null
    private var openedExternally = false
    /**
     * The return value is inverted from KeyEvent style: false means the WebView took the back
     * step, and true means the caller should handle back itself because there is no view or no
     * history.
     */
    fun goBackIfPossible(): Boolean {
        val webView = view?.findViewById<WebView>(R.id.web)
        return if (webView != null && webView.canGoBack()) {
            webView.goBack()
            false
        } else {
            true
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // If the path argument is absent, getString gives null and Kotlin string concatenation
            // appends the text "null".
            url = baseUrl + it.getString(ARG_PATH)
            param2 = it.getString(ARG_PARAM2)
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab, container, false)
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // activity stays null for any other host, and getMediaUrls then returns a new empty list
        // on each call.
        if (context is TabbedActivity) {
            activity = context
        }    }
    /**
     * Every caller works on the activity's list itself, so clearing or adding here changes what
     * DownloadDialog later reads through the activity.
     */
    fun getMediaUrls() : MutableList<String> {
        return activity?.getMediaList() ?: mutableListOf()
    }
    @SuppressLint("SetJavaScriptEnabled")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swiperefresh).setOnRefreshListener {
            requireView().findViewById<WebView>(R.id.web).reload()
            getMediaUrls().clear()
            requireView().findViewById<FloatingActionButton>(R.id.vid).visibility = View.GONE
            requireView().findViewById<FloatingActionButton>(R.id.floata).visibility = View.GONE
            // The spinner is stopped after one second whether or not the reload has finished; the
            // view?. calls skip the update if the view was destroyed in the meantime.
            Handler().postDelayed({
                getActivity()?.runOnUiThread {
                    this@FacebookWebFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)?.isRefreshing = false
                }
            }, 1000)

        }
        // Back is consumed only on ACTION_UP when history exists; ACTION_DOWN and every other key
        // return false.
        requireView().findViewById<WebView>(R.id.web).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                val webView = requireView().findViewById<WebView>(R.id.web)

                if (event.action == KeyEvent.ACTION_UP && webView.canGoBack() ) {

                    webView.goBack()
                    return@setOnKeyListener true

                }
            }

            false
        }
// The ad container is hidden for any path that contains ".php".
if (url.contains(".php")){
    requireView().findViewById<LinearLayout>(R.id.ad).visibility = View.GONE
}
        // This listener is replaced by the one in addMediaUrl once the first image is collected.
        requireView().findViewById<FloatingActionButton>(R.id.floata).setOnClickListener{
            if (getMediaUrls().size>0){
                DownloadDialog().show(fragmentManager,"fo")
            }else{
                it.visibility= View.GONE

            }}

        requireView().findViewById<WebView>(R.id.web).settings.apply {
            setGeolocationEnabled(true)
            setDefaultFontSize(24)
        }
        // Disables caching, so each reload fetches every resource again and onLoadResource sees
        // each one.
        requireView().findViewById<WebView>(R.id.web).settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        requireView().findViewById<WebView>(R.id.web).settings.setAppCacheEnabled(false)
        requireView().findViewById<WebView>(R.id.web).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.web).settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        requireView().findViewById<WebView>(R.id.web).webViewClient = object : WebViewClient() {
            // Remembers the video the user last tapped, so the same URL does not bring the button
            // back until the five-second reset clears it.
            private var lastVideoUrl = ""

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    if (url.contains("home.php")) {
                    getMediaUrls().clear()
                    }
                    // A direct CDN video link opens the video dialog instead of navigating, and
                    // loading is stopped.
                    if (url.contains("xx.fbcdn.net")) {
                        VideoDialog.newInstance(url).show(fragmentManager, "jj")
                        requireView().findViewById<WebView>(R.id.web).stopLoading()
                        return true
                    }

                    // Any link off the site is handed to an external app through ACTION_VIEW, and
                    // openedExternally is set.
                    if (!url.contains("facebook.com")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        this@FacebookWebFragment.startActivity(intent)
                        openedExternally = true
                        return true
                    }
                    // Any exception is printed and the method then returns false, leaving the load
                    // to the WebView.
                    view.loadUrl(url)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return false
            }




            // Filters run in order: static assets, deep paths with a "p" segment and thumbnail
            // sizes go straight to super; only the rest are checked for media.
            override fun onLoadResource(view: WebView, currentUrl: String) {


                if (currentUrl.contains("static")) {
                    super.onLoadResource(view, currentUrl)
                    return
                }

                if (currentUrl.contains("p")) {
                    val urlSplitArray = currentUrl.split("/")
                    if (urlSplitArray.size > 9 && urlSplitArray[8].contains("p")) {
                        super.onLoadResource(view, currentUrl)
                        return
                    }
                }

                if (currentUrl.contains("static") ||
                    currentUrl.contains("80x80") ||
                    currentUrl.contains("74x74") ||
                    currentUrl.contains("48x48") ||
                    currentUrl.contains("111x111") ||
                    currentUrl.contains("240x240")
                ) {
                    super.onLoadResource(view, currentUrl)
                    return
                }

                // view.url is read for the page being shown; any exception here falls back to the
                // default handling.
                try {
                    // Hikaye yüklemesi kontrolü
                    if (view.url.contains("com/stories") && currentUrl.contains(".jpg?")) {
                        addMediaUrl(currentUrl)
                        return
                    }

                    // On photo pages, only full-size CDN jpg content is collected.
                    if (view.url.contains("photoset_token") || view.url.contains("photos.php") || view.url.contains(
                            "/photos/"
                        )
                    ) {

                        if ((currentUrl.contains("content") &&
                                    currentUrl.contains("fbcdn.net/v") &&
                                    currentUrl.contains(".jpg?"))
                        ) {
                            addMediaUrl(currentUrl)
                        }

                    } else if (view.url.contains("book.com") || view.url.contains(
                            "home.php"
                        )
                    ) {

                        // On other site pages, the list is emptied and floata hidden, so collected
                        // images apply to one photo page only.
                        getMediaUrls().clear()
                        if (requireView().findViewById<FloatingActionButton>(R.id.floata)
                                .visibility != View.GONE) requireView().findViewById<FloatingActionButton>(R.id.floata).visibility =
                            View.GONE

                    }


                    // When video download is enabled, an mp4 resource always returns without
                    // calling super, even if the button is not shown.
                    if (currentUrl.contains(".mp4")) {
                        val appData = AppData.getInstance(context)
                        if (appData.isVideoDownloadEnabled()) {
                            if (requireView().findViewById<FloatingActionButton>(R.id.vid).visibility != View.VISIBLE
                                && currentUrl != lastVideoUrl
                            ) {
                                requireView().findViewById<FloatingActionButton>(R.id.vid).visibility = View.VISIBLE

                                // After five seconds the button is hidden and lastVideoUrl is
                                // reset, even if nothing was tapped.
                                Handler().postDelayed({
                                    lastVideoUrl = ""
                                    this@FacebookWebFragment.view?.findViewById<FloatingActionButton>(R.id.vid)?.visibility = View.GONE
                                }, 5000)

                                // The listener is set again each time the button is shown, so it
                                // captures the newest currentUrl.
                                requireView().findViewById<FloatingActionButton>(R.id.vid).setOnClickListener {
                                    lastVideoUrl = currentUrl
                                    it.visibility = View.GONE
                                    VideoDialog.newInstance(currentUrl).show(fragmentManager, "jj")
                                    requireView().findViewById<WebView>(R.id.web).stopLoading()
                                }
                            }
                            return
                        }
                    }

                    super.onLoadResource(view, currentUrl)
                } catch (e: Exception) {
                    super.onLoadResource(view, currentUrl)
                }
            }
            // Duplicate URLs are added as often as they load; the click listener is set only when
            // floata goes from hidden to visible, and it hides the button before opening the
            // dialog.
            private fun addMediaUrl(url: String) {
                getMediaUrls().add(url)
                if (requireView().findViewById<FloatingActionButton>(R.id.floata)
                        .visibility != View.VISIBLE
                ) {
                    requireView().findViewById<FloatingActionButton>(R.id.floata).visibility = View.VISIBLE
                    requireView().findViewById<FloatingActionButton>(R.id.floata).setOnClickListener {
                        it.visibility = View.GONE
                        DownloadDialog().show(fragmentManager, "fo")
                    }
                }
            }


        }


        // Fragment açıldığında user agent ayarını uygula
        applyUserAgent()
        // The WebView is registered with the activity before the first load.
        activity?.registerWebView(requireView().findViewById<WebView>(R.id.web))
        requireView().findViewById<WebView>(R.id.web).loadUrl("https://touch."+url)
    }
    /**
     * Reads the desktop-mode flag from AppData and sets one of two fixed user agents; it is called
     * before the first load so that request uses it.
     */
    private fun applyUserAgent() {
        val appData = AppData.getInstance(context)
        if (appData.isDesktopMode()) {
            // PC user agent
            requireView().findViewById<WebView>(R.id.web).settings.apply {
                userAgentString = "Mozilla/5.0 (X11; Linux x86_64)"
            }
        } else {
            requireView().findViewById<WebView>(R.id.web).settings.apply {
                userAgentString = "Mozilla/5.0 (X11; U; CrOS i686 9.10.0; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.253.0 Safari/532.5"
            }
        }
    }

    /**
     * Reloads the starting page only when the current page is the login page; it does nothing when
     * there is no view.
     */
    fun reloadOnLogin() {
        val webView = view?.findViewById<WebView>(R.id.web) ?: return
        if (webView.url.contains("login.php")) {
            webView.loadUrl("https://touch." + url)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache and destroys the WebView when the fragment's view is torn down.
        requireView().findViewById<WebView>(R.id.web).clearCache(true)
        requireView().findViewById<WebView>(R.id.web).destroy()
    }

    companion object {

        /**
         * Puts both arguments into the bundle that onCreate reads to build url.
         */
        fun newInstance(path: String, param2: String) =
            FacebookWebFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PATH, path)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
