/*
 * Review fields of a pick; images is a list of string-keyed maps.
 */
package com.calnevio.okku.dtos

data class Review(
    val fit: String,
    val material: String,
    val color: String,
    val style: String,
    val images: List<Map<String, String>>
)
