package com.calnevio.okku.apis

// 플랫폼 정보를 위한 data class
data class PlatformData(
    val name: String,
    val image: String?,
    val url: String?
)
