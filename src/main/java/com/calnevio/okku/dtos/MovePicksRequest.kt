package com.calnevio.okku.dtos

/**
 * Moves the picks to toCartId; deleteFrom also takes them out of fromCartId.
 */
data class MovePicksRequest(
    val pickIds: List<String>,
    val fromCartId: String,
    val toCartId: String,
    val deleteFrom: Boolean
)
