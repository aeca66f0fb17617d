/*
 * Opens the back-facing camera in onResume, starts the preview once the SurfaceView's surface
 * exists, and decodes each preview frame with ZXing's MultiFormatReader. A decoded text is parsed
 * as a URI; a non-empty shopId query parameter stops the frame callback and opens
 * ShopDetailActivity with it, otherwise a message is shown. onPause releases the camera so the
 * next resume can open it again.
 */
package com.dallator.hsuser.zxing.activity

import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.activity.ShopDetailActivity
import com.dallator.hsuser.base.BaseActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Scans a shop's code with the back camera: every preview frame is decoded until a code holding a
 * shopId is found, which opens that shop.
 */
@Suppress("DEPRECATION")
class CaptureActivity : BaseActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private val reader = MultiFormatReader()
    /**
     * Text of the last decoded code without a shopId, so holding one such code up shows the
     * message only once.
     */
    private var lastUnknown: String? = null

    override fun initViews() {
        setContentView(R.layout.activity_capture)
        findViewById<TextView>(R.id.title_tv).text = "扫一扫"
        findViewById<SurfaceView>(R.id.capture_preview).holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        try {
            camera = Camera.open()
            camera?.setPreviewCallback(this)
        } catch (e: RuntimeException) {
            showMessage("无法打开相机")
        }
    }

    override fun onPause() {
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
        camera?.release()
        camera = null
        super.onPause()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
        camera?.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        val text = try {
            // The whole frame is the scan area, read as a luminance plane of previewSize.
            val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: Exception) {
            // Frames with no readable code are skipped silently and the next frame is tried.
            return
        } finally {
            // Reset after every attempt so state from one frame does not carry to the next.
            reader.reset()
        }
        val shopId = try {
            Uri.parse(text).getQueryParameter("shopId")
        } catch (e: Exception) {
            null
        }
        if (shopId.isNullOrEmpty()) {
            if (text != lastUnknown) showMessage("不是商家二维码")
            lastUnknown = text
            return
        }
        // Stopping the callback first keeps later frames from opening the shop twice before finish
        // takes effect.
        camera.setPreviewCallback(null)
        startActivity(Intent(context, ShopDetailActivity::class.java).putExtra("shopId", shopId))
        finish()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.rLeft -> finish()
        }
    }
}
