/*
 * Body of ApiService.addCart, holding the new cart's name.
 */
package com.calnevio.okku.apis

data class AddCartRequest(val name: String)
