/*
 * Lets the user set up an IPTV source in one of two ways: by typing an M3U playlist URL or an
 * Xtream host, username and password, or by pairing through a QR code with a remote pairing
 * service. Typed values are checked, saved to the iptv_prefs shared preferences, and then
 * ChannelLoadingActivity is started. Pairing creates a session through PairingApi, draws a QR code
 * of the pairing page for that session, and polls the session status every three seconds. When
 * credentials arrive, they fill the form and Continue is enabled; the session is then consumed. A
 * label shows the saved credentials, and for Xtream it also fetches account status and expiry on a
 * background thread.
 */
package com.example.mytvapplication

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SetupActivity : AppCompatActivity() {

    /**
     * Built in onCreate from pairingUrl, so any call before that point throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var api: PairingApi
    /**
     * Set when a pairing session is created and read by applyCredentials to consume that session;
     * it stays null if session creation failed.
     */
    private var lastSessionId: String? = null
    /**
     * MainScope runs on the main dispatcher, so the coroutines below can touch views directly.
     * It is cancelled in onDestroy.
     */
    private val coroutineScope = MainScope()

    /** The pairing service's base URL: the iptv_prefs setting pairing_url, or the default service. */
    private val pairingUrl: String
        get() = getSharedPreferences("iptv_prefs", MODE_PRIVATE).getString("pairing_url", null) ?: "https://pairing.example/api/"

    /**
     * All view fields are assigned in onCreate, and setupInitialState and
     * displayCurrentCredentials read them, so those calls must come after the findViewById block.
     */
    private lateinit var radioGroup: RadioGroup
    private lateinit var m3uUrlInput: EditText
    private lateinit var hostInput: EditText
    private lateinit var userInput: EditText
    private lateinit var passInput: EditText
    private lateinit var continueBtn: Button
    private lateinit var m3uLayout: LinearLayout
    private lateinit var xtreamLayout: LinearLayout
    private lateinit var qrImageView: ImageView
    private lateinit var pairBtn: Button
    private lateinit var qrProgressLayout: LinearLayout
    private lateinit var qrProgressBar: ProgressBar
    private lateinit var tvCurrentCredentials: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        // Initialize views
        radioGroup = findViewById(R.id.radio_group)
        m3uUrlInput = findViewById(R.id.input_m3u_url)
        hostInput = findViewById(R.id.input_host)
        userInput = findViewById(R.id.input_username)
        passInput = findViewById(R.id.input_password)
        continueBtn = findViewById(R.id.btn_continue)
        m3uLayout = findViewById(R.id.layout_m3u)
        xtreamLayout = findViewById(R.id.layout_xtream)
        qrImageView = findViewById(R.id.qrImageView)
        pairBtn = findViewById(R.id.btn_pair)
        qrProgressLayout = findViewById(R.id.qrProgressLayout)
        qrProgressBar = findViewById(R.id.qrProgressBar)
        tvCurrentCredentials = findViewById(R.id.tv_current_credentials)


    // pairingUrl is read once here, so a changed pairing_url preference takes effect only when the
    // activity is created again; Retrofit rejects a base URL that does not end in a slash.
    api = Retrofit.Builder()
        .baseUrl(pairingUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(PairingApi::class.java)

        // The text watchers are attached before any field is filled, and Continue starts disabled
        // at half opacity.
        setupInitialState()

        displayCurrentCredentials()

        // -1 means no radio button is checked. The checked-change listener is installed further
        // down, so this check() does not fire it, which is why the layouts are switched by hand
        // here.
        if (radioGroup.checkedRadioButtonId == -1) {
            radioGroup.check(R.id.radio_xtream) // default Xtream
            xtreamLayout.visibility = View.VISIBLE
            m3uLayout.visibility = View.GONE
        }



        // --- D-pad focus background logic ---
        val focusGray = ContextCompat.getColor(this, R.color.selected_background)
        val solidGray = ContextCompat.getColor(this, R.color.dark_gray)
        // The focused colour for both the radio buttons and the text fields comes from the same
        // selected_background resource.
        val radioFocusWhite = ContextCompat.getColor(this, R.color.selected_background)
        val radioNonFocusBlack = ContextCompat.getColor(this, R.color.black)

        // Each field swaps between the two captured colours as D-pad focus enters and leaves it.
        fun setEditTextFocusListener(editText: EditText) {
            editText.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundColor(if (hasFocus) focusGray else solidGray)
            }
        }

        setEditTextFocusListener(m3uUrlInput)
        setEditTextFocusListener(hostInput)
        setEditTextFocusListener(userInput)
        setEditTextFocusListener(passInput)

        val radioM3U = findViewById<RadioButton>(R.id.radio_m3u)
        val radioXtream = findViewById<RadioButton>(R.id.radio_xtream)

        radioM3U.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundColor(if (hasFocus) radioFocusWhite else radioNonFocusBlack)
        }
        radioXtream.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundColor(if (hasFocus) radioFocusWhite else radioNonFocusBlack)
        }

        pairBtn.setOnFocusChangeListener { v, hasFocus ->
            v.setBackgroundColor(if (hasFocus) focusGray else solidGray)
        }

        // --- Focus enable for D-pad ---
        listOf(radioM3U, radioXtream, m3uUrlInput, hostInput, userInput, passInput, continueBtn, pairBtn)
            .forEach { it.isFocusable = true }

        // Posting defers requestFocus until the queued layout work has run, so the chosen radio
        // button can actually take focus.
        radioGroup.post {
            if (radioGroup.checkedRadioButtonId == R.id.radio_m3u) {
                radioM3U.requestFocus()
            } else {
                radioXtream.requestFocus()
            }
        }


        //radio button selection

        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.radio_m3u) {
                m3uLayout.visibility = View.VISIBLE
                xtreamLayout.visibility = View.GONE
            } else {
                m3uLayout.visibility = View.GONE
                xtreamLayout.visibility = View.VISIBLE
            }
            // Each mode needs different fields, so switching modes re-evaluates Continue. For
            // example, going from a filled Xtream form to M3U with an empty URL disables it.
            updateContinueButtonState()
        }


        continueBtn.setOnClickListener {
            // Inputs are locked while saving, and each early return below unlocks them again.
            setLoading(true)
            val prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)
            val editor = prefs.edit()

            if (radioGroup.checkedRadioButtonId == R.id.radio_m3u) {
                val url = m3uUrlInput.text.toString().trim()
                // applyCredentials can enable Continue without checking the fields, so this check
                // is what keeps an empty URL from being saved.
                if (url.isEmpty()) {
                    m3uUrlInput.error = "Please enter your M3U Playlist URL."
                    setLoading(false)
                    return@setOnClickListener
                }
                editor.putString("type", "m3u")
                editor.putString("m3u_url", url)

            } else {
                val host = hostInput.text.toString().trim()
                val user = userInput.text.toString().trim()
                val pass = passInput.text.toString().trim()
                // Each blank field gets its own error; with only the password blank, only
                // passInput is flagged.
                if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                    if (host.isEmpty()) hostInput.error = "Please enter your Server address."
                    if (user.isEmpty()) userInput.error = "Please enter your Username."
                    if (pass.isEmpty()) passInput.error = "Please enter your Password."
                    setLoading(false)
                    return@setOnClickListener
                }
                editor.putString("type", "xtream")
                editor.putString("host", host)
                editor.putString("username", user)
                editor.putString("password", pass)
            }
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next call already reads the new values.
            editor.apply()
            displayCurrentCredentials()
            setLoading(false)
            // finish() removes this screen from the back stack, so Back from channel loading does
            // not return here.
            startActivity(Intent(this, ChannelLoadingActivity::class.java))
            finish()
        }

        pairBtn.setOnClickListener {
            qrImageView.visibility = View.VISIBLE
            qrProgressLayout.visibility = View.VISIBLE
            pairBtn.isEnabled = false
            setLoading(true)
            // MainScope runs this on the main thread. Any exception from createSession or from QR
            // encoding lands in the catch block, which hides the QR views and re-enables Pair.
            coroutineScope.launch {
                try {
                    val session = api.createSession()
                    // Kept so applyCredentials can consume this session once it is ready.
                    lastSessionId = session.sessionId
                    showQr(session.sessionId, qrImageView)
                    // Polling runs in its own coroutine, so this one ends here.
                    startPolling(session.sessionId)
                } catch (e: Exception) {
                    Toast.makeText(this@SetupActivity, "❌ Pairing failed: ${e.message}", Toast.LENGTH_LONG).show()
                    qrImageView.visibility = View.GONE
                    qrProgressLayout.visibility = View.GONE
                    pairBtn.isEnabled = true
                    setLoading(false)
                }
            }
        }
    }

    /**
     * Refocuses the selected radio button each time the screen returns, so D-pad navigation starts
     * from the current mode.
     */
    override fun onResume() {
        super.onResume()
        radioGroup.post {
            if (radioGroup.checkedRadioButtonId == R.id.radio_m3u) {
                findViewById<RadioButton>(R.id.radio_m3u).requestFocus()
            } else {
                findViewById<RadioButton>(R.id.radio_xtream).requestFocus()
            }
        }
    }

    override fun onDestroy() {
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        val intent = Intent(this, ChoiceActivity::class.java)
        // CLEAR_TOP removes any activities above an existing ChoiceActivity instead of stacking a
        // new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Every edit to any of the four fields re-runs updateContinueButtonState, so Continue tracks
     * the current mode's required fields.
     */
    private fun setupInitialState() {
        continueBtn.isEnabled = false
        continueBtn.alpha = 0.5f

        fun addWatcher(editText: EditText) {
            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateContinueButtonState()
                }
            })
        }

        addWatcher(m3uUrlInput)
        addWatcher(hostInput)
        addWatcher(userInput)
        addWatcher(passInput)
    }

    /**
     * M3U needs a non-blank URL, and Xtream needs all three fields non-blank; the else branch
     * covers no radio button being checked.
     */
    private fun updateContinueButtonState() {
        val enabled = when (radioGroup.checkedRadioButtonId) {
            R.id.radio_m3u -> m3uUrlInput.text.toString().trim().isNotEmpty()
            R.id.radio_xtream -> {
                hostInput.text.toString().trim().isNotEmpty() &&
                        userInput.text.toString().trim().isNotEmpty() &&
                        passInput.text.toString().trim().isNotEmpty()
            }
            else -> false
        }
        continueBtn.isEnabled = enabled
        continueBtn.alpha = if (enabled) 1.0f else 0.5f
    }

    // Generate & show QR code for session
    @Throws(WriterException::class)
    private fun showQr(sessionId: String, image: ImageView) {
        // Depends on pairingUrl ending in a slash: a base ending in api/ gives
        // api/pair.html?sessionId=<id>.
        val base = "${pairingUrl}pair.html?sessionId=$sessionId"
        // The writer scales the code to fill the requested 300 by 300 size, and get(x, y) is true
        // for dark modules.
        val matrix: BitMatrix = QRCodeWriter().encode(base, BarcodeFormat.QR_CODE, 300, 300)
        // RGB_565 has no alpha channel, which is enough for a pure black and white image.
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565)
        for (x in 0..299) {
            for (y in 0..299) {
                // 300 × 300 = 90,000 setPixel calls made on the main thread.
                bmp.setPixel(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        image.setImageBitmap(bmp)
    }

    private fun startPolling(sessionId: String) {
        coroutineScope.launch {
            // 100 attempts × 3000 ms gives about five minutes before the timeout branch runs. The
            // delay comes first, so the first status check happens three seconds after the QR code
            // is shown.
            val maxAttempts = 100
            val delayMs = 3000L

            repeat(maxAttempts) { attempt ->
                delay(delayMs)

                // --- Calculate progress based on elapsed attempts ---
                val progressPercent = ((attempt + 1) * 100 / maxAttempts).coerceAtMost(100)
                // For example, attempt 0 shows 1%, attempt 49 shows 50% and attempt 99 shows 100%;
                // coerceAtMost keeps the value within the bar's 0–100 range.
                qrProgressBar.progress = progressPercent


                // A failed request counts as an attempt, and polling goes on.
                val statusResponse = try { api.sessionStatus(sessionId) } catch (e: Exception) { return@repeat }
                val data = statusResponse.data
                // Both conditions are required; a ready status with null data just keeps polling.
                if (statusResponse.status == "ready" && data != null) {
                    qrProgressBar.progress = 100
                    applyCredentials(data)
                    setLoading(false)
                    // Leaving the whole coroutine skips the timeout handling below.
                    return@launch
                }
            }

            // Runs only after all 100 attempts pass without a ready session.
            Toast.makeText(this@SetupActivity, "Pairing timed out", Toast.LENGTH_LONG).show()
            qrImageView.visibility = View.GONE
            qrProgressLayout.visibility = View.GONE
            pairBtn.isEnabled = true
            setLoading(false)
        }
    }


    /**
     * Fills the form only for mode m3u with a URL, or for mode manual with all three Xtream
     * fields. In any other case the fields stay untouched, but the QR views are still hidden and
     * Continue is still enabled; the Continue handler's checks then apply. radioGroup.check fires
     * the mode listener, and setText fires the text watchers.
     */
    private fun applyCredentials(credentials: Credentials) {
        if (credentials.mode == "m3u" && !credentials.m3uUrl.isNullOrBlank()) {
            m3uUrlInput.setText(credentials.m3uUrl)
            radioGroup.check(R.id.radio_m3u)
            m3uUrlInput.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_gray))
            Log.d("SetupActivity", "Received M3U URL from pairing")
        } else if (credentials.mode == "manual" &&
            !credentials.host.isNullOrBlank() &&
            !credentials.username.isNullOrBlank() &&
            !credentials.password.isNullOrBlank()
        ) {
            hostInput.setText(credentials.host)
            userInput.setText(credentials.username)
            passInput.setText(credentials.password)
            radioGroup.check(R.id.radio_xtream)
            hostInput.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_gray))
            userInput.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_gray))
            passInput.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_gray))
            Log.d("SetupActivity", "Received Xtream credentials from pairing: ${credentials.host}")
        }
        qrImageView.visibility = View.GONE
        qrProgressLayout.visibility = View.GONE
        // Pair is hidden after success, so pairing cannot be started again on this screen.
        pairBtn.visibility = View.GONE
        pairBtn.isEnabled = true

        Toast.makeText(this, "✅ Credentials received! You can now continue.", Toast.LENGTH_LONG).show()

        // Set after the fields and mode change, so these values override whatever the watchers and
        // mode listener computed.
        continueBtn.isEnabled = true
        continueBtn.alpha = 1.0f
        continueBtn.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        continueBtn.setTextColor(ContextCompat.getColor(this, R.color.black))
        continueBtn.text = "Continue with Paired Credentials"

        // Nothing is written to preferences here, so this still shows the previously saved
        // credentials until Continue is pressed.
        displayCurrentCredentials()

        // Consuming the session is fire-and-forget: failures are ignored and do not affect the
        // form.
        lastSessionId?.let {
            coroutineScope.launch {
                try { api.consumeSession(it) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Used by both the Continue and pairing flows. Note that loading = false also hides the QR
     * progress layout.
     */
    private fun setLoading(loading: Boolean) {
        qrProgressLayout.visibility = if (loading) View.VISIBLE else View.GONE
        continueBtn.isEnabled = !loading
        pairBtn.isEnabled = !loading
        m3uUrlInput.isEnabled = !loading
        hostInput.isEnabled = !loading
        userInput.isEnabled = !loading
        passInput.isEnabled = !loading
        radioGroup.isEnabled = !loading

    }

    /**
     * The label is hidden unless the saved type has all of its values present.
     */
    private fun displayCurrentCredentials() {
        val prefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)
        val type = prefs.getString("type", null)
        if (type == "m3u") {
            val url = prefs.getString("m3u_url", null)
            if (!url.isNullOrBlank()) {
                tvCurrentCredentials.text = "Current M3U: $url"
                tvCurrentCredentials.visibility = View.VISIBLE
            } else {
                tvCurrentCredentials.visibility = View.GONE
            }
        } else if (type == "xtream") {
            val host = prefs.getString("host", null)
            val user = prefs.getString("username", null)
            val pass = prefs.getString("password", null)
            if (!host.isNullOrBlank() && !user.isNullOrBlank() && !pass.isNullOrBlank()) {
                // Show basic info while loading account info
                tvCurrentCredentials.text =
                    "Current Xtream: $host | User: $user\nLoading account info..."
                tvCurrentCredentials.visibility = View.VISIBLE

                // Fetch user/account info from Xtream API
                Thread {
                    // OkHttp's execute() blocks, so the request runs on a separate thread, and
                    // label updates go back through runOnUiThread.
                    try {
                        // The username and password are URL-encoded, but the host is inserted as
                        // stored, so it must include a scheme; an unparseable URL throws and is
                        // caught below.
                        val request = Request.Builder()
                            .url("$host/player_api.php?username=${Uri.encode(user)}&password=${Uri.encode(pass)}")
                            .build()
                        val client = OkHttpClient()
                        val response = client.newCall(request).execute()
                        val body = response.body?.string()

                        // An empty body leaves the 'Loading account info...' text in place.
                        if (!body.isNullOrEmpty()) {

                            val json = JSONObject(body)
                            // getJSONObject throws if user_info is absent, which sends control to
                            // the catch block.
                            val userInfo = json.getJSONObject("user_info")

                            val status = userInfo.optString("status", "Unknown")
                            // JSON null, as for an unlimited account, is no date.
                            val expDateStr = if (userInfo.isNull("exp_date")) null else userInfo.optString("exp_date", null)
                            var daysLeft: Long? = null

                            val expDateFormatted = if (!expDateStr.isNullOrEmpty()) {
                                // exp_date is read as seconds since the epoch; a value that is not
                                // a number throws NumberFormatException, which is caught below.
                                val expMillis = expDateStr.toLong() * 1000
                                val now = System.currentTimeMillis()
                                // toDays truncates, so 10 days and 20 hours left shows 10, and a
                                // past expiry gives zero or a negative number.
                                daysLeft = TimeUnit.MILLISECONDS.toDays(expMillis - now)
                                // Formatted in the device's default time zone.
                                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expMillis))
                            } else {
                                null
                            }

                            // Compose display text
                            val accountInfo = buildString {
                                append("Status: $status")
                                // Days left is shown only when there is an expiry date to base it
                                // on.
                                if (expDateFormatted != null) {
                                    append(" | Expires: $expDateFormatted")
                                    append(" | Days left: $daysLeft")
                                }
                            }

                            runOnUiThread {
                                tvCurrentCredentials.text =
                                    "Current Xtream: $host | User: $user\n$accountInfo"
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure, whether network, parsing or number format, replaces the
                        // loading text with this message.
                        runOnUiThread {
                            tvCurrentCredentials.text =
                                "Current Xtream: $host | User: $user\n(Unable to load account info)"
                        }
                    }
                }.start()
            } else {
                tvCurrentCredentials.visibility = View.GONE
            }
        } else {
            tvCurrentCredentials.visibility = View.GONE
        }
    }

}
