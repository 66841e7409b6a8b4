/*
 * Asks a weather endpoint for the current conditions at a location and writes formatted
 * temperature, humidity and wind speed into three Compose states. The host comes from the system
 * property openweather.url when it is set, otherwise the public OpenWeatherMap host, and metric
 * units are requested. On success the states are written and a success toast is shown on the main
 * dispatcher. Any exception thrown while fetching or parsing shows the failure toast instead, and
 * the states keep their old values.
 */
package com.melbeza.diary

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.util.Locale

const val WEATHER_FAILURE_MESSAGE = "날씨 정보를 가져오는데 실패했습니다."

// [헬퍼 함수: 날씨 가져오기 통신 로직]
suspend fun fetchWeatherTask(
    location: Location,
    openWeatherApiKey: String,
    context: Context,
    inputTemperature: MutableState<String>,
    inputHumidity: MutableState<String>,
    inputWindSpeed: MutableState<String>
) {
    try {
        // 오픈웨더맵 API 호출
        val baseUrl = System.getProperty("openweather.url", "https://api.openweathermap.org")
        val url = URL("$baseUrl/data/2.5/weather?lat=${location.latitude}&lon=${location.longitude}&appid=$openWeatherApiKey&units=metric")

        // The network read blocks on whatever dispatcher the caller runs this in, and the whole
        // body is read before parsing.
        val responseText = String(url.readBytes(), Charsets.UTF_8)
        val json = JSONObject(responseText)

        // JSON 파싱
        val main = json.getJSONObject("main")
        val wind = json.getJSONObject("wind")

        val temp = main.getDouble("temp")
        val humidity = main.getInt("humidity")
        val windSpeed = wind.getDouble("speed")

        // Locale.US keeps a dot as the decimal separator, so 23.46 becomes 23.5°C.
        val formattedTemp = String.format(Locale.US, "%.1f°C", temp)
        val formattedHum = "${humidity}%"
        val formattedWind = String.format(Locale.US, "%.1fm/s", windSpeed)

        // 메인 스레드(UI 스레드)로 전환하여 상태(변수) 업데이트
        withContext(Dispatchers.Main) {
            inputTemperature.value = formattedTemp
            inputHumidity.value = formattedHum
            inputWindSpeed.value = formattedWind
            Toast.makeText(context, "날씨 동기화 완료!", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, WEATHER_FAILURE_MESSAGE, Toast.LENGTH_SHORT).show()
        }
    }
}
