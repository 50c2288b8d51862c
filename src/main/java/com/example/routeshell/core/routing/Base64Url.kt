package com.example.routeshell.core.routing

import java.util.Base64

object Base64Url {
    /**
     * Decodes the URL-safe alphabet, with or without padding. Malformed input throws
     * IllegalArgumentException.
     */
    fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
}
