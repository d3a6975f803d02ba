package com.mideza.app.data.model

/**
 * Body of POST auth/login, sent as {"username": ..., "password": ...}.
 */
data class LoginRequest(
    val username: String,
    val password: String,
)
