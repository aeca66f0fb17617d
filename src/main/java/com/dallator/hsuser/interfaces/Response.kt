package com.dallator.hsuser.interfaces

/**
 * Single-result callback carrying a string.
 */
interface Response {
    /**
     * result is non-null by its Kotlin type, so a result with no content must be an empty string.
     */
    fun response(result: String)
}
