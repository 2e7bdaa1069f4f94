package com.github.Fennotia.circularslider

import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.Fennotia.circularslider.clock_arms.models.ClockLineType
import com.github.Fennotia.circularslider.ui.DeepBlue
import com.github.Fennotia.circularslider.ui.DullPurple
import com.github.Fennotia.circularslider.ui.SkyBlue
import com.github.Fennotia.circularslider.ui.TextWhite
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A Circular Progress control, that represents a numeric value with an arc around a central point.
 * @param maxNum The maximum value of the progress. Default - 50
 * @param radiusCircle The radius of the circle. Default - 150.dp
 * @param percentageFontSize font size of the percentage value. Default - 28.sp
 * @param progressWidth Represents the width of the progress in pixels. Default - 28.0f
 * @param animDuration Represents the animation duration of the circular progress.
 * @param animDelay Represents the animation delay time of the circular progress.
 * @param strokeCap Cap type for the progress line; not used when drawing. Default - StrokeCap.Round.
 * @param thumbRadius Represents the radius of the thumb in pixels. Default - 40.0f
 * @param tickColor Represents the colour of the major ticks. Default - SkyBlue
 * @param tickhighlightedColor Represents the colour of the minor ticks. Default - TextWhite
 * @param dialColor Represents the colour of the Dial. Default - DullPurple
 * @param progressColor Represents the progress color. Default - Brush.linearGradient(listOf(SkyBlue, Color.White))
 * @param startThumbCircleColor Represents the color for the circle of start thumb. Default - listOf(SkyBlue, SkyBlue)
 * @param percentageColor Indicates percentage value colour. Default - DeepBlue
 * @param thumbColor Represents the color for the thumb. Default - listOf(Color.White, Color.White)
 * @param trackColor Indicates track colour. Default - Black
 * @param trackOpacity Indicates track opacity. Default - 0.10f
 * @param trackWidth Represents the width of the track in pixels. Default - 20f
 * @param isDisabled Indicates that the input is disabled and can't be interacted with.
 * @param staticProgress Default - 0.0f. When `isDisabled` is true, `staticProgress` defines the
 * fixed value of the circular progress bar.
 * @param currentProgressToBeReturned Callback that receives the current progress percentage
 * whenever it lies between 0 and 100.
 * @param currentUpdatedValue Text shown in place of the percentage. Default - empty string;
 * empty or null shows the rounded percentage.
 * @param onTouchEnabled Adding Touch control over seek bar
 * @param onDragEnabled Adding Drag control over seek bar
 */
@Composable
fun CircularProgressBar(
    maxNum: Int = 50,
    radiusCircle: Dp = 150.dp,
    percentageFontSize: TextUnit = 28.sp,
    percentageColor: Color = DeepBlue,
    progressWidth: Float = 28f,
    animDuration: Int = 1_000,
    animDelay: Int = 0,
    strokeCap: StrokeCap = StrokeCap.Round,
    thumbRadius: Float = 40f,
    tickColor: Color = SkyBlue,
    tickhighlightedColor: Color = TextWhite,
    dialColor: Color = DullPurple,
    progressColor: Brush? = Brush.linearGradient(listOf(SkyBlue, Color.White)),
    startThumbCircleColor: List<Color>? = listOf(SkyBlue, SkyBlue),
    thumbColor: List<Color>? = listOf(Color.White, Color.White),
    trackColor: Color = Color.Black,
    trackOpacity: Float = 0.1f,
    trackWidth: Float = 20f,
    isDisabled: Boolean = false,
    staticProgress: Float = 0.0f,
    currentProgressToBeReturned: (Float) -> Unit,
    currentUpdatedValue: String? = "",
    onTouchEnabled: Boolean = true,
    onDragEnabled: Boolean = true,
) {
    val radiusShape = remember { mutableStateOf(0f) }
    val centerOffsetShape = remember { mutableStateOf(Offset.Zero) }
    val centerOffsetWhiteCircle = remember { mutableStateOf(Offset.Zero) }
    val rotation = remember { mutableStateOf(0.0) }
    val angle by animateFloatAsState(
        targetValue = rotation.value.toFloat(),
        animationSpec = tween(
            durationMillis = animDuration,
            delayMillis = animDelay
        )
    )

    val maxValue = remember { mutableStateOf(0f) }
    // This re-runs each time the animated angle changes, so the shown value follows the sweep
    // animation rather than jumping to the target.
    LaunchedEffect(angle) {
        // Rotations below 1.5 degrees count as zero. Otherwise the 3 degree offset below would
        // show a small non-zero value at rest.
        maxValue.value = if (rotation.value < 1.5) {
            0f
        } else {
            (angle + 3f) * maxNum / 360
        }
    }
    val percentage = remember { mutableStateOf(0f) }
    if (isDisabled) {
        // When the input is disabled, the static progress value is displayed,
        // and the user can't interact with the circular progress bar.
        percentage.value = staticProgress
        // The static percentage maps directly to degrees. For example, 25 becomes 90 degrees,
        // which is a quarter turn.
        rotation.value = (360f * percentage.value / 100f).toDouble()
    } else {
        // maxNum cancels out here, so the percentage is (angle + 3) / 3.6. For example, angle 180
        // with maxNum 50 gives maxValue 25.42 and percentage 50.83. An angle of 357 gives exactly
        // 100.
        percentage.value = (maxValue.value * 100 / maxNum)
    }


    // The callback runs only for values from 0 to 100. A value such as 100.83 at angle 358 is not
    // passed on.
    if (percentage.value in 0f..100f) {
        currentProgressToBeReturned(percentage.value)
    }

    // The whole dial is turned by -90 degrees so that angle 0, which points right on the canvas,
    // appears at the top and progress grows clockwise from there. The text below is turned back by
    // 90 degrees so it reads upright.
    Box(
        modifier = Modifier
            .size(radiusCircle * 2f)
            .rotate(-90f), contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier
                .size(radiusCircle * 2f)
                .pointerInput(Unit) {
                    // Each detect call suspends for as long as the pointer input lives. That is
                    // why tap and drag, when both are enabled, are set up in two separate
                    // pointerInput blocks.
                    if (onDragEnabled && !onTouchEnabled) {
                        detectDragGestures { _, dragAmount ->
                            centerOffsetWhiteCircle.value += dragAmount
                            rotation.value = getRotationAngle(
                                centerOffsetWhiteCircle.value, centerOffsetShape.value
                            )
                        }
                    }
                    if (onTouchEnabled && !onDragEnabled) {
                        detectTapGestures(
                            onTap = { offset ->
                                centerOffsetWhiteCircle.value = offset
                                rotation.value = getRotationAngle(offset, centerOffsetShape.value)
                            }
                        )
                    }
                }
                .pointerInput(Unit) {
                    if (onTouchEnabled && onDragEnabled) {
                        detectTapGestures(
                            onTap = { offset ->
                                centerOffsetWhiteCircle.value = offset
                                rotation.value = getRotationAngle(offset, centerOffsetShape.value)
                            }
                        )
                    }
                }
                .pointerInput(Unit) {
                    if (onTouchEnabled && onDragEnabled) {
                        detectDragGestures { _, dragAmount ->
                            centerOffsetWhiteCircle.value += dragAmount
                            rotation.value = getRotationAngle(
                                centerOffsetWhiteCircle.value, centerOffsetShape.value
                            )
                        }
                    }
                }
        ) {

            // The centre stored here is the one the gesture handlers measure angles against, so it
            // must be set before any touch is handled.
            centerOffsetShape.value = center
            radiusShape.value = size.minDimension / 2

            val thumbOffsetX =
                centerOffsetShape.value.x + cos(Math.toRadians(rotation.value)) * radiusShape.value
            val thumbOffsetY =
                centerOffsetShape.value.y + sin(Math.toRadians(rotation.value)) * radiusShape.value

            val thumbCenter = Offset(x = thumbOffsetX.toFloat(), y = thumbOffsetY.toFloat())
            // Resyncing here makes the next drag delta start from the drawn thumb.
            centerOffsetWhiteCircle.value = thumbCenter
            // draw background stroke/circle
            drawCircle(
                color = trackColor.copy(alpha = trackOpacity),
                radius = radiusShape.value,
                style = Stroke(width = trackWidth)
            )

            // transparent circle that only casts a soft shadow
            val paint = Paint()
            // The fill is transparent, so only the shadow layer is visible. This gives a soft
            // shadow around the dial without a visible disk.
            paint.apply {
                this.color = android.graphics.Color.TRANSPARENT
                style = Paint.Style.FILL
                setShadowLayer(70f, 0f, 0f, android.graphics.Color.argb(50, 0, 0, 0))
            }

            drawContext.canvas.nativeCanvas.drawCircle(center.x, center.y, radiusCircle.toPx(), paint)

            for (i in 0..20) {
                // Every fifth index is a longer, thicker hour tick.
                val type = if (i % 5 == 0) ClockLineType.Hours else ClockLineType.Minutes
                val clockTickLength = when (type) {
                    ClockLineType.Minutes -> 8.dp.toPx()
                    ClockLineType.Hours -> 12.dp.toPx()
                }
                val clockTickColor = when (type) {
                    ClockLineType.Hours -> tickColor
                    ClockLineType.Minutes -> tickhighlightedColor
                }
                // Each step is i * 6 * PI / 20 radians, which is 54 degrees. Over i = 0 to 20 this
                // covers 1080 degrees and lands on 20 distinct positions 18 degrees apart. Ticks i
                // = 0 and i = 20 fall on the same spot.
                val angleRad = (i * 6).toFloat() * (PI / 20).toFloat()
                // Ticks run inward from the outer radius by their length, so they end on the
                // circle's edge.
                val start = Offset(
                    (radiusCircle.toPx() - clockTickLength) * cos(angleRad) + center.x,
                    (radiusCircle.toPx() - clockTickLength) * sin(angleRad) + center.y
                )
                val end = Offset(
                    radiusCircle.toPx() * cos(angleRad) + center.x,
                    radiusCircle.toPx() * sin(angleRad) + center.y
                )
                val clockTickStrokeWidth =
                    if (type == ClockLineType.Hours) 2.dp.toPx() else 1.dp.toPx()
                drawLine(
                    color = clockTickColor,
                    start = start,
                    end = end,
                    strokeWidth = clockTickStrokeWidth
                )
            }


            // Near a full turn the rotation of the interactive dial wraps to 0, so the next
            // animation sweeps back from the start. A disabled dial keeps its static rotation.
            if (!isDisabled && rotation.value.toFloat() >= 359f) {
                rotation.value = 0.0
            }

            //draw progress
            drawArc(
                brush = progressColor ?: Brush.linearGradient(listOf(SkyBlue, Color.White)),
                startAngle = 0f,
                sweepAngle = if (isDisabled) rotation.value.toFloat() else angle,
                useCenter = false,
                style = Stroke(
                    width = progressWidth,
                )
            )

            drawCircle(
                color = dialColor,
                (radiusCircle * 0.8f).toPx()
            )
            // Outer white circle
            drawCircle(
                color = Color.White,
                radius = (radiusCircle * 0.6f).toPx(),
                blendMode = BlendMode.Screen
            )
            // Inner gray circle
            drawCircle(
                color = Color.Gray,
                radius = (radiusCircle * 0.5f).toPx(),
                style = Stroke(1f)
            )
            //thumb, with the default colours where the caller passes null
            val startThumbColors = startThumbCircleColor ?: listOf(SkyBlue, SkyBlue)
            val thumbColors = thumbColor ?: listOf(Color.White, Color.White)
            val gradient = Brush.radialGradient(colors = startThumbColors.map {
                it.copy(alpha = 0.1f)
            }, center = Offset(size.width, size.height.div(2)))
            // This marks the fixed start thumb at angle 0, the right-hand middle of the canvas,
            // which shows at the top after the dial turn.
            drawCircle(
                brush = gradient,
                radius = thumbRadius + 5f,
                center = Offset(size.width, size.height.div(2))
            )
            drawCircle(
                color = thumbColors.get(0),
                radius = thumbRadius - 10f,
                center = Offset(size.width, size.height.div(2))
            )
            // The moving thumb is layered from the largest gradient disk down to the solid inner
            // disk, and then a faint halo is drawn on top.
            val thumbBrush =
                Brush.radialGradient(colors = thumbColors, center = thumbCenter)
            drawCircle(
                brush = thumbBrush,
                radius = thumbRadius,
                center = thumbCenter
            )
            drawCircle(
                color = startThumbColors.get(0),
                radius = thumbRadius - 10f,
                center = thumbCenter
            )
            drawCircle(
                color = SkyBlue.copy(alpha = 0.2f),
                radius = thumbRadius + 20f,
                center = thumbCenter
            )
            drawCircle(
                color = Color.Transparent,
                radius = thumbRadius + 40f,
                center = thumbCenter
            )

        }
        // This centre canvas has clicks disabled, and is sized to 1.5 times the radius.
        Canvas(
            modifier = Modifier
                .clip(CircleShape)
                .size(radiusCircle * 1.5f)
                .clickable(enabled = false, onClick = {})
        ) {
            drawCircle(color = Color.Transparent, (radiusCircle - 16.dp).toPx(), blendMode = BlendMode.Screen)
        }
        // An empty or null currentUpdatedValue shows the rounded percentage, for example "51 %".
        // Any other value is shown as given.
        val text = if (currentUpdatedValue.isNullOrEmpty()) {
            "${percentage.value.roundToInt()} %"
        } else {
            currentUpdatedValue
        }
        Text(
            text = text,
            Modifier.rotate(90f),
            color = percentageColor,
            fontSize = percentageFontSize,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Returns the angle in degrees, in the range 0 to 360, of currentPosition around center. Screen y
 * grows downward, so the angle grows clockwise. For example, a point directly right of center
 * gives 0 and a point directly below gives 90, before the -90 degree dial turn.
 */
private fun getRotationAngle(
    currentPosition: Offset, center: Offset
): Double {
    val (dx, dy) = currentPosition - center
    val theta = atan2(dy, dx).toDouble()
    var angle = Math.toDegrees(theta)
    // atan2 yields -180 to 180, so negative results are shifted up. For example, -90 (straight up)
    // becomes 270.
    if (angle < 0) {
        angle += 360.0
    }
    return angle
}
