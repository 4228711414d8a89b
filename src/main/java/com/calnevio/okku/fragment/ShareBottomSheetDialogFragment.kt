/*
 * Serves as the entry sheet for shared text: the text comes in through the arguments, and the
 * sheet opens a picking sheet instead of showing a view of its own. It also handles cart choices.
 * Choosing a cart sends a move request through the API service in a lifecycle coroutine, then
 * tells the ShareDialogActivity the share is done and closes the sheet. Choosing to add a cart
 * opens a separate sheet with this fragment as its target.
 */
package com.calnevio.okku.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.calnevio.okku.AddCartBottomSheetDialogFragment
import com.calnevio.okku.CartAdapter
import com.calnevio.okku.OnCartSelectedListener
import com.calnevio.okku.ShareDialogActivity
import com.calnevio.okku.apis.MockApiService
import com.calnevio.okku.dtos.Cart

import kotlinx.coroutines.launch

class ShareBottomSheetDialogFragment : BottomSheetDialogFragment(), OnCartSelectedListener {

    lateinit var cartAdapter: CartAdapter
    var carts: List<Cart> = emptyList()
    lateinit var apiService: MockApiService
    /**
     * Set in onCreate from the arguments bundle, and stays null when no arguments exist; callers
     * then pass an empty string onward.
     */
    var sharedText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiService = MockApiService()
        arguments?.let {
            sharedText = it.getString(ARG_SHARED_TEXT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This sheet has no layout of its own; it opens the picking sheet instead.
        showPickingBottomSheet()
        return view
    }

    override fun onAddCartSelected() {
        val addCartFragment = AddCartBottomSheetDialogFragment.newInstance(sharedText ?: "")
        // This makes this fragment the target of the new sheet, so that sheet can reach it through
        // its target fragment.
        addCartFragment.setTargetFragment(this, 0)
        addCartFragment.show(parentFragmentManager, "AddCartBottomSheet")
    }

    override fun onCartSelected(cart: Cart, selected: Boolean) {
        lifecycleScope.launch {
            // The move call suspends inside the coroutine, so the activity is notified and the
            // sheet dismissed only after it returns; if the call throws, neither step runs.
            apiService.movePicks(cart.id, emptyList(), false)
            (activity as? ShareDialogActivity)?.onShareCompleted()
            dismiss()
        }
    }

    fun updateCarts() {
        lifecycleScope.launch {
            // The whole list is replaced, so it gets a new adapter rather than item-level updates.
            carts = apiService.fetchCarts()
            cartAdapter = CartAdapter(carts, this@ShareBottomSheetDialogFragment)
        }
    }

    companion object {
        private const val ARG_SHARED_TEXT = "shared_text"

        /**
         * Use this factory to create the sheet, because onCreate reads the shared text only from
         * the arguments it sets.
         */
        fun newInstance(sharedText: String): ShareBottomSheetDialogFragment {
            return ShareBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SHARED_TEXT, sharedText)
                }
            }
        }
    }

    private fun showPickingBottomSheet() {
        val sharedText = sharedText ?: ""
        val pickingBottomSheet = PickingBottomSheetDialogFragment.newInstance(sharedText)
        pickingBottomSheet.setTargetFragment(this, 0)
        pickingBottomSheet.show(parentFragmentManager, "PickingBottomSheet")
    }

    /**
     * This runs on every dismissal, so a cart choice tells the activity twice: once directly and
     * once here.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? ShareDialogActivity)?.onShareCompleted()
    }
}
