/*
 * Builds the main screen: three editable weather fields, a sync button, a camera button and a
 * canvas that shows the taken photo. All screen state is remembered here, and the holders
 * themselves are passed to fetchWeatherTask, loadImageChunks and TransformGestureHandler to fill
 * or change. Each write to a holder makes Compose redraw the fields or the canvas. The sync flow
 * asks for fine location, finds a cached fix on an IO coroutine, and then either fetches weather
 * or shows a failure toast on the main thread.
 */
package com.melbeza.diary

import android.Manifest
import android.graphics.Bitmap
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.*
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.core.content.FileProvider
import kotlinx.coroutines.*
import java.io.File

// [메인 화면: 날씨 입력, 동기화, 사진 보기]
@Composable
fun AppContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Destructuring a remembered list gives three separate MutableState objects, so typed text
    // survives recomposition.
    val (inputTemperature, inputHumidity, inputWindSpeed) = remember { List(3) { mutableStateOf("") } }
    val (imageWidth, imageHeight) = remember { List(2) { mutableIntStateOf(0) } }
    val imageChunks = remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    val scale = remember { mutableFloatStateOf(1f) }
    val (offsetX, offsetY) = remember { List(2) { mutableFloatStateOf(0f) } }
    // The canvas's measured pixel size, set by onSizeChanged; it stays zero until the first
    // layout.
    val area = remember { mutableStateOf(IntSize.Zero) }

    // The callback ignores whether permission was granted; a throwing lookup is caught below and
    // ends in the failure toast.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        scope.launch(Dispatchers.IO) {
            val manager = context.getSystemService(LocationManager::class.java)!!
            // Takes the first enabled provider that has a cached fix; the result is null when none
            // has one or any call throws.
            val location = runCatching { manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) } }.getOrNull()
            if (location != null) {
                fetchWeatherTask(location, System.getProperty("openweather.key", ""), context, inputTemperature, inputHumidity, inputWindSpeed)
            } else withContext(Dispatchers.Main) {
                Toast.makeText(context, WEATHER_FAILURE_MESSAGE, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Every shot is written through the FileProvider Uri into this one file, so each new photo
    // replaces the last.
    val photo = File(context.filesDir, "photo.jpg")
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) scope.launch(Dispatchers.IO) {
            // Passes the canvas width as a float along with the holders the loader fills; the
            // width is still 0 if the canvas has not been laid out.
            loadImageChunks(photo.path, area.value.width.toFloat(), imageWidth, imageHeight, imageChunks, scale, offsetX, offsetY)
        }
    }

    Column {
        listOf(inputTemperature to "기온", inputHumidity to "습도", inputWindSpeed to "풍속").forEach { (input, label) ->
            OutlinedTextField(input.value, { input.value = it }, label = { Text(label) })
        }
        Button({ permission.launch(Manifest.permission.ACCESS_FINE_LOCATION) }) { Text("날씨 동기화") }
        Button({ camera.launch(FileProvider.getUriForFile(context, "com.melbeza.diary.fileprovider", photo)) }) { Text("사진 촬영") }
        // 조각들을 이어 그리고 왼쪽 위 기준으로 확대·이동
        val (width, height) = area.value
        // weight(1f) gives the canvas the rest of the column, and clipToBounds keeps the zoomed
        // picture off the buttons.
        Canvas(
            Modifier.fillMaxWidth().weight(1f).clipToBounds().testTag("photo").onSizeChanged { area.value = it }
                .pointerInput(area.value, TransformGestureHandler(width.toFloat(), height.toFloat(), imageWidth, scale, imageHeight, offsetX, offsetY))
        ) {
            translate(offsetX.floatValue, offsetY.floatValue) {
                // Scaling about Offset.Zero zooms from the top-left corner, and translate sits
                // outside it, so the offsets are in unscaled screen pixels.
                scale(scale.floatValue, Offset.Zero) {
                    // top adds up the heights drawn so far, so the chunks stack without gaps;
                    // chunks 2048 and 952 px tall start at 0 and 2048.
                    var top = 0f
                    imageChunks.value.forEach { drawImage(it.asImageBitmap(), Offset(0f, top)); top += it.height }
                }
            }
        }
    }
}
