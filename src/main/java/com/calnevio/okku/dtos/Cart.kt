/*
 * A cart from the API; picks is var, so a Cart can take a new list.
 */
package com.calnevio.okku.dtos

data class Cart(
    val id: String,
    val name: String,
    var picks: List<Pick>,
    val cartImages: List<String> = emptyList()
)
