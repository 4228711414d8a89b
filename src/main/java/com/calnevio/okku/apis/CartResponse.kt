/*
 * Wraps the cart list that Gson parses from the JSON key "carts".
 */
package com.calnevio.okku.apis

import com.google.gson.annotations.SerializedName
import com.calnevio.okku.dtos.Cart

data class CartResponse(
    @SerializedName("carts")
    val carts: List<Cart>
)
