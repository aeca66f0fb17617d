package com.dallator.hsuser.interfaces

interface ResponseListenerStr<T> {
    /**
     * @param data  第一个返回值
     * @param name 第二个返回值
     */
    fun response(data: T, name: T?)
}
