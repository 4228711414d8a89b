/*
 * Carries one page of raw data as a single string, keyed by platform, pk, page and traceId.
 */
package com.calnevio.okku.apis

data class RawReviewsRequest(
    val platform: String, val pk: String, val page: Int, val data: String, val traceId: String
)
