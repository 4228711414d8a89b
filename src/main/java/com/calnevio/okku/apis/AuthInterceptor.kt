/*
 * Adds a bearer token to each request passing through this OkHttp interceptor. The token is read
 * from the Flutter shared preferences on every call, so a token saved or cleared there applies to
 * the next request.
 */
package com.calnevio.okku.apis

import android.content.Context
import com.calnevio.okku.ApplicationContextProvider
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        // SharedPreferences에서 access token을 가져옴
        val context = ApplicationContextProvider.context

        // FlutterSharedPreferences에 접근하여 accessToken을 가져옴
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The key is prefixed with "flutter." because Flutter's shared_preferences plugin stores
        // its values under that prefix.
        val accessToken = sharedPrefs.getString("flutter.accessToken", null)

        // accessToken이 존재하면 "Authorization" 헤더에 추가
        accessToken?.let {
            requestBuilder.addHeader("Authorization", "Bearer $it")
        }

        val newRequest = requestBuilder.build()
        // With no stored token, the request goes on unchanged and has no Authorization header.
        return chain.proceed(newRequest)
    }
}
