// Stand-in for the LitePal database library (not served by any registry): the app only initialises it.
package org.litepal

import android.content.Context

object LitePal {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
