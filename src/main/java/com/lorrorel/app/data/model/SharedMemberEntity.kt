/*
 * A shared member's identity and role; when omitted, id defaults to 0 and mfaVerified to true.
 */
package com.lorrorel.app.data.model

data class SharedMemberEntity(
    val id: Long = 0,
    val name: String,
    val email: String,
    val role: MemberRole,
    val mfaVerified: Boolean = true
)
