// Stand-in for the Flutter host's Application class, which no registry here serves. The real one
// starts the Flutter engine; this one is a plain Application so the share extension can run.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
