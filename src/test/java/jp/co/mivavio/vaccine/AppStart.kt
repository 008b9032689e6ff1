package jp.co.mivavio.vaccine

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test: plays the host under Robolectric. The manifest's application is
 * created, the launcher activity runs, the activity it starts is shown, its visible texts are
 * printed and a screenshot is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        // InitialActivity only routes. The shown activity is rebuilt from the intent it recorded,
        // so that intent's extras carry over.
        val next = shadowOf(launcher).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<out Activity>
        val shown = Robolectric.buildActivity(type, next).setup().visible().get()
        // Runs posted work, such as fragment transactions, before the texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        println("Shown: ${type.simpleName}")
        printTexts(shown.window.decorView)
        val root = shown.window.decorView
        // The decor's size comes from the layout done after visible() and the idle. At width or
        // height 0, createBitmap throws.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. The write fails if target/ does not
        // exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
