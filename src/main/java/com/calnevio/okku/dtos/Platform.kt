/*
 * A shop's name, with an image that may be null.
 */
package com.calnevio.okku.dtos

data class Platform(val name: String, val image: String?)
