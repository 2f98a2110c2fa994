package com.briteto.babylog

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import com.briteto.babylog.stubs.StubServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric, the app's host here, creates BabyLogApplication from the
 * manifest and brings MainActivity to the resumed state, with the stubs/ backend running and the
 * app's cloud setting pointing at it. The screen it shows goes to a PNG, and its text is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The app's own threads (Room, the cloud calls) run while the main looper's clock goes on.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File(System.getProperty("babylog.start.png", "target/start.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is written to $file. Its text:")
        composeRoot(screen)?.semanticsOwner?.unmergedRootSemanticsNode?.all().orEmpty()
            .flatMap { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty() }
            .forEach { println(it.text) }
    }
}

fun main() {
    val server = StubServer()
    System.setProperty("babylog.cloud.url", server.baseUrl)
    System.setProperty("babylog.cloud.key", "local-anon-key")
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    server.close()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
