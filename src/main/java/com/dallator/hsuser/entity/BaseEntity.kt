/*
 * Base class that gives subclasses a nullable status block and a toString that renders the object
 * as Gson JSON.
 */
package com.dallator.hsuser.entity

import com.google.gson.Gson

open class BaseEntity {
    var status: StatusInfo? = null


    override fun toString(): String {
        return Gson().toJson(this)
    }

    class StatusInfo {
        /**
         * Success flag held as text, not a boolean.
         */
        var succeed: String? = null
        var errorCode: String? = null
        var errorDesc: String? = null
    }
}
