/*
 * Checks the network layer apart from any screen: how Api.handleResult turns a decoded reply
 * envelope into a success or error callback, and how real requests behave before sign-in, after it
 * and with the backend gone. Outcome records every callback as a string, so each list assertion
 * checks both the text and that only one callback fired.
 */
package com.dallator.hsuser

import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.entity.LoginEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.net.Api
import com.dallator.hsuser.net.OkHttpKit
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetTest : AppTest() {

    /** Each reply ends in exactly one callback: the result, or the error as a code and a text. */
    private class Outcome<T> : Cback<T> {
        val calls = ArrayList<String>()
        override fun onSuccess(data: T) { calls.add("ok") }
        override fun onErr(errCode: String, errorDesc: String) { calls.add("$errCode $errorDesc") }
    }

    /**
     * Decodes json with Gson into a BaseEntity and passes it straight to handleResult, with no
     * request, so the envelope rules are tested alone.
     */
    private fun handle(json: String): List<String> {
        val outcome = Outcome<BaseEntity>()
        Api.handleResult(Gson().fromJson(json, BaseEntity::class.java), outcome)
        return outcome.calls
    }

    @Test
    fun handleResultMapsTheEnvelope() {
        assertEquals(listOf("ok"), handle("""{"status":{"succeed":"1"}}"""))
        assertEquals(listOf("1003 交易密码错误"), handle("""{"status":{"succeed":"0","errorCode":"1003","errorDesc":"交易密码错误"}}"""))
        // Per these expectations a missing errorCode becomes -100, a missing errorDesc leaves an
        // empty text after the space, and a reply with no status gives 404.
        assertEquals(listOf("-100 失败"), handle("""{"status":{"succeed":"0","errorDesc":"失败"}}"""))
        assertEquals(listOf("7002 "), handle("""{"status":{"succeed":"0","errorCode":"7002"}}"""))
        assertEquals(listOf("404 服务器偷懒啦"), handle("""{"data":null}"""))
    }

    @Test
    fun requestsCarryTheTokenOnceSignedInAndAFailedConnectionIsAnError() {
        val before = Outcome<LoginEntity>()
        Api.getUerInfo(before)
        waitUntil { before.calls.isNotEmpty() }
        assertEquals("401", before.calls[0].substringBefore(' '))

        signIn("13800000001")
        assertEquals("13800000001", MyApplication.userInfo!!.mobilePhone)
        assertEquals(true, OkHttpKit.myHeaders.containsKey("userToken"))

        // With the backend stopped the connection itself fails, which is expected as code -1
        // rather than an HTTP status.
        backend.stop()
        val offline = Outcome<LoginEntity>()
        Api.getUerInfo(offline)
        waitUntil { offline.calls.isNotEmpty() }
        assertEquals(listOf("-1 网络连接失败"), offline.calls)
    }
}
