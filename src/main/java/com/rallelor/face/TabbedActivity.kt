/*
 * Hosts three site pages as tabs of a ViewPager linked to a TabLayout, each shown by a web
 * fragment built from a path and a title. The fragments share state through the activity. They
 * register their WebViews so that pausing and resuming reach every page, and they fill one media
 * URL list that the download dialog reads. Selecting a tab calls its fragment's reloadOnLogin, and
 * Back is offered to the current tab's fragment first.
 */
package com.rallelor.face

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import com.rallelor.face.fragments.FacebookWebFragment
import com.small.miniface.R

class TabbedActivity : AppCompatActivity() {

    private val mediaList = mutableListOf<String>()
    private val webViews = mutableListOf<WebView>()
    private val tabs = listOf("home.php" to "Feed", "messages/" to "Messages", "notifications.php" to "Notifications")
    /**
     * Built once with the activity, and getItem returns these same instances instead of making new
     * ones.
     */
    private val fragments = tabs.map { (path, title) -> FacebookWebFragment.newInstance(path, title) }
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabbed)
        pager = findViewById(R.id.pager)
        // With a limit of tabs.size - 1 (2 for three tabs), every other page stays alive, so each
        // tab keeps its WebView and loaded page while hidden.
        pager.offscreenPageLimit = tabs.size - 1
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int) = fragments[position]
            override fun getCount() = tabs.size
            override fun getPageTitle(position: Int) = tabs[position].second
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = fragments[position].reloadOnLogin()
        })
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)
    }

    /**
     * Returns the list itself rather than a copy, so fragments and tests add to it and clear it in
     * place.
     */
    fun getMediaList(): MutableList<String> = mediaList

    fun registerWebView(webView: WebView) {
        webViews.add(webView)
    }

    override fun onPause() {
        // WebViews pause before the superclass onPause and resume after super.onResume, in
        // mirrored order.
        webViews.forEach { it.onPause() }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webViews.forEach { it.onResume() }
    }

    override fun onBackPressed() {
        // super.onBackPressed runs, letting the activity close, only when the current tab's
        // fragment returns true.
        if (fragments[pager.currentItem].goBackIfPossible()) super.onBackPressed()
    }
}
