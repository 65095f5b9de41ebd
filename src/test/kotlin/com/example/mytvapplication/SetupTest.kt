/*
 * Drives SetupActivity under Robolectric through typing Xtream or M3U details by hand, refusing
 * empty fields, showing the account status and pairing by QR code. Each test checks the result in
 * the shared preferences, in the activity's text views and in the next started activity. Every
 * test starts the StandIns servers first and closes the app database afterwards, so no database
 * state carries over between tests. The pairing tests decode the QR bitmap with ZXing to get the
 * session link and post the form to the pairing server with OkHttp. They then pump the main looper
 * through waitUntil until the activity shows the data it polled.
 */
package com.example.mytvapplication

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Setup by hand and pairing by QR on SetupActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    /**
     * One client serves every pairing post and status query, so its connection pool and threads
     * are shared rather than rebuilt per request.
     */
    private val http = OkHttpClient()

    @Before
    fun setUp() = StandIns.start()

    @After
    fun tearDown() = closeDatabase()

    /**
     * Runs the activity through its lifecycle to resumed, so its views exist and any start-up work
     * is already queued on the main looper.
     */
    private fun setup() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    private fun SetupActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sets the field's text directly, with no key events, which is enough for a click handler that
     * reads the field.
     */
    private fun SetupActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun xtreamByHandIsSavedAndStartsLoadingWithTheAccountStatusShown() {
        val activity = setup()
        activity.type(R.id.input_host, StandIns.HOST)
        activity.type(R.id.input_username, StandIns.USER)
        activity.type(R.id.input_password, StandIns.PASSWORD)
        activity.findViewById<View>(R.id.btn_continue).performClick()

        assertEquals("xtream", prefs().getString("type", null))
        assertEquals(StandIns.HOST, prefs().getString("host", null))
        // nextStartedActivity takes the intent Robolectric recorded, so this checks that Continue
        // went on to the loading screen.
        assertEquals(ChannelLoadingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The account status appears only after the save, so the looper is pumped until it shows.
        // Only the start of the expiry year and the shape of the days-left count are checked,
        // which leaves the exact date and number free.
        waitUntil { "Status: Active" in activity.text(R.id.tv_current_credentials) }
        val shown = activity.text(R.id.tv_current_credentials)
        assertTrue(shown, shown.startsWith("Current Xtream: http://127.0.0.1 | User: demo\nStatus: Active | Expires: 20"))
        assertTrue(shown, Regex("Days left: \\d+").containsMatchIn(shown))
    }

    @Test
    fun m3uByHandIsSaved() {
        val activity = setup()
        // With the M3U button checked, Continue reads the playlist field instead of host, user and
        // password.
        activity.findViewById<RadioGroup>(R.id.radio_group).check(R.id.radio_m3u)
        activity.type(R.id.input_m3u_url, "http://127.0.0.1/get.php")
        activity.findViewById<View>(R.id.btn_continue).performClick()
        assertEquals("m3u", prefs().getString("type", null))
        assertEquals("http://127.0.0.1/get.php", prefs().getString("m3u_url", null))
        // Unlike the Xtream status, the M3U line is checked at once, with no wait.
        assertEquals("Current M3U: http://127.0.0.1/get.php", activity.text(R.id.tv_current_credentials))
    }

    @Test
    fun emptyFieldsAreRefusedWithTheirMessagesAndNothingIsSaved() {
        val activity = setup()
        activity.type(R.id.input_username, StandIns.USER)
        activity.findViewById<View>(R.id.btn_continue).performClick()
        // Only the username is filled, so host and password each carry their own message and
        // username carries none; one press flags every empty field.
        assertEquals("Please enter your Server address.", activity.findViewById<EditText>(R.id.input_host).error)
        assertNull(activity.findViewById<EditText>(R.id.input_username).error)
        assertEquals("Please enter your Password.", activity.findViewById<EditText>(R.id.input_password).error)

        activity.findViewById<RadioGroup>(R.id.radio_group).check(R.id.radio_m3u)
        activity.findViewById<View>(R.id.btn_continue).performClick()
        assertEquals("Please enter your M3U Playlist URL.", activity.findViewById<EditText>(R.id.input_m3u_url).error)
        // After both refused presses nothing is stored and no activity was started.
        assertNull(prefs().getString("type", null))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aWrongPasswordShowsThatTheAccountInfoCouldNotBeLoaded() {
        // The credentials are saved before the activity is built, so it loads account info on
        // creation; with the wrong password the status line ends with the failure text.
        saveXtream(password = "wrong")
        val activity = setup()
        waitUntil { "(Unable to load account info)" in activity.text(R.id.tv_current_credentials) }
    }

    /** Presses pair, reads the pair link from the QR code shown, and submits the form there. */
    private fun pairWith(activity: SetupActivity, form: Map<String, String>): String {
        activity.findViewById<View>(R.id.btn_pair).performClick()
        val qr = activity.findViewById<ImageView>(R.id.qrImageView)
        // The QR image is set only once a pairing session exists, so the looper is pumped until
        // the drawable appears.
        waitUntil { qr.drawable != null }
        val bitmap = (qr.drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with a stride equal to the width, the ARGB layout
        // RGBLuminanceSource takes; HybridBinarizer turns it into black and white for
        // QRCodeReader.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
            RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertTrue(link, link.startsWith("${StandIns.PAIRING_URL}pair.html?sessionId="))
        // Everything after sessionId= is taken as the id, so the link must end with that
        // parameter.
        val sessionId = link.substringAfter("sessionId=")
        // The form sends the session id first and then each given field.
        val body = FormBody.Builder().add("sessionId", sessionId).apply { form.forEach { (k, v) -> add(k, v) } }.build()
        http.newCall(Request.Builder().url("${StandIns.PAIRING_URL}pair.html").post(body).build()).execute().use {
            assertEquals(200, it.code)
        }
        return sessionId
    }

    /**
     * Returns the pairing server's raw status text for a session; callers search it for a word
     * rather than parsing it.
     */
    private fun status(sessionId: String) = http.newCall(Request.Builder()
        .url("${StandIns.PAIRING_URL}session_status.php?sessionId=$sessionId").build()).execute().use { it.body!!.string() }

    @Test
    fun pairingFillsInTheReceivedCredentialsAndConsumesTheSession() {
        // The pairing address is stored before the activity is built, so the pair button uses the
        // StandIns pairing server on port 8090.
        prefs().edit().putString("pairing_url", StandIns.PAIRING_URL).commit()
        val activity = setup()
        val sessionId = pairWith(activity, mapOf("mode" to "manual", "host" to StandIns.HOST,
            "username" to StandIns.USER, "password" to StandIns.PASSWORD))
        // The fields fill only after the activity polls the session, so the test waits on the host
        // field and then expects the others to be set already.
        waitUntil { activity.text(R.id.input_host) == StandIns.HOST }
        assertEquals(StandIns.USER, activity.text(R.id.input_username))
        assertEquals(StandIns.PASSWORD, activity.text(R.id.input_password))
        assertEquals(R.id.radio_xtream, activity.findViewById<RadioGroup>(R.id.radio_group).checkedRadioButtonId)
        assertEquals("Continue with Paired Credentials", activity.text(R.id.btn_continue))
        // Once the credentials are taken, the session is expected to be consumed, so the server
        // stops knowing it.
        waitUntil { "unknown" in status(sessionId) }

        // A second activity pairs a fresh session in m3u mode, which checks that the mode also
        // switches the radio group.
        val second = setup()
        pairWith(second, mapOf("mode" to "m3u", "m3uUrl" to "http://127.0.0.1/get.php"))
        waitUntil { second.text(R.id.input_m3u_url) == "http://127.0.0.1/get.php" }
        assertEquals(R.id.radio_m3u, second.findViewById<RadioGroup>(R.id.radio_group).checkedRadioButtonId)
    }

    @Test
    fun pairingKeepsPollingPastAFailedRequestAndReadyWithoutData() {
        // Incremented on the server's handler thread and read by waitUntil on the test thread.
        var polls = 0
        // A private server on a free port answers in place of the pairing server: session creation
        // always yields s1 and consuming always succeeds.
        val server = serve("/api/create_session.php" to { """{"sessionId":"s1"}""" },
            "/api/session_status.php" to {
                polls++
                when (polls) {
                    // An empty body makes serve answer 500, so the first poll fails; the second is
                    // ready but has no data, and only the third carries the M3U link.
                    1 -> ""
                    2 -> """{"status":"ready","data":null}"""
                    else -> """{"status":"ready","data":{"mode":"m3u","m3uUrl":"http://127.0.0.1/list.m3u"}}"""
                }
            },
            "/api/session_consume.php" to { "{}" })
        try {
            prefs().edit().putString("pairing_url", "http://127.0.0.1:${server.address.port}/api/").commit()
            val activity = setup()
            activity.findViewById<View>(R.id.btn_pair).performClick()
            waitUntil { polls >= 2 }
            // After two polls nothing is filled and the QR is still shown, so neither the failed
            // request nor the empty ready ended pairing.
            assertEquals("", activity.text(R.id.input_m3u_url))
            assertFalse(activity.findViewById<View>(R.id.qrImageView).visibility == View.GONE)
            waitUntil { activity.text(R.id.input_m3u_url) == "http://127.0.0.1/list.m3u" }
            // A count of exactly three means polling stopped at the poll that brought data.
            assertEquals(3, polls)
        } finally {
            // Stops with no delay, so the port is released even when an assertion fails.
            server.stop(0)
        }
    }
}
