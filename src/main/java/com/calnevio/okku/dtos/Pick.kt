/*
 * A saved pick with its price, image, shop platform and review fields.
 */
package com.calnevio.okku.dtos

data class Pick(
    val id: String,
    val name: String,
    val price: Int,
    val image: String,
    val platform: Platform,
    val review: Review
)
