/*
 * Shows the user's carts as a horizontal list in a bottom sheet so that one pick, whose id comes
 * in through newInstance, can be filed into a cart. onCreate reads that id from the arguments and
 * creates the API client. onCreateView inflates the layout and launches a coroutine that fetches
 * carts and attaches a CartAdapter, which reports taps back to this fragment. Choosing a cart
 * sends a move request, notifies a hosting ShareDialogActivity and dismisses the sheet. Choosing
 * to add a cart opens AddCartBottomSheetDialogFragment, and updateCarts reloads the list.
 */
package com.calnevio.okku.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.calnevio.okku.AddCartBottomSheetDialogFragment
import com.calnevio.okku.CartAdapter
import com.calnevio.okku.OnCartSelectedListener
import com.calnevio.okku.R
import com.calnevio.okku.ShareDialogActivity
import com.calnevio.okku.apis.ApiServiceImpl
import com.calnevio.okku.dtos.Cart
import com.calnevio.okku.dtos.MovePicksRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

class CartListBottomSheetDialogFragment : BottomSheetDialogFragment(), OnCartSelectedListener {

    lateinit var apiService: ApiServiceImpl
    /**
     * Assigned only once a cart fetch finishes, so reading it before the first response throws.
     */
    lateinit var cartAdapter: CartAdapter
    /**
     * The last fetched cart list, empty until the first response arrives.
     */
    var carts: List<Cart> = listOf()
    private var pickId: String? = null
    /**
     * Shared by every coroutine here: an exception from an API call is only logged, and the sheet
     * keeps whatever list it already shows.
     */
    private val errorHandler = CoroutineExceptionHandler { _, e -> Log.e("CartListBottomSheet", "Error during API call", e) }

    companion object {
        /**
         * The id goes into the arguments bundle under "pick_id" so that it survives re-creation
         * and can be read back in onCreate.
         */
        fun newInstance(pickId: String): CartListBottomSheetDialogFragment {
            val fragment = CartListBottomSheetDialogFragment()
            val args = Bundle()
            args.putString("pick_id", pickId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiService = ApiServiceImpl()
        // With no arguments, pickId stays null.
        arguments?.let {
            pickId = it.getString("pick_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_cart_list_bottom_sheet, container, false)

        val titleView = view.findViewById<TextView>(R.id.title_view)
        val subtitleView = view.findViewById<TextView>(R.id.subtitle_view)
        titleView.text = "상품 저장 완료"
        subtitleView.text = "저장한 옷을 카트에 분류해보세요."

        val cartRecyclerView = view.findViewById<RecyclerView>(R.id.cart_recycler_view)
        cartRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // The view is returned before this fetch completes, so the list is empty until the
        // response is handled; updateCarts repeats the same call.
        lifecycleScope.launch(errorHandler) {
            val response = apiService.fetchCarts(1, 20)
            carts = response.carts
            // This fragment is the adapter's listener, so cart taps land in onCartSelected and the
            // add entry lands in onAddCartSelected.
            cartAdapter = CartAdapter(carts, this@CartListBottomSheetDialogFragment)
            cartRecyclerView.adapter = cartAdapter
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Any dismissal, not only a cart choice, notifies the host when it is a
        // ShareDialogActivity.
        super.onDismiss(dialog)
        (activity as? ShareDialogActivity)?.onShareCompleted()
    }

    /**
     * Moves only this pick into the chosen cart without deleting it from its source; pickId!!
     * throws inside the coroutine when no id was passed, and errorHandler then logs the exception.
     */
    override fun onCartSelected(cart: Cart, isSelected: Boolean) {
        lifecycleScope.launch(errorHandler) {
            // Call API to move pick to the selected cart
            val movePicksRequest = MovePicksRequest(
                pickIds = listOf(pickId!!),
                fromCartId = "",
                toCartId = cart.id,
                deleteFrom = false
            )
            // If this call throws, the rest of the block is skipped, so the sheet stays open.
            apiService.movePicks(movePicksRequest)
            (activity as? ShareDialogActivity)?.onShareCompleted()
            dismiss()

        }
    }

    override fun onAddCartSelected() {
        // A null pickId is passed on as an empty string.
        val addCartBottomSheetFragment = AddCartBottomSheetDialogFragment.newInstance(pickId ?: "")
        // Registers this instance as the target so that the add-cart sheet can reach back to it.
        addCartBottomSheetFragment.setTargetFragment(this, 0)
         addCartBottomSheetFragment.show(parentFragmentManager, "AddCartBottomSheet")
    }

     /**
      * Fetches the carts again and shows them through a new adapter.
      */
     fun updateCarts() {
         // Because view is read with a safe call, a response that arrives after the view is gone
         // still builds an adapter but attaches it nowhere.
         lifecycleScope.launch(errorHandler) {
             val response = apiService.fetchCarts(1, 20)
             carts = response.carts
             cartAdapter = CartAdapter(carts, this@CartListBottomSheetDialogFragment)
             view?.findViewById<RecyclerView>(R.id.cart_recycler_view)?.adapter = cartAdapter
         }
     }
}
