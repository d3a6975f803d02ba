package com.mideza.app.data.model

/**
 * 听歌场景
 */
data class Context(
    val id: Int = 0,
    val name: String = "一般",
    val mode: String? = null,
    val state: String? = null,
)
