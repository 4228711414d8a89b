/*
 * Describes one page to fetch: target URL, request body, page number and last-page flag.
 */
package com.calnevio.okku.apis

data class PostRawReviewsResponse(
    val platform: String,
    val pk: String,
    val urlForRawReviews: String,
    val requestBody: Map<String, Any>,
    val page: Int,
    val lastPage: Boolean,
    val traceId: String,
)
