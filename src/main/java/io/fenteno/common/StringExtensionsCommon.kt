/*
 * Hashes a string's UTF-8 bytes with SHA-1 into 40 lowercase hex digits.
 */
package io.fenteno.common

import java.security.MessageDigest

object StringExtensionsCommon {
    fun sha1(input: String): String =
        MessageDigest.getInstance("SHA-1").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
