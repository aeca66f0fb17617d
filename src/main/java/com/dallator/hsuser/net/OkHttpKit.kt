package com.dallator.hsuser.net

import android.content.Context
import com.dallator.hsuser.interfaces.Cback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Blocking HTTP calls for the tasks in net/; each returns the reply body as a JSONObject. A
 * failed connection or a body that is not JSON comes back as a failed status envelope, which
 * Api.handleResult turns into onErr.
 *
 * The JVM system property "hsuser.backend" (for example http://127.0.0.1:8080) replaces the
 * scheme, host and port of every request URL; without it the URLs stay as written.
 */
object OkHttpKit {
    /**
     * The property is read on every request, so setting or clearing it takes effect on the next
     * call.
     */
    const val BACKEND_PROPERTY = "hsuser.backend"

    /**
     * Headers sent with every request: userToken once a user is signed in, jwt for the OSS token.
     */
    val myHeaders = HashMap<String, String>()

    /**
     * One shared client keeps pooled connections across calls. Each call waits up to 15 s to
     * connect and 30 s on a read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Replaces any earlier jwt, which is then sent with every later request until replaced again.
     */
    fun setJwt(jwt: String) {
        myHeaders["jwt"] = jwt
    }

    /**
     * Parameters are percent-encoded into the query string. Null params sends the URL's own query
     * unchanged.
     */
    fun connGet(url: String, params: Map<String, String>?): JSONObject {
        val builder = target(url).newBuilder()
        params?.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        return execute(Request.Builder().url(builder.build()).get())
    }

    fun connPost(url: String, json: JSONObject): JSONObject {
        // The body is the JSON text as UTF-8, with the charset taken from the media type.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
        return execute(Request.Builder().url(target(url)).post(body))
    }

    /**
     * Sent as application/x-www-form-urlencoded. Null params posts an empty form.
     */
    fun connPostFormBody(url: String, params: Map<String, String>?): JSONObject {
        val form = FormBody.Builder()
        params?.forEach { (k, v) -> form.add(k, v) }
        return execute(Request.Builder().url(target(url)).post(form.build()))
    }

    /**
     * Uploads bytes with PUT, as object storage takes them; the reply is not read.
     */
    fun put(url: String, contentType: String, bytes: ByteArray): Boolean {
        val request = Request.Builder().url(target(url))
            .put(RequestBody.create(MediaType.parse(contentType), bytes)).build()
        return try {
            // use closes the response. Any 2xx status counts as success, and an exception also
            // gives false.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Downloads an image into the cache directory on a background thread; cback gets the file's
     * path.
     */
    fun downLoadImgs(context: Context, url: String, cback: Cback<String>) {
        // cacheDir is looked up on the caller's thread, before the worker starts.
        val dir = context.cacheDir
        Thread {
            try {
                client.newCall(Request.Builder().url(target(url)).build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        // The HTTP status goes out as the error code, for example "404".
                        cback.onErr(response.code().toString(), "图片下载失败")
                        return@use
                    }
                    // Each file is named by the current time. Files stay in cacheDir until
                    // CacheManager.cleanCache empties it.
                    val file = File(dir, "img_" + System.currentTimeMillis() + ".jpg")
                    // The whole body is read into memory before writing.
                    file.writeBytes(response.body()!!.bytes())
                    // cback runs on this worker thread, not the main thread.
                    cback.onSuccess(file.absolutePath)
                }
            } catch (e: Exception) {
                cback.onErr("-1", "图片下载失败")
            }
        }.start()
    }

    private fun target(url: String): HttpUrl {
        val parsed = HttpUrl.get(url)
        val backend = System.getProperty(BACKEND_PROPERTY)
        if (backend.isNullOrEmpty()) return parsed
        val base = HttpUrl.get(backend)
        return parsed.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()
    }

    private fun execute(builder: Request.Builder): JSONObject {
        // header() replaces a same-named header, and the map's content at call time is what gets
        // sent.
        for ((k, v) in myHeaders) builder.header(k, v)
        return try {
            // A body that is not a JSON object, a JSON array included, makes JSONObject throw,
            // which lands in the catch below.
            client.newCall(builder.build()).execute().use { JSONObject(it.body()!!.string()) }
        } catch (e: Exception) {
            // Same shape as a server error reply, so callers handle transport failures on the same
            // path.
            JSONObject().put("status", JSONObject().put("succeed", "0").put("errorCode", "-1")
                .put("errorDesc", "网络连接失败"))
        }
    }
}
