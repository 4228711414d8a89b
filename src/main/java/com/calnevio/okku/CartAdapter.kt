/*
 * Shows the list of carts followed by one extra "add cart" tile at the end. The position alone
 * decides the view type: positions below carts.size are carts and the last position is the add
 * tile. Each holder passes clicks to the listener, either choosing an existing cart with false or
 * asking for a new one. Cart rows load their first image with Picasso and fall back to a
 * transparent image.
 */
package com.calnevio.okku

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calnevio.okku.dtos.Cart
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class CartAdapter(private val carts: List<Cart>, private val listener: OnCartSelectedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val VIEW_TYPE_CART = 1
    private val VIEW_TYPE_ADD_CART = 2

    /**
     * With 3 carts the count is 4, where positions 0–2 are carts and position 3 is the add tile.
     * An empty list still shows the add tile.
     */
    override fun getItemCount(): Int = carts.size + 1 // "카트 추가" 항목을 포함

    override fun getItemViewType(position: Int): Int {
        return if (position < carts.size) VIEW_TYPE_CART else VIEW_TYPE_ADD_CART
    }

    /**
     * Any view type other than VIEW_TYPE_CART gets the add tile layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_CART) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cart, parent, false)
            CartViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_add_cart, parent, false)
            AddCartViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Add tile holders need no binding here, because their text, icon and click listener are
        // set once in their init block.
        if (holder.itemViewType == VIEW_TYPE_CART) {
            // getOrNull returns null instead of throwing, so an out-of-range position is only
            // logged and the holder keeps whatever it last showed.
            val cart = carts.getOrNull(position)
            if (cart != null) {
                Log.d("CartAdapter", "onBindViewHolder: Cart at position $position is $cart")
                (holder as CartViewHolder).bind(cart)
            } else {
                Log.e("CartAdapter", "onBindViewHolder: Cart at position $position is null")
            }
        }
    }

    inner class CartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cartName: TextView = itemView.findViewById(R.id.cart_name)
        val cartImage1: ImageView = itemView.findViewById(R.id.cart_image_1)

        fun bind(cart: Cart) {
            cartName.text = cart.name
            loadImage(cart.cartImages.getOrNull(0), cartImage1)

            // The listener is set again on every bind, so a recycled view reports the cart it
            // shows now.
            itemView.setOnClickListener {
                listener.onCartSelected(cart, false) // 기존 카트를 선택할 경우 false
            }
        }

        private fun loadImage(url: String?, imageView: ImageView) {
            // A null or empty url clears the image so a recycled view does not keep another cart's
            // picture.
            if (url.isNullOrEmpty()) {
                imageView.setImageResource(android.R.color.transparent)
            } else {
                Picasso.get()
                    .load(url)
                    .into(imageView, object : Callback {
                        override fun onSuccess() {}

                        // A failed load also clears the image.
                        override fun onError(e: Exception?) {
                            imageView.setImageResource(android.R.color.transparent)
                        }
                    })
            }
        }
    }

    inner class AddCartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The add tile layout reuses the cart item's view ids.
         */
        val addCartImage: ImageView = itemView.findViewById(R.id.cart_image_1)
        val addCartText: TextView = itemView.findViewById(R.id.cart_name)

        init {
            addCartText.text = "카트 추가"
            addCartImage.setImageResource(android.R.drawable.ic_input_add)
            addCartImage.setColorFilter(Color.GRAY)

            itemView.setOnClickListener {
                listener.onAddCartSelected()
            }
        }
    }
}
