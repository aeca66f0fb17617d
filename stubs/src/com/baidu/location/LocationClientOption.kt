// Stand-in for the Baidu location SDK (not served by any registry): the options a client is given.
package com.baidu.location

class LocationClientOption {
    enum class LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    var locationMode = LocationMode.Hight_Accuracy
    var isOpenGps = false
    var coorType = "gcj02"
    var isLocationNotify = false
    var scanSpan = 0
        private set
    var isNeedAddress = false
        private set

    fun setScanSpan(span: Int) {
        scanSpan = span
    }

    fun setIsNeedAddress(need: Boolean) {
        isNeedAddress = need
    }

    /**
     * These options are ignored here, whereas Baidu acts on them.
     */
    fun setIsNeedLocationDescribe(need: Boolean) {}
    fun setNeedDeviceDirect(need: Boolean) {}
    fun setIgnoreKillProcess(ignore: Boolean) {}
    fun setIsNeedLocationPoiList(need: Boolean) {}
    fun SetIgnoreCacheException(ignore: Boolean) {}
    fun setIsNeedAltitude(need: Boolean) {}
}
