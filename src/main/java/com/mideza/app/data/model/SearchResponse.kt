package com.mideza.app.data.model

/** 搜索接口响应 */
data class SearchResponse(
    val query: String,
    val results: List<Song>
)
