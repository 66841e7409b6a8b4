package com.melbeza.diary

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// [커스텀 핸들러: 핀치 줌, 패닝(스크롤), 가장자리 당김 방지 로직]
// 사용자가 이미지를 끝까지 당겼을 때, 상하좌우로 빈 공간이 생기지 않도록 offset을 강제 제한합니다.
// 줌과 이동(Pan)만 반영하며, 회전은 무시합니다.
class TransformGestureHandler(
    private val screenWidthPx: Float,
    private val viewableHeightPx: Float,
    private val imageWidth: MutableIntState,
    private val scale: MutableFloatState,
    private val imageHeight: MutableIntState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->

            // 줌(확대/축소)을 처리하는 연산입니다.
            // 화면 너비에 맞춘 배율 ~ 10배로 제한합니다.
            val minScale = screenWidthPx / imageWidth.intValue
            // maxOf keeps the upper bound from going below minScale, because coerceIn throws when
            // min exceeds max, e.g. 1080 / 100 = 10.8.
            scale.floatValue = (scale.floatValue * zoom).coerceIn(minScale, maxOf(minScale, 10f))

            // 핵심 로직: 이미지 밖으로 빈 여백이 생기는 것을 방지합니다
            // 현재의 확대 비율이 적용된 실제 가로/세로 픽셀 길이를 구합니다.
            val renderedWidth = imageWidth.intValue * scale.floatValue
            val renderedHeight = imageHeight.intValue * scale.floatValue

            // 가로 길이가 화면보다 작거나 같으면 오프셋을 0으로 고정하고,
            // 크면 오른쪽 끝까지 이동할 수 있는 최소 오프셋을 계산합니다.
            val minX = if (renderedWidth > screenWidthPx) -(renderedWidth - screenWidthPx) else 0f
            val maxX = 0f

            // 세로 길이 역시 동일하게 적용하여 이미지 밖의 빈 화면이 보이지 않게 합니다.
            val minY = if (renderedHeight > viewableHeightPx) -(renderedHeight - viewableHeightPx) else 0f
            val maxY = 0f

            // pan(스크롤, 드래그) 이동을 계산합니다.
            // 이동 중에도 앞서 구한 최대/최소 오프셋의 경계를 벗어나지 않도록 coerceIn으로 감쌉니다.
            offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(minX, maxX)
            offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(minY, maxY)
        }
    }
}
