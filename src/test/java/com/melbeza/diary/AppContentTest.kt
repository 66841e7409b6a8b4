/*
 * Robolectric tests that drive the real MainActivity. sync starts a local weather stub, points the
 * app at it, grants location, plants a GPS fix, taps the button and waits for a toast. takePhoto
 * answers the camera intent by writing a 1000 × 5000 PNG to the requested Uri and waits until red
 * shows. The tests then check the toast text, the filled fields and canvas pixels after gestures.
 * The class is open so that Start inherits the rule and the helpers; JUnit also runs the inherited
 * tests in Start.
 */
package com.melbeza.diary

import android.app.Activity.RESULT_OK
import android.graphics.Bitmap
import android.graphics.Color.*
import android.location.*
import android.net.Uri
import android.provider.MediaStore.EXTRA_OUTPUT
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File

/**
 * NATIVE graphics makes Robolectric really rasterize, so captureToImage returns pixels the
 * assertions can read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class AppContentTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    fun sync() {
        // Every query resolves to this one row; 296.606 − 273.15 = 23.456, which is expected to
        // show as 23.5°C, and 3.14 as 3.1m/s.
        val weather = startWeatherStub(File.createTempFile("places", ".csv").apply { writeText("Seoul,37.57,126.98,296.606,64,3.14") })
        // The stub binds port 0, so the OS picks a free port, which is read back here.
        System.setProperty("openweather.url", "http://127.0.0.1:${weather.address.port}")
        shadowOf(rule.activity.application).grantPermissions("android.permission.ACCESS_FINE_LOCATION")
        val location = Location("gps").apply { latitude = 37.5; longitude = 127.0 }
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation("gps", location)
        // Resetting means the wait below only sees a toast from this tap; both outcomes are
        // expected to end in one.
        ShadowToast.reset()
        rule.onNodeWithText("날씨 동기화").performClick()
        // Idling the main looper inside the condition lets the coroutine's main-thread steps run
        // while waiting.
        rule.waitUntil(9000) { ShadowLooper.idleMainLooper(); ShadowToast.getLatestToast() != null }
        // stop(0) closes at once, so the next sync gets a fresh server.
        weather.stop(0)
    }

    @Test
    fun syncFailsWithoutApiKeyAndFillsTheFieldsWithIt() {
        // The stub answers 401 when appid is empty, which gives the failure toast.
        System.setProperty("openweather.key", "")
        sync()
        assertEquals("날씨 정보를 가져오는데 실패했습니다.", ShadowToast.getTextOfLatestToast())
        System.setProperty("openweather.key", "test")
        sync()
        listOf("23.5°C", "64%", "3.1m/s").forEach { rule.onNodeWithText(it).assertExists() }
    }

    private val photo get() = rule.onNodeWithTag("photo")

    private fun shown() = photo.captureToImage().asAndroidBitmap()

    private fun Bitmap.assertPixels(vararg colorXY: Int) =
        colorXY.toList().chunked(3).forEach { (color, x, y) -> assertEquals(color, getPixel(x, y)) }

    // fitted: the right edge shows just the black right columns
    private fun assertFitted() = shown().run { assertPixels(BLACK, width - 2, 0, RED, width - 8, 0) }

    // the camera's part: 1000 x 5000 px, red, 10 black columns each side, to the app's Uri
    fun takePhoto() {
        rule.onNodeWithText("사진 촬영").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Pixel i lies in column i % 1000, so columns 0–9 and 990–999 are black and the rest red.
        val pixels = IntArray(5_000_000) { if (it % 1000 in 10..989) RED else BLACK }
        rule.activity.contentResolver.openOutputStream(request.getParcelableExtra<Uri>(EXTRA_OUTPUT)!!)!!.use {
            // PNG is lossless, so the colours come back exact; the quality 0 does not matter for
            // PNG.
            Bitmap.createBitmap(pixels, 1000, 5000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, it)
        }
        // RESULT_OK makes TakePicture report saved = true, which starts the loading.
        shadowOf(rule.activity).receiveResult(request, RESULT_OK, null)
        rule.waitUntil(9000) { shown().getPixel(50, 0) == RED }
    }

    @Test
    fun photoShowsFittedAndZoomsAndPansWithinItsEdges() {
        takePhoto()
        assertFitted()
        // at most ten times, from the top-left corner: the black left columns 100 px wide
        photo.performTouchInput {
            // Dragging toward the bottom right first pushes against the top-left edge, which the
            // pan must not pass.
            swipe(center, center + Offset(3000f, 3000f))
            // A wide spread asks for more than the cap; at 10× the 10 black columns are 100 px, so
            // x 90 is black and x 105 red.
            pinch(center - Offset(5f, 0f), center - Offset(3000f, 0f), center + Offset(5f, 0f), center + Offset(3000f, 0f))
        }
        shown().assertPixels(BLACK, 90, 0, RED, 105, 0)
        photo.performTouchInput { pinch(centerLeft, center - Offset(1f, 0f), centerRight, center + Offset(1f, 0f)) }
        assertFitted()
        // dragged to the end: the last strip at the bottom edge
        photo.performTouchInput { swipeUp(bottom, -3000f) }
        shown().run { assertPixels(RED, 50, height - 1) }
    }
}

// the start (README)
class Start : AppContentTest() {
    @Test
    fun start() {
        sync()
        takePhoto()
        // Saves the whole screen to target/screen.png under the working directory.
        rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 0, File("target/screen.png").outputStream())
    }
}
