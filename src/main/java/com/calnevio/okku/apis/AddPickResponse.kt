/*
 * Carries an add-pick result: platform, key, trace id, paging state and optional raw-review
 * request data.
 */
package com.calnevio.okku.apis

data class AddPickResponse(
    val platform: PlatformData,
    val pk: String,
    val traceId: String,
    val lastPage: Boolean,
    val page: Int,
    val urlForRawReviews: String?,
    val requestBody: Map<String, Any>?
)
