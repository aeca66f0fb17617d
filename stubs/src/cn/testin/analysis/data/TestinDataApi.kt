// Stand-in for the Testin analytics SDK (not served by any registry): takes its set-up and collects nothing.
package cn.testin.analysis.data

import android.content.Context

object TestinDataApi {
    @JvmStatic
    fun init(context: Context, appKey: String, config: TestinDataConfig) {
    }
}
