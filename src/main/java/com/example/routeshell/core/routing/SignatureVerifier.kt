/*
 * Checks a message signature using base64url-encoded key and signature strings.
 */
package com.example.routeshell.core.routing

interface SignatureVerifier {
    fun verify(publicKeyBase64Url: String, message: ByteArray, signatureBase64Url: String): Boolean
}
