package com.melbeza.diary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.Build
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// [헬퍼 함수: 고해상도 이미지 쪼개기 로직]
suspend fun loadImageChunks(
    imagePath: String,
    screenWidthPx: Float,
    imageWidth: MutableIntState,
    imageHeight: MutableIntState,
    imageChunks: MutableState<List<Bitmap>>,
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    try {
        // Android 12(API 31) 미만에서는 아무것도 하지 않음
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BitmapRegionDecoder로 영역 단위 디코딩
            val decoder = BitmapRegionDecoder.newInstance(imagePath, false)
            // These are set before any decoding, so they stay updated even if a later step throws.
            imageWidth.intValue = decoder.width
            imageHeight.intValue = decoder.height

            // 거대한 이미지를 조각으로 나눌 때의 최대 높이
            val chunkHeightLimit = 2048
            val chunks = mutableListOf<Bitmap>()
            var currentY = 0

            // Strips run top to bottom, e.g. a height of 5000 gives 2048, 2048 and 904.
            while (currentY < imageHeight.intValue) {
                // 남은 영역이 2048보다 작다면 남은 만큼만 쪼개기
                val h = minOf(chunkHeightLimit, imageHeight.intValue - currentY)
                val rect = Rect(0, currentY, imageWidth.intValue, currentY + h)

                val options = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }

                // 쪼갠 부분만 메모리에 올림
                val chunk = decoder.decodeRegion(rect, options)
                // A strip that fails to decode is dropped, so the list can cover less than the
                // full height.
                if (chunk != null) {
                    chunks.add(chunk)
                }
                currentY += h
            }

            // 디코더 해제
            decoder.recycle()

            // 상태 변수에 쪼개진 조각들과 기본값 업데이트 (UI 자동 갱신)
            imageChunks.value = chunks
            // Fits the image width to the screen, e.g. 1080 / 4320 = 0.25.
            scale.floatValue = screenWidthPx / imageWidth.intValue

            // [중요] offsetX와 offsetY를 초기화할 때 반드시 뒤에 .floatValue를 붙여야 합니다.
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        }
    } catch (e: Exception) {
        // Failures are only printed, so the chunks, scale and offsets keep their previous values.
        e.printStackTrace()
    }
}
