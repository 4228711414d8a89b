/*
 * Checks MockApiService's in-memory carts through adding a cart, adding a pick and moving picks.
 */
package com.calnevio.okku.apis

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MockApiServiceTest {

    private fun MockApiService.pickIds() = runBlocking { fetchCarts() }.map { cart -> cart.picks.map { it.id } }

    @Test
    fun addingAndMovingChangeTheCarts() = runBlocking {
        val service = MockApiService()
        // Id 4 means three carts exist before this call.
        assertEquals("4", service.addCart("새 카트").id)
        service.addPick("https://shop.example/products/40")
        assertEquals(listOf(listOf("1", "2"), listOf(), listOf(), listOf()), service.pickIds())

        // deleteFrom false copies the pick, so pick 2 stays in the first cart.
        service.movePicks("4", listOf("2"), false)
        assertEquals(listOf(listOf("1", "2"), listOf(), listOf(), listOf("2")), service.pickIds())

        // deleteFrom true moves the pick, so pick 1 leaves the first cart for the third.
        service.movePicks("3", listOf("1"), true)
        assertEquals(listOf(listOf("2"), listOf(), listOf("1"), listOf("2")), service.pickIds())
    }
}
