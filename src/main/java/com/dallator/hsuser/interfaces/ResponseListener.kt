package com.dallator.hsuser.interfaces

/**
 * Single-result callback; response receives one value of type T.
 */
interface ResponseListener<T> {
    /**
     * @param data  第一个返回值
     */
    fun response(data: T)
}
