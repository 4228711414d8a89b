/*
 * Callbacks for choosing or unchoosing a cart and for the add-cart entry.
 */
package com.calnevio.okku

import com.calnevio.okku.dtos.Cart

interface OnCartSelectedListener {
    fun onCartSelected(cart: Cart, isSelected: Boolean)

    fun onAddCartSelected()
}
