// Stand-in for the Airbridge attribution SDK's Flutter entry point, which no registry here serves.
// init only takes the app's name and token; nothing is sent anywhere.
package co.ab180.airbridge.flutter

import android.app.Application

object AirbridgeFlutter {
    @JvmStatic
    fun init(application: Application, appName: String, appToken: String) {
    }
}
