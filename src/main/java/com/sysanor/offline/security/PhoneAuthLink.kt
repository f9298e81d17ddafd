/*
 * Holds the three values PhoneAuthLinkParser extracts from an approval link.
 */
package com.sysanor.offline.security

data class PhoneAuthLink(
    val ceremonyId: String,
    val approvalToken: String,
    val apiBaseUrl: String
)
