/*
 * Robolectric tests for choosing a cart after a share. Each test shares a link and waits for the
 * cart list sheet. It then taps a cart, or creates one through the add-cart sheet, and checks the
 * replacement's carts and picks. One replacement serves every test, so carts and picks build up
 * across tests. For that reason the assertions read api.carts instead of fixed counts.
 */
package com.calnevio.okku

import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnevio.okku.apis.AddCartRequest
import com.calnevio.okku.apis.AddPickRequest
import com.calnevio.okku.apis.ApiServiceImpl
import com.calnevio.okku.dtos.MovePicksRequest
import com.calnevio.okku.fragment.CartListBottomSheetDialogFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CartTest {
    private val api = apiReplacement

    /**
     * The replacement names each pick after its link, so this finds the pick the share created
     * once it exists.
     */
    private fun pickOf(link: String) = waitFor { api.picks.values.firstOrNull { it.name == link } }

    /** Shares the link and waits for the cart list that follows the save. */
    private fun shareAndListCarts(link: String): Pair<ShareDialogActivity, RecyclerView> {
        val activity = share(link)
        return activity to waitFor {
            // childCount counts laid-out rows, so the list counts as ready only once at least one
            // row exists.
            activity.supportFragmentManager.findFragmentByTag("CartListBottomSheet")?.view
                ?.findViewById<RecyclerView>(R.id.cart_recycler_view)?.takeIf { it.childCount > 0 }
        }
    }

    private fun RecyclerView.names() = (0 until childCount).map {
        getChildAt(it).findViewById<TextView>(R.id.cart_name).text.toString()
    }

    @Test
    fun choosingACartMovesThePickThereAndFinishes() {
        val service = ApiServiceImpl()
        // The earlier pick, moved in below, gives the cart an image URL, which the bitmap wait
        // further down needs.
        val earlier = runBlocking { service.addPick(AddPickRequest("https://shop.example/products/30")) }.body()!!.pk
        val cart = runBlocking { service.addCart(AddCartRequest("여름 옷")) }.body()!!
        // With deleteFrom false the replacement ignores fromCartId and only adds the pick to the
        // target cart.
        runBlocking { service.movePicks(MovePicksRequest(listOf(earlier), "", cart.id, false)) }

        val (activity, carts) = shareAndListCarts("https://shop.example/products/31")
        // Rows follow the server's cart order, with the add item last.
        assertEquals(api.carts.map { it.name } + "카트 추가", carts.names())
        // A cart created after the list is shown is expected only after updateCarts. The count
        // then equals every cart plus the add item.
        runBlocking { service.addCart(AddCartRequest("겨울 옷")) }
        (activity.supportFragmentManager.findFragmentByTag("CartListBottomSheet") as CartListBottomSheetDialogFragment).updateCarts()
        waitUntil { carts.adapter!!.itemCount == api.carts.size + 1 }
        // The row index equals the cart's position in api.carts; for example, the second cart is
        // child 1.
        val item = carts.getChildAt(api.carts.indexOfFirst { it.id == cart.id })
        // Waits until the first image slot holds a loaded bitmap before tapping.
        waitFor { item.findViewById<ImageView>(R.id.cart_image_1).drawable as? BitmapDrawable }

        item.performClick()
        val pick = pickOf("https://shop.example/products/31")
        // Pick is a data class, so in compares fields, not identity.
        waitUntil { pick in api.carts.first { it.id == cart.id }.picks }
        waitUntil { activity.isFinishing }
    }

    @Test
    fun theAddItemCreatesANamedCartHoldingThePick() {
        val (activity, carts) = shareAndListCarts("https://shop.example/products/32")
        // The add item is the last row.
        val addItem = carts.getChildAt(carts.childCount - 1)
        fun openAddCart(): AddCartBottomSheetDialogFragment {
            addItem.performClick()
            return waitFor {
                (activity.supportFragmentManager.findFragmentByTag("AddCartBottomSheet") as? AddCartBottomSheetDialogFragment)
                    ?.takeIf { it.view != null }
            }
        }
        // Cancel must remove the sheet from the fragment manager.
        openAddCart().requireView().findViewById<Button>(R.id.cancel_button).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("AddCartBottomSheet") == null }

        val sheet = openAddCart()
        val save = sheet.requireView().findViewById<Button>(R.id.save_button)
        save.performClick()
        // With the name empty, save leaves the sheet open.
        assertTrue(sheet.isAdded)

        sheet.requireView().findViewById<EditText>(R.id.cart_name_input).setText("새 카트")
        save.performClick()
        val pick = pickOf("https://shop.example/products/32")
        waitUntil { api.carts.any { it.name == "새 카트" && pick in it.picks } }
        waitUntil { activity.isFinishing }
        // The empty-name save also sent no cart request.
        assertEquals(0, api.requests.count { it.target == "/carts/v1/new" && it.body == """{"name":""}""" })
    }
}
