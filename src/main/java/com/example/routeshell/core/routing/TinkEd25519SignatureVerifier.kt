package com.example.routeshell.core.routing

import com.google.crypto.tink.subtle.Ed25519Verify

import java.security.GeneralSecurityException

class TinkEd25519SignatureVerifier : SignatureVerifier {
    override fun verify(
        publicKeyBase64Url: String,
        message: ByteArray,
        signatureBase64Url: String,
    ): Boolean {
        return try {
            // Key and signature are both passed as Base64URL strings; malformed input counts as a failed check.
            val publicKey = Base64Url.decode(publicKeyBase64Url)
            val signature = Base64Url.decode(signatureBase64Url)
            // Ed25519Verify throws GeneralSecurityException when the signature does not match, so
            // reaching true means it verified.
            Ed25519Verify(publicKey).verify(signature, message)
            true
        } catch (_: IllegalArgumentException) {
            false
        } catch (_: GeneralSecurityException) {
            false
        }
    }
}
