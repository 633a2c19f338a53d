/*
 * Holds a portal account's name, optional addresses, admin flag and approval state.
 */
package com.example.media

data class PortalUser(
    val username: String,
    val email: String?,
    val mailAddress: String?,
    val isAdmin: Boolean,
    val accountApproved: Boolean
)
