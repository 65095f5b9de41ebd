/*
 * Sends the user to SetupActivity unless the saved preferences hold a complete playlist: an m3u
 * URL, or an xtream host, username and password. Once set up, it shows one of four browse
 * fragments in a single container. The "start_fragment" extra picks the first one, and the drawer
 * entries swap it later. The drawer and the fragments share focus: opening the drawer moves focus
 * to the search entry, and closing it returns focus to the container. The Menu and Back keys
 * toggle the drawer, and D-pad left at the first item shows the current fragment's headers.
 */
package com.example.mytvapplication

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment

class MainActivity : FragmentActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any other "type", including a missing one, leaves isConfigured false and leads to setup.
        val prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)
        val type = prefs.getString("type", null)
        var isConfigured = false

        if (type == "m3u") {
            val m3uUrl = prefs.getString("m3u_url", null)
            if (!m3uUrl.isNullOrBlank()) {
                isConfigured = true
            }
        } else if (type == "xtream") {
            val host = prefs.getString("host", null)
            val username = prefs.getString("username", null)
            val password = prefs.getString("password", null)
            if (!host.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()) {
                isConfigured = true
            }
        }

        // Returning before setContentView leaves drawerLayout and navigationView uninitialised, so
        // nothing below this may run for an unconfigured app.
        if (!isConfigured) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        // Find views
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigation_view)

        // Only on a fresh start, because after recreation the fragment manager restores the
        // previous fragment and a replace here would discard it. A missing or unknown tag falls
        // back to MainFragment.
        if (savedInstanceState == null) {
            val startFragmentTag = intent.getStringExtra("start_fragment")
            val fragment = when (startFragmentTag) {
                "movies" -> MoviesFragment()
                "shows" -> ShowsFragment()
                "favorites" -> FavoritesFragment()
                else -> MainFragment()
            }

            // commitNow applies the fragment before onCreate returns, while the drawer handlers
            // below use the asynchronous commit.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitNow()
        }

        // Set up navigation drawer click listeners
        findViewById<View>(R.id.nav_search).setOnClickListener {
            // Search and settings start activities on top of this one, so this activity and its
            // fragment stay in place underneath.
            startActivity(Intent(this, SearchActivity::class.java))
            drawerLayout.closeDrawers()
        }

        findViewById<View>(R.id.nav_favorites).setOnClickListener {
            // Each tap builds a new fragment with no back stack entry, so tapping the section
            // already shown reloads it.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, FavoritesFragment())
                .commit()
            drawerLayout.closeDrawers()
        }

        findViewById<View>(R.id.nav_tv).setOnClickListener {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MainFragment())
                .commit()
            drawerLayout.closeDrawers()
        }

        findViewById<View>(R.id.nav_movies).setOnClickListener {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MoviesFragment())
                .commit()
            drawerLayout.closeDrawers()
        }

        findViewById<View>(R.id.nav_shows).setOnClickListener {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ShowsFragment())
                .commit()
            drawerLayout.closeDrawers()
        }

        findViewById<View>(R.id.nav_settings).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
            drawerLayout.closeDrawers()
        }

        // Set up drawer listener to handle focus
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            override fun onDrawerOpened(drawerView: View) {
                // Moves focus into the drawer so D-pad navigation starts on its first entry rather
                // than on the hidden fragment.
                findViewById<View>(R.id.nav_search).requestFocus()
            }

            override fun onDrawerClosed(drawerView: View) {
                // Return focus to the fragment when the drawer closes
                findViewById<View>(R.id.fragment_container).requestFocus()
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens setup without finishing this activity, so leaving setup can come back here.
        return if (item.itemId == R.id.action_change_playlist) {
            val intent = Intent(this, SetupActivity::class.java)
            startActivity(intent)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Both keys are consumed here to open or close the drawer, so neither reaches
            // super.onKeyDown.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK -> {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawers()
                } else {
                    drawerLayout.openDrawer(navigationView)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // This branch acts only when the shown fragment is one of the four types and its
                // currentItemIndex is 0. In that case, left shows its headers and focuses the
                // current header. Any other index or fragment falls through to super, so normal
                // D-pad movement applies.
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (currentFragment is MainFragment && currentFragment.currentItemIndex == 0) {
                    currentFragment.setHeadersState(BrowseSupportFragment.HEADERS_ENABLED)
                    currentFragment.focusOnCurrentHeader()
                    return true
                } else if (currentFragment is MoviesFragment && currentFragment.currentItemIndex == 0) {
                    currentFragment.setHeadersState(BrowseSupportFragment.HEADERS_ENABLED)
                    currentFragment.focusOnCurrentHeader()
                    return true
                } else if (currentFragment is ShowsFragment && currentFragment.currentItemIndex == 0) {
                    currentFragment.setHeadersState(BrowseSupportFragment.HEADERS_ENABLED)
                    currentFragment.focusOnCurrentHeader()
                    return true
                } else if (currentFragment is FavoritesFragment && currentFragment.currentItemIndex == 0) {
                    currentFragment.setHeadersState(BrowseSupportFragment.HEADERS_ENABLED)
                    currentFragment.focusOnCurrentHeader()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // CLEAR_TOP removes any activities above an existing ChoiceActivity in the task, and
        // finish removes this activity, so Back leaves the browse screens rather than stepping
        // back through fragments.
        val intent = Intent(this, ChoiceActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }
}
