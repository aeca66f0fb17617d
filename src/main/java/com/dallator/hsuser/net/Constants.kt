package com.dallator.hsuser.net

/**
 * const values are inlined at their use sites, so changing one needs every user recompiled.
 */
object Constants {
    /**
     * WeChat open platform app id, registered with WXAPIFactory and sent in the OAuth calls.
     */
    const val WEIXINAPI = "wx0000000000000000"
}
