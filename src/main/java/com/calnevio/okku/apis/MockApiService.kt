/*
 * Simulates the cart API in memory. Each suspend function switches to the IO dispatcher, blocks
 * that thread for one second, then reads or changes the shared carts list. Changes made by
 * movePicks, addCart and addPick are seen by later fetchCarts calls, because all of them work on
 * the same list and Cart objects.
 */
package com.calnevio.okku.apis

import com.calnevio.okku.dtos.Cart
import com.calnevio.okku.dtos.Pick
import com.calnevio.okku.dtos.Platform
import com.calnevio.okku.dtos.Review
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MockApiService {
    /**
     * Three seeded carts. Only the first starts with a pick (id "1"), and addPick's id counting
     * builds on that count.
     */
    private val carts = mutableListOf(
        Cart(
            id = "1",
            name = "기본 아이템",
            picks = listOf(
                Pick(
                    id = "1",
                    name = "아이템1",
                    price = 53677,
                    image = "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg",
                    platform = Platform(
                        name = "29cm",
                        image = "https://image.msscdn.net/images/goods_img/20220426/2514819/2514819_3_500.jpg"
                    ),
                    review = Review(
                        fit = "좋음",
                        material = "적당함",
                        color = "블랙",
                        style = "우수",
                        images = listOf(
                            mapOf("id" to "1", "image" to "https://image.msscdn.net/images/goods_img/20220426/2514819/2514819_3_500.jpg"),
                            mapOf("id" to "2", "image" to "https://image.msscdn.net/images/goods_img/20220426/2514819/2514819_3_500.jpg")
                        )
                    )
                )
            ),
            cartImages = listOf(
                "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg",
                "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg",
                "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg"
            )
        ),
        Cart(
            id = "2",
            name = "Cart 2",
            picks = listOf(),
            cartImages = listOf(
                "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg",
                "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg",
                "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg"
            )
        ),
        Cart(id = "3", name = "Cart 3", picks = listOf(), cartImages = listOf(
            "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg",
            "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg",
            "https://image.msscdn.net/images/goods_img/20230412/3228764/3228764_17164417946556_500.jpg"
        )
        )
    )

    /**
     * Thread.sleep blocks a pooled IO thread for the whole second. The mutable list itself is
     * returned, so callers holding it see later changes.
     */
    suspend fun fetchCarts(): List<Cart> = withContext(Dispatchers.IO) {
        Thread.sleep(1000)
        carts
    }

    suspend fun movePicks(cartId: String, selectedPickIds: List<String>, isDeleteFromOrigin: Boolean) = withContext(Dispatchers.IO) {
        Thread.sleep(1000)
        // first throws NoSuchElementException when no cart has the given cartId.
        val targetCart = carts.first { it.id == cartId }
        // Matching picks are gathered across all carts. Selected ids that match no pick are
        // ignored.
        val picksToMove = carts.flatMap { it.picks }.filter { selectedPickIds.contains(it.id) }
        // The picks list is read-only, so a new list is built and assigned in its place.
        targetCart.picks = targetCart.picks.plus(picksToMove)

        if (isDeleteFromOrigin) {
            // Identity comparison spares the target cart, so the picks just added stay there. When
            // isDeleteFromOrigin is false, the moved picks remain in both carts.
            carts.filter { it !== targetCart }.forEach { cart ->
                cart.picks = cart.picks.filter { !selectedPickIds.contains(it.id) }
            }
        }
    }

    suspend fun addCart(name: String): Cart = withContext(Dispatchers.IO) {
        Thread.sleep(1000)
        // The id is the list size plus one. With the three seeded carts, the first added cart gets
        // id "4".
        val newCart = Cart(id = (carts.size + 1).toString(), name = name, picks = emptyList())
        carts.add(newCart)
        newCart
    }

    suspend fun addPick(url: String) = withContext(Dispatchers.IO) {
        Thread.sleep(1000)
        // The new id is the pick count across all carts plus one. With only the seeded pick
        // present, the first added pick gets id "2".
        val picks = carts.flatMap { it.picks }
        val newPick = Pick(
            id = (picks.size + 1).toString(),
            name = "새 아이템",
            price = 10000,
            image = url,
            platform = Platform(name = "29cm", image = "https://image.msscdn.net/images/goods_img/20220426/2514819/2514819_3_500.jpg"),
            review = Review(
                fit = "좋음",
                material = "적당함",
                color = "블랙",
                style = "우수",
                images = emptyList()
            )
        )
        // New picks always go into the first cart in list order. Index 0 exists because the list
        // starts with three carts and nothing here removes any.
        carts[0].picks = carts[0].picks.plus(newPick)
    }
}
