// Stand-in for the Baidu location SDK (not served by any registry). The device has no position
// source here: a started client reports the position it was given with setDevicePosition, on the
// main thread; with none given it reports nothing.
package com.baidu.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class LocationClient(context: Context) {
    private val listeners = ArrayList<BDLocationListener>()
    var option: LocationClientOption? = null
        private set
    var isStarted = false
        private set

    fun setLocOption(option: LocationClientOption) {
        this.option = option
    }

    fun registerLocationListener(listener: BDLocationListener) {
        listeners.add(listener)
    }

    fun start() {
        isStarted = true
        val fix = devicePosition ?: return
        // This reports a single fix whatever scanSpan is, whereas Baidu repeats every scanSpan ms
        // when it is 1000 or more.
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onReceiveLocation(fix) } }
    }

    fun stop() {
        isStarted = false
    }

    companion object {
        private var devicePosition: BDLocation? = null

        /**
         * The position the device reports from now on; null for none.
         */
        @JvmStatic
        fun setDevicePosition(location: BDLocation?) {
            devicePosition = location
        }
    }
}
