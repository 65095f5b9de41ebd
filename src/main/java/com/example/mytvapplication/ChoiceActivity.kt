/*
 * Gates the start screen on saved provider settings in the "iptv_prefs" preferences: if they are
 * incomplete it hands off to SetupActivity, otherwise it shows a summary line and wires up the
 * menu tiles. For the "xtream" type, a background thread queries the server's player_api.php with
 * the stored host and login, parses user_info, and posts the status and expiry back onto the same
 * TextView on the UI thread. Each tile starts its target activity and finishes this one.
 */
package com.example.mytvapplication

import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ChoiceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)
        val type = prefs.getString("type", null)
        // Always require credentials
        val m3uUrl = prefs.getString("m3u_url", null)
        val xtreamHost = prefs.getString("host", null)
        val xtreamUser = prefs.getString("username", null)
        val xtreamPass = prefs.getString("password", null)
        // A type of "m3u" needs a non-blank URL, and "xtream" needs a non-blank host, username and
        // password; a null or any other type counts as missing.
        val hasCreds = if (type == "m3u") {
            !m3uUrl.isNullOrBlank()
        } else if (type == "xtream") {
            !xtreamHost.isNullOrBlank() && !xtreamUser.isNullOrBlank() && !xtreamPass.isNullOrBlank()
        } else {
            false
        }
        // Returning before setContentView means the layout is never inflated when settings are
        // missing.
        if (!hasCreds) {
            startActivity(android.content.Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_choice)
        // Show credentials at the top
        val credentialsView = findViewById<android.widget.TextView>(R.id.tv_credentials)
        if (type == "xtream") {
            val host = prefs.getString("host", null)
            val user = prefs.getString("username", null)
            val pass = prefs.getString("password", null)
            // Placeholder text shown until the request finishes; the password is left out, and
            // this line stays if the request fails.
            credentialsView.text = "Xtream: host=$host, user=$user"
            // Fetch and display account status in a background thread
            Thread {
                try {
                    // The host is used as stored, so it must carry its http or https scheme or the
                    // Request builder throws; user and password are percent-encoded.
                    val xtreamUrl = "$host/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}"
                    val client = OkHttpClient()
                    val request = Request.Builder().url(xtreamUrl).build()
                    val response = client.newCall(request).execute()
                    val body = response.body?.string()
                    if (!body.isNullOrEmpty()) {
                        val json = JSONObject(body)
                        val userInfo = json.getJSONObject("user_info")
                        val status = userInfo.optString("status", "Unknown")
                        // exp_date is Unix seconds. For example, "1700000000" becomes
                        // 1,700,000,000,000 ms.
                        // JSON null, as for an unlimited account, is no date.
                        val expDate = if (userInfo.isNull("exp_date")) null else userInfo.optString("exp_date", null)
                        var claimsInfo = "Status: $status"
                        if (!expDate.isNullOrEmpty()) {
                            // A non-numeric value throws here, and the catch below absorbs it, so
                            // nothing new is shown.
                            val expSec = expDate.toLong()
                            val expMillis = expSec * 1000
                            val now = System.currentTimeMillis()
                            // toDays truncates toward zero: 36 hours left gives 1, 12 hours past
                            // expiry gives 0, and two full days past gives -2.
                            val daysLeft = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(expMillis - now)
                            val expDateStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(expMillis))
                            claimsInfo += ", Expires: $expDateStr, Days left: $daysLeft"
                        }
                        // Views may only be changed on the UI thread, so the text is posted back
                        // there.
                        runOnUiThread {
                            credentialsView.text = "Xtream: host=$host, user=$user\n$claimsInfo"
                        }
                    }
                } catch (e: Exception) {
                    // Any network, JSON or number failure is only printed, and the screen keeps
                    // the placeholder.
                    e.printStackTrace()
                }
            }.start()
        } else if (type == "m3u") {
            credentialsView.text = "M3U: $m3uUrl"
        } else {
            credentialsView.text = "No credentials set"
        }
        // Every tile finishes this activity, so pressing Back from the target screen does not
        // return here.
        findViewById<LinearLayout>(R.id.choice_search).setOnClickListener {
            startActivity(android.content.Intent(this, SearchActivity::class.java))
            finish()
        }
        // Unlike the TV, movies and shows tiles, this one leaves last_choice unchanged.
        findViewById<LinearLayout>(R.id.choice_favorites).setOnClickListener {
            val intent = android.content.Intent(this, MainActivity::class.java)
            intent.putExtra("start_fragment", "favorites")
            startActivity(intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.choice_tv).setOnClickListener {
            prefs.edit().putString("last_choice", "tv").apply()
            // Unlike movies and shows, TV sends no start_fragment extra.
            startActivity(android.content.Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<LinearLayout>(R.id.choice_movies).setOnClickListener {
            prefs.edit().putString("last_choice", "movies").apply()
            val intent = android.content.Intent(this, MainActivity::class.java)
            intent.putExtra("start_fragment", "movies")
            startActivity(intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.choice_shows).setOnClickListener {
            prefs.edit().putString("last_choice", "shows").apply()
            val intent = android.content.Intent(this, MainActivity::class.java)
            intent.putExtra("start_fragment", "shows")
            startActivity(intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.choice_settings).setOnClickListener {
            startActivity(android.content.Intent(this, SetupActivity::class.java))
            finish()
        }
    }
}
