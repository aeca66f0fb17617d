/*
 * Listener whose single method hands a UseIntegralEntity response to the implementer.
 */
package com.dallator.hsuser.interfaces

import com.dallator.hsuser.entity.UseIntegralEntity

interface ResponseDoubleListener<T> {
    /**
     * @param data  第一个返回值
     */
    fun response(data: UseIntegralEntity)
}
