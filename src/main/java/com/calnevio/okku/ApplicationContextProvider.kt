/*
 * An Application subclass that stores itself in a static field when constructed, so the context
 * property can return the application context from anywhere, and starts the Airbridge Flutter SDK
 * in onCreate.
 */
package com.calnevio.okku

import android.content.Context
import co.ab180.airbridge.flutter.AirbridgeFlutter
import io.flutter.app.FlutterApplication

class ApplicationContextProvider : FlutterApplication() {

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        AirbridgeFlutter.init(this, "YOUR_AIRBRIDGE_APP_NAME", "YOUR_AIRBRIDGE_APP_TOKEN")

        System.out.print("PRODUCTION MODE")
    }

    companion object {
        private var instance: ApplicationContextProvider? = null

        /**
         * Reading this before the application object is constructed throws, because instance is
         * still null.
         */
        val context: Context
            get() = instance!!.applicationContext
    }
}
