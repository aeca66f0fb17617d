// Stand-in for the Baidu location SDK (not served by any registry): receives position fixes.
package com.baidu.location

interface BDLocationListener {
    fun onReceiveLocation(location: BDLocation)
}
