package com.calnevio.okku

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calnevio.okku.fragment.ShareBottomSheetDialogFragment

/**
 * Receives shared text (Intent.EXTRA_TEXT) and shows the share sheet for it. The sheets end it
 * through onShareCompleted().
 */
class ShareDialogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            ShareBottomSheetDialogFragment.newInstance(sharedText)
                .show(supportFragmentManager, "ShareBottomSheet")
        }
    }

    fun onShareCompleted() {
        finish()
    }
}
