package com.demo.a1direct

/** Logged-in user. */
data class UserProfile(
    val token: String,
    val uid: String,
    val phone: String,
    val name: String,
    val label: String,
    val role: String,
    val bu: String,
    val storeName: String,
    val isAdmin: Boolean = false,
)
