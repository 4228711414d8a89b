/*
 * Robolectric tests of the share entry. A shared link is saved with the stored token as a bearer
 * header, and dismissing the picking sheet finishes the activity. With no token stored, no
 * Authorization header is sent. ShareReceiver starts ShareDialogActivity only for ACTION_SEND
 * text/plain with EXTRA_TEXT.
 */
package com.calnevio.okku

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.calnevio.okku.apis.AddPickRequest
import com.calnevio.okku.apis.ApiServiceImpl
import com.calnevio.okku.fragment.PickingBottomSheetDialogFragment
import com.calnevio.okku.fragment.ShareBottomSheetDialogFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val api = apiReplacement

    /**
     * Matching the exact JSON body skips requests for other links, which the shared replacement
     * keeps from earlier tests.
     */
    private fun newPickRequest(link: String) =
        waitFor { api.requests.firstOrNull { it.target == "/picks/v1/new" && it.body == """{"url":"$link"}""" } }

    @Test
    fun sharedLinkIsSavedWithTokenAndDismissingTheSheetFinishes() {
        // commit writes synchronously, so the token is stored before the share reads it.
        flutterPreferences().edit().putString("flutter.accessToken", "token-1")
            .putString("flutter.userId", "user-1").commit()
        val activity = share("https://shop.example/products/10")

        assertEquals("Bearer token-1", newPickRequest("https://shop.example/products/10").authorization)
        val sheet = waitFor {
            activity.supportFragmentManager.findFragmentByTag("PickingBottomSheet") as? PickingBottomSheetDialogFragment
        }
        assertEquals("픽 저장", sheet.requireView().findViewById<TextView>(R.id.title_text).text)
        assertNotNull(sheet.requireView().findViewById<ImageView>(R.id.svg_image).drawable)
        val shareSheet = activity.supportFragmentManager.findFragmentByTag("ShareBottomSheet") as ShareBottomSheetDialogFragment
        shareSheet.updateCarts()
        // runCatching turns any exception from reading cartAdapter into null, so waitFor keeps
        // polling until it can be read.
        assertEquals(4, waitFor { runCatching { shareSheet.cartAdapter }.getOrNull() }.itemCount)
        sheet.dismiss()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun withoutStoredTokenNoAuthorizationIsSent() {
        // No token is written here; Robolectric starts each test with empty preferences.
        runBlocking { ApiServiceImpl().addPick(AddPickRequest("https://shop.example/products/11")) }
        assertNull(newPickRequest("https://shop.example/products/11").authorization)
    }

    @Test
    fun receiverStartsTheShareActivityOnlyForSharedText() {
        val app = RuntimeEnvironment.getApplication()
        fun receive(intent: Intent): Intent? {
            app.sendBroadcast(intent.setClass(app, ShareReceiver::class.java))
            // Idling the main looper delivers the broadcast, so the receiver runs before the
            // check.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity is null when the receiver started nothing.
            return shadowOf(app).nextStartedActivity
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")

        val started = receive(Intent(send).putExtra(Intent.EXTRA_TEXT, "https://shop.example/products/12"))!!
        assertEquals(ShareDialogActivity::class.java.name, started.component?.className)
        assertEquals("https://shop.example/products/12", started.getStringExtra(Intent.EXTRA_TEXT))
        // A receiver has no activity task, so the start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(receive(Intent(Intent.ACTION_VIEW).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x")))
        assertNull(receive(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "x")))
        // The plain send has no EXTRA_TEXT and must start nothing.
        assertNull(receive(send))
    }
}
