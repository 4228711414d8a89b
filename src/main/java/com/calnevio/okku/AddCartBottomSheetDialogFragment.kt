/*
 * Shows a bottom sheet where the user names a new cart, creates that cart through the API and then
 * moves one pick into it. newInstance stores the pick id in the arguments Bundle, onCreate reads
 * it back and creates the API client, and onCreateView wires up the save and cancel buttons. On
 * save, the cart is created first and its returned id is used as the move target, so the two
 * requests must run in that order. onStart makes the dialog resize above the soft keyboard.
 */
package com.calnevio.okku

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.calnevio.okku.apis.AddCartRequest
import com.calnevio.okku.apis.ApiServiceImpl
import com.calnevio.okku.dtos.Cart
import com.calnevio.okku.dtos.MovePicksRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class AddCartBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Filled from the "pick_id" argument in onCreate, and stays null if the fragment was built
     * without newInstance.
     */
    private var pickId: String? = null
    private lateinit var apiService: ApiServiceImpl
    private lateinit var cartNameInput: EditText

    companion object {
        /**
         * The id goes through the arguments Bundle rather than a constructor parameter, because
         * the framework keeps arguments when it recreates a fragment.
         */
        fun newInstance(pickId: String): AddCartBottomSheetDialogFragment {
            val fragment = AddCartBottomSheetDialogFragment()
            val args = Bundle()
            args.putString("pick_id", pickId)
            fragment.arguments = args
            return fragment
        }

        /**
         * The "AddCartBottomSheet" tag lets callers find this sheet again through the
         * FragmentManager.
         */
        fun show(fragmentManager: FragmentManager, pickId: String) {
            val fragment = newInstance(pickId)
            fragment.show(fragmentManager, "AddCartBottomSheet")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pickId = it.getString("pick_id")
        }
        // Each sheet creates its own client instance.
        apiService = ApiServiceImpl()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_cart_bottom_sheet, container, false)
        cartNameInput = view.findViewById(R.id.cart_name_input)
        val saveButton: Button = view.findViewById(R.id.save_button)
        val cancelButton: Button = view.findViewById(R.id.cancel_button)
        // This label is set in code, so it replaces whatever text the layout gives the button.
        saveButton.text = "새 카트에 저장"
        saveButton.setOnClickListener {
            // 카트 이름을 얻고 생성 및 저장
            // 저장 성공 시 Activity를 종료할 수 있도록 처리
            val cartName = cartNameInput.text.toString()
            val addCartRequest = AddCartRequest(name = cartName)

            // An empty name does nothing: no request is sent and the sheet stays open. A name of
            // only spaces, such as "  ", is not empty and is still sent.
            if (cartName.isNotEmpty()) {
                // lifecycleScope cancels this coroutine when the fragment is destroyed, so the
                // later steps may not run. A failed request is logged and the sheet stays open.
                lifecycleScope.launch(CoroutineExceptionHandler { _, e -> Log.e("AddCartBottomSheet", "Error adding cart", e) }) {
                    val response = apiService.addCart(addCartRequest)
                    // The id of the newly created cart becomes the destination of the move request
                    // below.
                    val cart: Cart = response.body()!!
                    val movePicksRequest = MovePicksRequest(
                        pickIds = listOf(pickId!!),
                        fromCartId = "",
                        toCartId = cart.id,
                        deleteFrom = false,
                    )
                    // Runs only after addCart has returned, since it needs cart.id. Afterwards the
                    // host is told only if it is a ShareDialogActivity, and then the sheet closes.
                    apiService.movePicks(movePicksRequest)
                    (activity as? ShareDialogActivity)?.onShareCompleted()
                    dismiss()
                }
            }
        }
        // Cancel closes the sheet without sending any request.
        cancelButton.setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun onStart() {
        // The dialog's window exists by onStart, so the soft input mode is applied here rather
        // than in onCreateView.
        super.onStart()
        // 키보드가 나타날 때 바텀시트가 키보드 위로 올라가도록 설정
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}
