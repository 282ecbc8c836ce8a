// Stand-in for the Android system's start of the app (test side; run by ./start, not by `mvn test`):
// under Robolectric it launches MainActivity through its launcher intent, or binds a wallpaper or
// game service in WallpaperHost, delivers the given touches and saves what is drawn under
// target/start/. It plays the host's part and no more.
//
// System properties: start.service (simple or full class name; none starts the app),
// start.size (WxH, default 1080x1920), start.touch ("x,y" taps and "x,y>x,y>..." drags, ';' apart),
// start.seconds (default 3; gestures come 0.6 s apart, then frames run until that much time).
package com.ralmelin.wallplayz.host

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import com.ralmelin.wallplayz.engine.GLWallpaperService
import com.ralmelin.wallplayz.gl.GlRecord
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The engine package is instrumented so the GL engines time their frames on the host's stepped clock.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["com.ralmelin.wallplayz.engine"])
class Start {
    private val out = File("target/start")
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val service = System.getProperty("start.service").orEmpty()
        if (service.isBlank()) app() else wallpaper(service)
    }

    private fun app() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Screen(Robolectric.buildActivity(cls, launch).setup().get())
        screen.idle()
        println("${cls.simpleName} shows:")
        screen.texts().forEach { println("  $it") }
        println("Saved ${screen.save(File(out, "${cls.simpleName}.png")).path}")
    }

    private fun wallpaper(name: String) {
        // The wallpaper services the manifest declares, as the system finds them.
        val services = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES)
            .services.orEmpty().map { it.name }
        val found = services.firstOrNull { it == name || it.endsWith(".$name") }
            ?: error("No service $name; the manifest has ${services.map { it.substringAfterLast('.') }}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(found) as Class<out WallpaperService>
        val (w, h) = System.getProperty("start.size", "1080x1920").split("x").map { it.trim().toInt() }
        val seconds = System.getProperty("start.seconds", "3").toDouble()
        val gestures = System.getProperty("start.touch", "").split(";").filter { it.isNotBlank() }.map { g ->
            g.split(">").map { p -> p.split(",").map { it.trim().toFloat() }.let { it[0] to it[1] } }
        }
        val prefix = cls.simpleName
        out.mkdirs()
        out.listFiles { f -> f.name.startsWith("$prefix-") }?.forEach { it.delete() }
        val saved = ArrayList<File>()
        fun save(frame: Bitmap, n: Int) = File(out, "$prefix-%04d.png".format(n)).also { f ->
            f.outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            saved += f
        }

        WallpaperHost(cls, w, h).use { host ->
            val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
            var lastSaved = 0
            // Every 10th frame drawn is saved as the clock steps.
            host.onStep = {
                if (host.frames / 10 > lastSaved / 10) { lastSaved = host.frames; save(host.frame, host.frames) }
            }
            // Each gesture comes 0.6 s after the one before (a game's AI answers in about 0.5 s).
            for (g in gestures) {
                host.run(0.6)
                if (g.size == 1) host.tap(g[0].first, g[0].second) else host.drag(*g.toTypedArray())
            }
            while (SystemClock.uptimeMillis() < end) host.step()
            if (host.frames != lastSaved) save(host.frame, host.frames)
            println("$prefix at ${w}x$h: ${host.frames} frames in ${"%.2f".format(seconds)} s, ${gestures.size} gestures")
            // GL wallpapers draw nothing here: what reached the renderer stand-in is printed instead.
            if (GLWallpaperService::class.java.isAssignableFrom(cls)) print(GlRecord.summary())
        }
        saved.forEach { println("Saved ${it.path}") }
    }
}
