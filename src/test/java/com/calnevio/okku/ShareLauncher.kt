/*
 * Runs the whole share flow once against the API replacement. It prints the sheets' texts and the
 * cart names. It then prints every recorded request, plus the review pages posted and submitted
 * for the new pick.
 */
package com.calnevio.okku

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiReplacement.ReviewPage
import com.calnevio.okku.dtos.Cart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: starts the app in its host as a person uses it and prints what happens.
 * mvn -q test -Dtest=ShareLauncher -Dlink=https://shop.example/products/1
 */
@RunWith(RobolectricTestRunner::class)
class ShareLauncher {

    @Test
    fun launch() {
        // The link comes from -Dlink, or else a default product.
        val link = System.getProperty("link") ?: "https://shop.example/products/1"
        val api = apiReplacement
        api.reviewPages[link] = listOf(ReviewPage("사이즈가 잘 맞아요"), ReviewPage("색이 사진과 같아요", method = "POST"))
        api.carts.add(Cart("1", "기본 카트", emptyList()))
        // The keys carry the flutter. prefix, which is where the app reads its token. commit
        // writes them before the share starts.
        flutterPreferences().edit().putString("flutter.accessToken", "launcher-token")
            .putString("flutter.userId", "launcher-user").commit()

        val activity = share(link)
        val fragments = activity.supportFragmentManager
        val cartList = waitFor { fragments.findFragmentByTag("CartListBottomSheet")?.view }
        // The picking sheet is expected to exist once the cart list shows, hence the !!.
        val picking = fragments.findFragmentByTag("PickingBottomSheet")!!.requireView()
        fun text(view: View, id: Int) = view.findViewById<TextView>(id).text
        println("Picking sheet: ${text(picking, R.id.title_text)} / ${text(picking, R.id.completion_message)}")
        println("Cart sheet: ${text(cartList, R.id.title_view)} / ${text(cartList, R.id.subtitle_view)}")
        val carts = waitFor { cartList.findViewById<RecyclerView>(R.id.cart_recycler_view).takeIf { it.childCount > 0 } }
        println("Carts: " + (0 until carts.childCount).map { text(carts.getChildAt(it), R.id.cart_name) })

        // Picks are named after their link, and a fresh run holds one.
        val pk = api.picks.values.first { it.name == link }.id
        waitFor { api.submitted[pk] }
        println("The API replacement recorded:")
        // Each body prints at most its first 160 characters.
        api.requests.forEach { println("  ${it.method} ${it.target} auth=${it.authorization} ${it.body.take(160)}") }
        println("Pick $pk pages posted: " + api.rawReviews[pk]?.map { "${it.page}: ${it.data}" })
        println("Pick $pk submitted: ${api.submitted[pk]?.data}")
    }
}
