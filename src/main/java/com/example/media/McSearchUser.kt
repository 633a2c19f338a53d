/*
 * Plain data holder for one user row returned by a search.
 */
package com.example.media

data class McSearchUser(
    val id: Int,
    val username: String,
    val email: String,
    val isAdmin: Boolean,
    val online: Boolean
)
