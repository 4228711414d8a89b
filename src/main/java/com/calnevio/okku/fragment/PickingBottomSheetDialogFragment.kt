/*
 * Saves shared text as a pick from inside a bottom sheet, then hands that pick to the cart list
 * sheet. newInstance or show puts the text into the arguments, and onCreate reads it back and
 * creates the API client. onCreateView loads an SVG asset into the image view and launches a
 * coroutine. That coroutine posts an AddPickRequest, records a Mixpanel event tied to a user id
 * from Flutter's shared preferences, and on success opens CartListBottomSheetDialogFragment with
 * the returned pk. onStart lets the sheet size itself to its content, and any dismissal finishes
 * the hosting activity. Failures at each stage are logged, not shown to the user.
 */
package com.calnevio.okku.fragment

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.calnevio.okku.ApplicationContextProvider
import com.calnevio.okku.R
import com.calnevio.okku.apis.AddPickRequest
import com.calnevio.okku.apis.ApiService
import com.calnevio.okku.apis.ApiServiceImpl
import kotlinx.coroutines.launch
import org.json.JSONObject

class PickingBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set only when arguments exist; otherwise the read inside the coroutine throws, and the outer
     * catch there logs the exception.
     */
    private lateinit var sharedText: String
    private lateinit var apiService: ApiService

    companion object {
        fun newInstance(sharedText: String): PickingBottomSheetDialogFragment {
            val fragment = PickingBottomSheetDialogFragment()
            val args = Bundle()
            args.putString("shared_text", sharedText)
            fragment.arguments = args
            return fragment
        }

        /**
         * Builds the sheet through newInstance and shows it under the "PickingBottomSheet" tag.
         */
        fun show(fragmentManager: FragmentManager, sharedText: String) {
            val bottomSheetDialogFragment = newInstance(sharedText)
            bottomSheetDialogFragment.show(fragmentManager, "PickingBottomSheet")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("PickingBottomSheet", "onCreate called")
        arguments?.let {
            // A bundle without the key yields an empty string, so an empty pick is posted rather
            // than failing.
            sharedText = it.getString("shared_text", "")
            Log.d("PickingBottomSheet", "Shared text: $sharedText")
        }
        apiService = ApiServiceImpl()
        // Back presses and outside touches can dismiss the sheet, and because of onDismiss that
        // ends the activity.
        isCancelable = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.d("PickingBottomSheet", "onCreateView called")
        val view = inflater.inflate(R.layout.fragment_picking_bottom_sheet, container, false)

        val titleText = view.findViewById<TextView>(R.id.title_text)
        val completionMessage = view.findViewById<TextView>(R.id.completion_message)
        val svgImage = view.findViewById<ImageView>(R.id.svg_image)


        // Load and set the SVG image
        try {
            // The SVG is rendered through a throwaway SVGImageView only to obtain a Drawable; a
            // missing or unparsable asset is logged, the image stays empty, and the API call below
            // still runs.
            val svg = SVG.getFromAsset(requireContext().assets, "add-pick-check.svg")
            val svgImageView = SVGImageView(requireContext())
            svgImageView.setSVG(svg)
            svgImage.setImageDrawable(svgImageView.drawable)
            Log.d("PickingBottomSheet", "SVG image loaded successfully")
        } catch (e: Exception) {
            Log.e("PickingBottomSheet", "Error loading SVG image", e)
        }

        // The coroutine is tied to this fragment's lifecycle, so dismissing the sheet before
        // addPick returns cancels it, and the cart list never opens.
        lifecycleScope.launch {
            try {
                Log.d("PickingBottomSheet", "Starting API call")
                val response = apiService.addPick(AddPickRequest(sharedText))
                Log.d("PickingBottomSheet", "API call completed with response code: ${response.code()}")

                // The analytics below run before the success check, so an event is tracked whether
                // or not the pick was saved.
                val context = ApplicationContextProvider.context

                // Mixpanel 초기화
                val mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN", false)
                // Analytics errors are caught here separately, so they cannot skip the success
                // branch that opens the cart list.
                try {
                    // Flutter와 동일한 키 'flutter.userId' 사용
                    val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    // With no stored id, identify is skipped and the event is tracked without a
                    // user.
                    val userId = prefs.getString("flutter.userId", null)

                    // Mixpanel에 userId 전송
                    userId?.let {
                        mixpanel.identify(it, true)
                        Log.d("PickingBottomSheet", "Mixpanel identified with userId: $it")
                    }

                    // 이벤트 추가
                    mixpanel.track(
                        "\uD53D \uCD94\uAC00 \uC644\uB8CC",
                        JSONObject().apply { put("native", "android") },
                    )
                    // Sends queued events right away, since the activity is finished as soon as
                    // this sheet closes.
                    mixpanel.flush()
                    Log.d("PickingBottomSheet", "Mixpanel event tracked and flushed")
                } catch (e: Exception) {
                    Log.e("PickingBottomSheet", "Mixpanel Error", e)
                }

                // A saved pick opens the cart list for it. A 402 gets its own message but no
                // different handling.
                if (response.isSuccessful) {
                    Log.d("PickingBottomSheet", "Pick added successfully")
                    // A successful response with an empty body throws at body()!!, and the outer
                    // catch logs it without opening the cart list.
                    CartListBottomSheetDialogFragment.newInstance(response.body()!!.pk)
                        .show(parentFragmentManager, "CartListBottomSheet")
                } else {
                    if (response.code() == 402) {
                        Log.e("PickingBottomSheet", "Error 402 received from API")
                    } else {
                        Log.e("PickingBottomSheet", "API call failed with code: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                Log.e("PickingBottomSheet", "Error during API call", e)
            }
        }

        return view
    }

    /**
     * Closing this sheet in any way finishes the host activity; with no activity attached, only an
     * error is logged.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        Log.d("PickingBottomSheet", "Dialog dismissed")
        activity?.let {
            Log.d("PickingBottomSheet", "Finishing activity")
            it.finish()
        } ?: Log.e("PickingBottomSheet", "Activity reference is null")
    }

    override fun onStart() {
        super.onStart()
        Log.d("PickingBottomSheet", "onStart called")
        // The dialog exists by onStart; the Material bottom sheet container is found by its
        // design_bottom_sheet id and given WRAP_CONTENT height, so the sheet fits its content
        // instead of the default height.
        val bottomSheetDialog = dialog as? BottomSheetDialog
        val bottomSheetInternal = bottomSheetDialog?.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheetInternal?.let {
            val layoutParams = it.layoutParams
            layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
