/*
 * Gives the tests shared support: it launches the local Python servers, runs a small in-process
 * HTTP server and prepares the preferences and database. The Python servers, once started, stay up
 * for the whole JVM until a shutdown hook destroys them. waitUntil is how tests let time pass. It
 * advances Robolectric's main looper in 100 ms steps while also really sleeping, so queued UI work
 * and replies from other threads both get through. uncaught replaces the thread handlers only for
 * its block and always restores them.
 */
package com.example.mytvapplication

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in servers of stubs/ on loopback unless they already run. */
object StandIns {
    const val HOST = "http://127.0.0.1"
    const val USER = "demo"
    const val PASSWORD = "secret"
    const val PAIRING_URL = "http://127.0.0.1:8090/api/"

    fun start() {
        startIfDown(8080, "provider.py")
        startIfDown(8090, "pairing.py")
    }

    private fun startIfDown(port: Int, script: String) {
        // A port that already accepts connections counts as a running server, so one started
        // outside the tests is reused.
        if (reachable(port)) return
        // Output is discarded, so the child process never blocks on a full pipe.
        val process = ProcessBuilder("python3", "stubs/$script").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls up to 100 times at 100 ms, about ten seconds, before failing.
        repeat(100) {
            if (reachable(port)) return
            Thread.sleep(100)
        }
        error("stand-in $script did not start")
    }

    /**
     * A successful connect is the whole check; any IOException, whether refused or otherwise,
     * counts as down.
     */
    private fun reachable(port: Int) = try {
        Socket("127.0.0.1", port).close()
        true
    } catch (e: IOException) {
        false
    }
}

/** Starts a server on loopback that answers each path with its body, or with a 500 when that is empty. */
fun serve(vararg answers: Pair<String, () -> String>): HttpServer {
    // Port 0 lets the system pick a free port, which callers read back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    for ((path, body) in answers) server.createContext(path) { exchange ->
        val bytes = body().toByteArray()
        exchange.sendResponseHeaders(if (bytes.isEmpty()) 500 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    return server.apply { start() }
}

fun context(): Context = RuntimeEnvironment.getApplication()

fun prefs() = context().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)

fun saveXtream(host: String = StandIns.HOST, password: String = StandIns.PASSWORD) {
    prefs().edit().putString("type", "xtream").putString("host", host)
        .putString("username", StandIns.USER).putString("password", password).commit()
}

fun saveM3u(url: String = "${StandIns.HOST}/get.php?username=${StandIns.USER}&password=${StandIns.PASSWORD}") {
    prefs().edit().putString("type", "m3u").putString("m3u_url", url).commit()
}

/** The app keeps one database for the process: close it so the next test gets a fresh one. */
fun closeDatabase() {
    // Reaches the private INSTANCE field by reflection; setting it to null after closing leaves no
    // reference to the closed instance.
    val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** Runs the main looper (and its delayed tasks) until the condition holds. */
fun waitUntil(seconds: Long = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        // The deadline is checked only after a false condition, so a condition that already holds
        // returns at once.
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        // Advances the looper's clock by 100 ms, running the posted and delayed tasks that come
        // due; the real sleep lets other threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs the main looper for the given time. */
fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    // Counts wall time under waitUntil's default 30-second limit, so asking for more than 30000 ms
    // throws.
    waitUntil { System.currentTimeMillis() >= end }
}

/** Runs the block and returns what went uncaught meanwhile on any thread: on a device, a crash. */
fun uncaught(block: () -> Unit): List<Throwable> {
    // Synchronized because handlers on any thread may add to it.
    val caught = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
    val main = Thread.currentThread()
    val (mainHandler, defaultHandler) = main.uncaughtExceptionHandler to Thread.getDefaultUncaughtExceptionHandler()
    val record = Thread.UncaughtExceptionHandler { _, e -> caught.add(e) }
    // The main thread's own handler is replaced as well as the default, because its own handler
    // takes precedence over the default.
    main.uncaughtExceptionHandler = record
    Thread.setDefaultUncaughtExceptionHandler(record)
    try {
        block()
    } finally {
        main.uncaughtExceptionHandler = mainHandler
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }
    return caught
}

/** The text of every shown TextView under the view, in layout order. */
fun shownTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    // A blank text shows its hint in brackets instead, and a view with neither is dropped.
    view is TextView -> listOf(view.text.toString().ifBlank { view.hint?.let { "[$it]" } ?: "" }).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
