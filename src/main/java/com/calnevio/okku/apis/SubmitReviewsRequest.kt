/*
 * Submits a list of string entries for one platform and pk under a traceId.
 */
package com.calnevio.okku.apis

data class SubmitReviewsRequest(
    val platform: String, val pk: String, val traceId: String, val data: List<String>
)
