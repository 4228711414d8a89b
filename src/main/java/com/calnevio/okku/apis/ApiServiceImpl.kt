/*
 * Wraps the Retrofit API service: each call is passed through, with its request, response and
 * error body logged. addPick does more. When its response is not the last page, it starts a
 * background coroutine on the IO dispatcher. That coroutine pulls review pages from a URL the
 * backend supplies and posts each page to raw-reviews. It then submits every collected page in one
 * request. The backend drives the paging: each raw-reviews reply names the next URL, the request
 * description and a lastPage flag, so pages are fetched and posted strictly in sequence. addPick
 * returns before this background work finishes.
 */
package com.calnevio.okku.apis

import android.util.Log

import com.calnevio.okku.dtos.Cart
import com.calnevio.okku.dtos.MovePicksRequest

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

class ApiServiceImpl : ApiService {

    /**
     * Shared service from RetrofitInstance; every backend endpoint call in this class goes through
     * it.
     */
    private val apiService = RetrofitInstance.apiService

    override suspend fun addCart(request: AddCartRequest): Response<Cart> {
        Log.e("오꾸addCartRequest.name", request.name)
        // also runs the logging as a side effect and returns the same Response object unchanged.
        return apiService.addCart(request).also {
            Log.e("오꾸addCart", it.body().toString())
            Log.e("오꾸addCart", it.message())
            Log.e("오꾸addCart", it.code().toString())
        }
    }

    override suspend fun addPick(request: AddPickRequest): Response<AddPickResponse> {
        Log.e("오꾸addPick", "addPick called with URL: ${request.url}")

        val response = apiService.addPick(request)
        Log.e("오꾸addPick", "Response from /picks/v1/new: $response")

        if (response.isSuccessful) {
            val addPickResponse = response.body()
            Log.e("오꾸addPick", "addPickResponse: $addPickResponse")

            if (addPickResponse != null) {
                if (addPickResponse.lastPage) {
                    Log.e("오꾸addPick", "Last page received")
                } else {
                    // The scope is created here and not tied to any lifecycle, so the job outlives
                    // addPick's caller. The handler logs exceptions thrown while paging, such as
                    // network errors, and they do not propagate.
                    CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.e("오꾸addPick", "Processing remaining reviews failed", e) }).launch {
                        processRemainingReviews(addPickResponse)
                    }
                }
            } else {
                Log.e("오꾸addPick", "Response body is null")
            }
        } else {
            Log.e("오꾸addPick", "Request failed with code: ${response.code()}")
            // OkHttp's string() reads and closes the error stream, so it cannot be read again from
            // the returned response.
            Log.e("오꾸addPick", "Error body: ${response.errorBody()?.string()}")
        }

        return response
    }

    private suspend fun processRemainingReviews(addPickResponse: AddPickResponse) {
        val tag = "오꾸processRemainingRevi"
        // The first fetched page is posted under this number, and the loop increments it before
        // each later page. For example, if page is 1, posts go out as 1, then 2, 3 and so on.
        var currentPage = addPickResponse.page
        val platform = addPickResponse.platform.name
        val pk = addPickResponse.pk
        val traceId = addPickResponse.traceId
        // Each page body is added before its post to raw-reviews, so a page whose post fails is
        // still included in the final submit.
        val rawReviews = mutableListOf<String>()

        // Fetch the first page of reviews
        Log.e(tag, "Fetching first page of reviews")
        val firstReviewResponseBody = fetchReviewsFromSpecificServer(addPickResponse.urlForRawReviews, addPickResponse.requestBody)
        if (firstReviewResponseBody == null) {
            Log.e(tag, "First review response body is null")
            // If the first page cannot be fetched, nothing is posted or submitted.
            return
        }
        Log.e(tag, "First review response body: $firstReviewResponseBody")
        rawReviews.add(firstReviewResponseBody)

        // Send the first page of reviews to the /raw-reviews endpoint
        Log.e(tag, "Posting raw reviews for page $currentPage")
        val firstRawReviewsRequest = RawReviewsRequest(platform, pk, currentPage, firstReviewResponseBody, traceId)
        Log.e(tag, "RawReviewsRequest: $firstRawReviewsRequest")
        val firstRawReviewsResponse = apiService.postRawReviews(firstRawReviewsRequest)
        Log.e(tag, "Response from /picks/v1/raw-reviews: $firstRawReviewsResponse")

        // Stays null when the first post fails or returns no body, so the loop is skipped and only
        // the first page is submitted.
        var rawReviewsResponse: PostRawReviewsResponse? = null
        if (!firstRawReviewsResponse.isSuccessful) {
            Log.e(tag, "Failed to post raw reviews with code: ${firstRawReviewsResponse.code()}")
            Log.e(tag, "Error body: ${firstRawReviewsResponse.errorBody()?.string()}")
        } else {
            rawReviewsResponse = firstRawReviewsResponse.body()
            Log.e(tag, "RawReviewsResponse: $rawReviewsResponse")

            if (rawReviewsResponse == null) {
                Log.e(tag, "RawReviewsResponse body is null")
            }
        }

        // A failed or empty response goes straight to submitting what was collected
        while (rawReviewsResponse != null && !rawReviewsResponse.lastPage) {
            // Incremented before fetching, so the number posted for this page is one past the
            // previous page's.
            currentPage++
            Log.e(tag, "Fetching reviews for page $currentPage")
            // The next page's URL and request description come from the previous raw-reviews
            // reply, not from the addPick response.
            val reviewResponseBody = fetchReviewsFromSpecificServer(rawReviewsResponse.urlForRawReviews, rawReviewsResponse.requestBody)
            if (reviewResponseBody == null) {
                Log.e(tag, "Failed to fetch reviews from specific server")
                // Leaving the loop here still reaches the submit step with the pages gathered so
                // far.
                break
            }
            Log.e(tag, "Review response body: $reviewResponseBody")
            rawReviews.add(reviewResponseBody)

            // Send the reviews to the /raw-reviews endpoint
            Log.e(tag, "Posting raw reviews for page $currentPage")
            val rawReviewsRequest = RawReviewsRequest(platform, pk, currentPage, reviewResponseBody, traceId)
            Log.e(tag, "RawReviewsRequest: $rawReviewsRequest")
            val rawReviewsResponseResult = apiService.postRawReviews(rawReviewsRequest)
            Log.e(tag, "Response from /picks/v1/raw-reviews: $rawReviewsResponseResult")

            if (!rawReviewsResponseResult.isSuccessful) {
                Log.e(tag, "Failed to post raw reviews with code: ${rawReviewsResponseResult.code()}")
                Log.e(tag, "Error body: ${rawReviewsResponseResult.errorBody()?.string()}")
                break
            }

            rawReviewsResponse = rawReviewsResponseResult.body()
            Log.e(tag, "RawReviewsResponse: $rawReviewsResponse")

            if (rawReviewsResponse == null) {
                Log.e(tag, "RawReviewsResponse body is null")
                break
            }
        }

        // Submit all reviews to the /submit endpoint
        Log.e(tag, "Submitting all reviews")
        // Reached after every loop exit, whether through lastPage, a fetch failure or a post
        // failure, so the list holds at least the first page.
        val submitRequest = SubmitReviewsRequest(platform, pk, traceId, rawReviews)
        Log.e(tag, "SubmitReviewsRequest: $submitRequest")
        val submitResponse = apiService.submitAllReviews(submitRequest)
        Log.e(tag, "Response from /picks/v1/raw-reviews/submit: $submitResponse")

        if (submitResponse.isSuccessful) {
            Log.e("오꾸submitAllReviews", "All reviews submitted successfully")
        } else {
            Log.e("오꾸submitAllReviews", "Failed to submit all reviews with code: ${submitResponse.code()}")
            Log.e("오꾸submitAllReviews", "Error body: ${submitResponse.errorBody()?.string()}")
        }
    }

    /**
     * requestBody is a description map read through the keys method, type and data. The body text
     * is returned only for a successful status; every other outcome yields null.
     */
    private suspend fun fetchReviewsFromSpecificServer(urlForRawReviews: String?, requestBody: Map<String, Any>?): String? {
        if (urlForRawReviews == null || requestBody == null) {
            Log.e("오꾸fetchReviews", "URL or requestBody is null")
            return null
        }

        Log.e("오꾸fetchReviews", "Fetching reviews from URL: $urlForRawReviews")
        Log.e("오꾸fetchReviews", "Request body: $requestBody")

        // A missing or non-string method falls back to GET. A missing type becomes empty, which
        // under POST reaches the unsupported branch.
        val method = requestBody["method"] as? String ?: "GET"
        val type = requestBody["type"] as? String ?: ""
        // data is used only by the JSON POST branch, and a value that is not a map is treated as
        // absent.
        val data = requestBody["data"] as? Map<*, *>

        // Headers start empty; only the JSON POST branch adds Content-Type, so GET requests send
        // none from here.
        val headers = mutableMapOf<String, String>()

        // The URL is a full string from the backend, so requests go through this client's
        // getRequest and postRequest rather than the typed apiService endpoints.
        val client = RetrofitInstance.getClientWithoutInterceptor()

        val response = if (method.equals("POST", ignoreCase = true)) {
            when (type) {
                "application/json" -> {
                    headers["Content-Type"] = "application/json"
                    // With no data, the POST body is the empty JSON object "{}".
                    val jsonBody = data?.let { RetrofitInstance.GsonInstance.gson.toJson(it) } ?: "{}"
                    Log.e("오꾸fetchReviews", "Request body JSON: $jsonBody")
                    // This local requestBody shadows the map parameter inside this branch only.
                    val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), jsonBody)
                    client.postRequest(urlForRawReviews, headers, requestBody)
                }
                "multipart/form-data" -> {
                    // Implement multipart/form-data if necessary
                    Log.e("오꾸fetchReviews", "multipart/form-data is not implemented")
                    null
                }
                else -> {
                    Log.e("오꾸fetchReviews", "Unsupported request type: $type")
                    null
                }
            }
        } else {
            client.getRequest(urlForRawReviews, headers)
        }

        if (response == null) {
            Log.e("오꾸fetchReviews", "Response is null")
            return null
        }

        Log.e("오꾸fetchReviews", "Response code: ${response.code()}")
        // The body is read once, before the status check; on failure this text is logged and then
        // discarded.
        val responseBody = response.body()?.string()
        Log.e("오꾸fetchReviews", "Response body: $responseBody")

        if (!response.isSuccessful) {
            Log.e("오꾸fetchReviews", "Failed with code: ${response.code()}")
            Log.e("오꾸fetchReviews", "Error body: ${response.errorBody()?.string()}")
        }

        // Any non-success status maps to null, the same result as a missing URL or an unsupported
        // type, so callers cannot tell these causes apart.
        return if (response.isSuccessful) {
            responseBody
        } else {
            null
        }
    }

    override suspend fun fetchCarts(page: Int, size: Int): CartResponse {
        // Unlike the other methods, this returns the parsed body directly and logs nothing, so
        // there is no Response status to inspect here.
        return apiService.fetchCarts(page, size)
    }

    override suspend fun movePicks(request: MovePicksRequest): Response<Void> {
        Log.e("오꾸moveRequest", "MovePicksRequest: $request")
        // The response is returned as is after logging; only the error body is read, which leaves
        // it consumed for the caller.
        val response = apiService.movePicks(request)
        Log.e("오꾸movePicks", "Response: $response")
        if (!response.isSuccessful) {
            Log.e("오꾸movePicks", "Error body: ${response.errorBody()?.string()}")
        }
        return response
    }

    /**
     * processRemainingReviews calls apiService.postRawReviews directly, so its posts do not go
     * through this logging wrapper.
     */
    override suspend fun postRawReviews(request: RawReviewsRequest): Response<PostRawReviewsResponse> {
        Log.e("오꾸postRawReviews", "RawReviewsRequest: $request")
        val response = apiService.postRawReviews(request)
        Log.e("오꾸postRawReviews", "Response: $response")
        if (!response.isSuccessful) {
            Log.e("오꾸postRawReviews", "Error body: ${response.errorBody()?.string()}")
        }
        return response
    }

    override suspend fun submitAllReviews(request: SubmitReviewsRequest): Response<ResponseBody> {
        Log.e("오꾸submitAllReviews", "SubmitReviewsRequest: $request")
        // processRemainingReviews likewise submits through apiService directly rather than through
        // this method.
        val response = apiService.submitAllReviews(request)
        Log.e("오꾸submitAllReviews", "Response: $response")
        if (!response.isSuccessful) {
            Log.e("오꾸submitAllReviews", "Error body: ${response.errorBody()?.string()}")
        }
        return response
    }
}
