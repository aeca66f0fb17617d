// Stand-in for the Testin analytics SDK's settings (not served by any registry): holds the switches.
package cn.testin.analysis.data

class TestinDataConfig {
    private val settings = HashMap<String, Any>()

    fun openShake(open: Boolean) = apply { settings["shake"] = open }
    fun collectCrash(collect: Boolean) = apply { settings["crash"] = collect }
    fun collectANR(collect: Boolean) = apply { settings["anr"] = collect }
    fun setScreenshot(screenshot: Boolean) = apply { settings["screenshot"] = screenshot }
    fun collectLogCat(collect: Boolean) = apply { settings["logcat"] = collect }
    fun setShakeSpeed(speed: Int) = apply { settings["shakeSpeed"] = speed }
    fun collectUserSteps(collect: Boolean) = apply { settings["steps"] = collect }
}
