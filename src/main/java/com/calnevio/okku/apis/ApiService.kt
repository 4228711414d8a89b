/*
 * Retrofit interface for the carts and picks endpoints. Calls that return Response give the status
 * and body without throwing on HTTP errors. fetchCarts returns the parsed CartResponse directly,
 * so Retrofit throws on a failed status.
 */
package com.calnevio.okku.apis

import com.calnevio.okku.dtos.Cart
import com.calnevio.okku.dtos.MovePicksRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's API, created by RetrofitInstance and wrapped by ApiServiceImpl.
 */
interface ApiService {
    @POST("carts/v1/new")
    suspend fun addCart(@Body request: AddCartRequest): Response<Cart>

    @POST("picks/v1/new")
    suspend fun addPick(@Body request: AddPickRequest): Response<AddPickResponse>

    @GET("carts/v1")
    suspend fun fetchCarts(@Query("page") page: Int, @Query("size") size: Int): CartResponse

    /**
     * Response<Void> reads only the status and leaves the body unparsed.
     */
    @POST("picks/v1/move")
    suspend fun movePicks(@Body request: MovePicksRequest): Response<Void>

    @POST("picks/v1/raw-reviews")
    suspend fun postRawReviews(@Body request: RawReviewsRequest): Response<PostRawReviewsResponse>

    /**
     * ResponseBody hands back the raw bytes with no conversion.
     */
    @POST("picks/v1/raw-reviews/submit")
    suspend fun submitAllReviews(@Body request: SubmitReviewsRequest): Response<ResponseBody>
}
