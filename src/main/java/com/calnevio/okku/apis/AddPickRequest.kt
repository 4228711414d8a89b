/*
 * Body of ApiService.addPick, holding the product link to save.
 */
package com.calnevio.okku.apis

data class AddPickRequest(val url: String)
