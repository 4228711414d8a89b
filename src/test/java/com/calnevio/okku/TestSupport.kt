package com.calnevio.okku

import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import apiserver.ApiReplacement
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One replacement for the whole run, since RetrofitInstance reads its URL once. */
val apiReplacement by lazy { ApiReplacement() }

fun flutterPreferences() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

/**
 * Starts ShareDialogActivity as a share from another app does. The system creates the manifest's
 * providers (Picasso's) when the app starts; Robolectric leaves that to the caller.
 */
fun share(link: String): ShareDialogActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(
        ShareDialogActivity::class.java,
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
    ).setup().get()
}

/**
 * Runs the main looper, with its clock, until find gives a value, for at most ten seconds. The
 * clock moves so that delayed messages on other loopers (Picasso's) come due.
 */
fun <T : Any> waitFor(find: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        find()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

fun waitUntil(condition: () -> Boolean) {
    waitFor { condition().takeIf { it } }
}
