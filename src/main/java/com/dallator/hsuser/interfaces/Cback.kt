/*
 * Callback that reports either a typed result on success or an error code with a description.
 */
package com.dallator.hsuser.interfaces

interface Cback<T> {
    fun onSuccess(data: T)
    fun onErr(errCode: String, errorDesc: String)
}
