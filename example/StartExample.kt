// The README's start example: only the host's part. It starts the PTT server stand-in, registers
// the device keystore stand-in, launches MainActivity as Android does, starts the radio service
// when the app asks Android to, and saves a PNG of the screen to target/start-screen.png.
package example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.pttradio.MainActivity
import com.example.pttradio.service.PttForegroundService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.keystore.registerStandInKeyStore
import stubs.server.PttServerStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartExample {
    @Test
    fun start() {
        val server = PttServerStub(mainPort = Integer.getInteger("ptt.mainPort", 8080), localPort = Integer.getInteger("ptt.localPort", 8081))
        server.start()
        registerStandInKeyStore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService?.let {
                Robolectric.buildService(PttForegroundService::class.java, it).create().startCommand(0, 1)
            }
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PTT server stand-in at ${server.mainUrl} (local ${server.localUrl}); screen saved to target/start-screen.png")
        server.shutdown()
    }
}
