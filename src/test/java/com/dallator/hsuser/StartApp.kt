/*
 * Runs one cold start under Robolectric with native rendering, through helpers inherited from
 * AppTest. The launcher intent opens the first activity, and the MainActivity start that activity
 * asks for is launched next. After the app's settings arrive, the main screen is dumped. collect
 * gathers the visible texts depth first for show, which then renders the decor view to a PNG.
 */
package com.dallator.hsuser

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dallator.hsuser.activity.MainActivity
import com.dallator.hsuser.activity.WelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts the backend stand-in, launches the app the way the launcher
 * does, prints the text on the screen and draws it to target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test
    fun start() {
        println("[start] backend stand-in at ${backend.url()}")
        // The !! ends the run when the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val welcome = launch(WelcomeActivity::class.java, launch).get()
        val main = launch(MainActivity::class.java, nextStarted(welcome, MainActivity::class.java)).get()
        waitUntil("home page") { MyApplication.appStartConfig != null }
        Thread.sleep(500)
        waitUntil { true }
        show(main)
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collect(root, texts)
        println("[start] screen ${activity.javaClass.simpleName}:")
        texts.forEach { println("  $it") }
        // The bitmap is sized from the laid-out decor view, and a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] picture: ${file.absolutePath}")
    }

    private fun collect(view: View, out: MutableList<String>) {
        // A view hidden by itself or by an ancestor, or clipped wholly off screen, is skipped
        // together with its whole subtree.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
    }
}
