package zw.co.localhost.tuckmein.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import zw.co.localhost.tuckmein.stubs.BackendStandIn

/**
 * The start command (README), not a test: Robolectric is this app's host, and this does the host's
 * part. It starts the backend stand-in, creates the launcher activity that the manifest names (or
 * -Dactivity=.pkg.SomeActivity with -Dextras=key=value,...; whole numbers go in as Long), lets the
 * main looper run, and saves what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        BackendStandIn.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val name = System.getProperty("activity").orEmpty()
        val intent = if (name.isBlank()) context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        else Intent().setClassName(context, if (name.startsWith(".")) context.packageName + name else name)
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            value.toLongOrNull()?.let { n -> intent.putExtra(key, n) } ?: intent.putExtra(key, value)
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        repeat(40) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(25) // lets the stand-in's answers arrive
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${type.name}; the screen is in ${out.absolutePath}")
    }
}
