/*
 * Robolectric tests of the review collection that follows saving a pick. The replacement's addPick
 * reply names the first shop page. Each page is fetched and posted to /picks/v1/raw-reviews, whose
 * reply names the next page. After the last page, all pages are submitted together. A page that
 * fails or cannot be fetched ends the loop early.
 */
package com.calnevio.okku

import apiserver.ApiReplacement.ReviewPage
import com.calnevio.okku.apis.AddPickRequest
import com.calnevio.okku.apis.ApiServiceImpl
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReviewsTest {
    private val api = apiReplacement

    /** Gives the shop these review pages for the link, then saves it as a pick. */
    private fun save(link: String, vararg pages: ReviewPage): String {
        // Pages are set before addPick, since its reply already carries page 1.
        api.reviewPages[link] = pages.toList()
        return runBlocking { ApiServiceImpl().addPick(AddPickRequest(link)) }.body()!!.pk
    }

    @Test
    fun everyPageIsPostedInOrderThenAllAreSubmitted() {
        // The middle page is served by POST, so both fetch methods are used.
        val pk = save("https://shop.example/products/20",
            ReviewPage("편해요"), ReviewPage("작아요", method = "POST"), ReviewPage("예뻐요"))

        val submitted = waitFor { api.submitted[pk] }
        assertEquals(listOf(1, 2, 3), api.rawReviews.getValue(pk).map { it.page })
        assertEquals(listOf("편해요", "작아요", "예뻐요"), api.rawReviews.getValue(pk).map { it.data })
        assertEquals(listOf("편해요", "작아요", "예뻐요"), submitted.data)
    }

    @Test
    fun aFailedOrUnsupportedFetchEndsTheLoop() {
        // Null text makes the shop answer page 2 with 503, so only page 1 is submitted.
        val failedLater = save("https://shop.example/products/21", ReviewPage("편해요"), ReviewPage(null))
        assertEquals(listOf("편해요"), waitFor { api.submitted[failedLater] }.data)

        // A multipart POST page is not fetched at all; the count below checks that no request for
        // it reached the shop.
        val multipart = save("https://shop.example/products/22",
            ReviewPage("편해요"), ReviewPage("작아요", method = "POST", type = "multipart/form-data"))
        assertEquals(listOf("편해요"), waitFor { api.submitted[multipart] }.data)
        assertEquals(0, api.requests.count { it.method == "POST" && it.body.contains("products/22") && it.target == "/shop/reviews" })

        val failedFirst = save("https://shop.example/products/23", ReviewPage(null))
        // The link is URL-encoded in the shop query, so its slash appears as %2F.
        waitFor { api.requests.firstOrNull { it.target.startsWith("/shop/reviews") && it.target.contains("products%2F23") } }
        // Gives any late post or submit time to arrive before asserting that none did.
        Thread.sleep(300)
        assertNull(api.rawReviews[failedFirst])
        assertNull(api.submitted[failedFirst])

        // Port 1 is expected to refuse the connection; the test waits for an IOException logged
        // under the addPick tag.
        save("https://shop.example/products/24", ReviewPage("편해요", url = "http://localhost:1/reviews"))
        waitUntil { ShadowLog.getLogsForTag("오꾸addPick").any { it.throwable is IOException } }
    }
}
