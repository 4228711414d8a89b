/*
 * Retrofit interface whose @Url argument replaces the base URL on each call, so one instance
 * reaches any host with the headers the caller gives.
 */
package com.calnevio.okku.apis

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Requests to any absolute URL, such as a shop's review endpoint.
 */
interface DynamicApiService {
    @GET
    suspend fun getRequest(@Url url: String, @HeaderMap headers: Map<String, String>): Response<ResponseBody>

    /**
     * The body is sent as given, with its own media type.
     */
    @POST
    suspend fun postRequest(
        @Url url: String,
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>
}
