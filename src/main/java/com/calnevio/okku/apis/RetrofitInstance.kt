/*
 * Builds Retrofit services over one base URL and one shared Gson. apiService uses an OkHttp client
 * with AuthInterceptor and is created on first access. getClientWithoutInterceptor builds a new
 * plain client and DynamicApiService on every call.
 */
package com.calnevio.okku.apis

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    /**
     * A JVM system property overrides the default host, read once when the object initializes.
     */
    val BASE_URL = System.getProperty("okku.api.url") ?: "https://api.reviews.example"

    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor())
        .build()

    val apiService: ApiService by lazy {
        Retrofit.Builder().baseUrl(BASE_URL).client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonInstance.gson)).build()
            .create(ApiService::class.java)
    }

    fun getClientWithoutInterceptor(): DynamicApiService {

        val client = OkHttpClient.Builder().build()

        return Retrofit.Builder().baseUrl(BASE_URL).client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonInstance.gson)).build()
            .create(DynamicApiService::class.java)
    }

    object GsonInstance {
        val gson: Gson = GsonBuilder().create()
    }
}
