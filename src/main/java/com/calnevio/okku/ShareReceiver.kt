/*
 * Takes plain-text ACTION_SEND broadcasts and opens ShareDialogActivity with the shared text.
 * Broadcasts with another action or type, or with no text, are ignored.
 */
package com.calnevio.okku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ShareReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (Intent.ACTION_SEND == intent?.action && intent.type == "text/plain") {
            val sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (sharedUrl != null) {
                // ShareDialogActivity 실행
                val shareIntent = Intent(context, ShareDialogActivity::class.java).apply {
                    putExtra(Intent.EXTRA_TEXT, sharedUrl)
                    // This flag is needed because the activity is started from a receiver's
                    // context, not from an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.startActivity(shareIntent)
            }
        }
    }
}
