/*
 * Draws a strip 40dp wide and 1615dp tall, with 42 marks at y = 19 + 38j dp. Marks 0–35 are the
 * months of the first three years, and marks 36–41 are the years from three to eight. draw first
 * fills four bands in alternating colours, each with a zigzag left edge. It then writes labels on
 * the marks: ages and month counts when mode is 0, or calendar dates counted from birthday
 * otherwise. Every step reads the display density again and sets the colour, style and size on the
 * one shared Paint before using it.
 */
package jp.co.mivavio.vaccine.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import java.util.Calendar

import jp.co.mivavio.vaccine.R

import kotlin.math.roundToInt

class ChartAgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    /**
     * Each drawing step overwrites the colour and style, plus the size for text, so no step relies
     * on settings left by an earlier one.
     */
    private val paint = Paint()

    /**
     * Start date for the date labels; while it is null, a non-zero mode draws only the bands.
     */
    var birthday: Calendar? = null

    /**
     * 0 draws ages and month counts; any other value draws dates taken from birthday.
     */
    var mode: Int = 0

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp: Display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density
        // The height is 1615 = 19 + 38 × 42, one mark spacing past the last mark (j = 41),
        // converted from dp to pixels.
        layoutParams = LayoutParams(
            (40 * density).roundToInt(),
            (1615 * density).roundToInt()
        )
        paint.isAntiAlias = true
    }

    /**
     * Bands are filled top to bottom before any text, so the labels land on top of the fills.
     */
    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        Log.d("Chart Age View", "draw")
        if (canvas != null) {
            drawAgeZeroBackground(canvas)
            drawAgeOneBackground(canvas)
            drawAgeTwoBackground(canvas)
            drawAfterThreeBackground(canvas)
            if (mode == 0) {
                drawAgeString(canvas)
                drawMonthString(canvas)
            } else {
                drawDateString(canvas)
            }
        }
    }

    private fun drawAgeZeroBackground(canvas: Canvas) {
        Log.d("Chart Age View", "draw age zero")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp: Display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density
        paint.color = ContextCompat.getColor(context, R.color.chart_age_zero)
        paint.style = Paint.Style.FILL
        val path = Path()
        val indent = 10f * density
        // The outline starts at the right edge and runs down a zigzag that touches x = 0 at each
        // mark (38j + 19) and x = 10dp between marks. Filling closes the open path back to its
        // start. At j = 12 it reaches (0, 475dp), which is mark 12, where the next band begins.
        path.moveTo(canvas.width.toFloat(), 0f)
        for (j in 0..12) {
            path.lineTo(indent, 38f * j * density)
            path.lineTo(0f, (38f * j + 19f) * density)
        }
        path.lineTo(canvas.width.toFloat(), 475f * density)
        canvas.drawPath(path, paint)
    }

    private fun drawAgeOneBackground(canvas: Canvas) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp: Display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density
        paint.color = ContextCompat.getColor(context, R.color.chart_age_one)
        paint.style = Paint.Style.FILL
        val path = Path()
        val indent = 10f * density
        // Same zigzag, starting at mark 12; twelve teeth take it to mark 24 at 475 + 12 × 38 =
        // 931dp.
        path.moveTo(canvas.width.toFloat(), 475f * density)
        for (j in 0..11) {
            path.lineTo(0f, (38f * j + 475f) * density)
            path.lineTo(indent, (38f * j + 494f) * density)
        }
        path.lineTo(0f, 931f * density)
        path.lineTo(canvas.width.toFloat(), 931f * density)
        canvas.drawPath(path, paint)
    }

    private fun drawAgeTwoBackground(canvas: Canvas) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp: Display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density
        // Reuses the age-zero colour, so neighbouring bands alternate.
        paint.color = ContextCompat.getColor(context, R.color.chart_age_zero)
        paint.style = Paint.Style.FILL
        val path = Path()
        val indent = 10f * density
        path.moveTo(canvas.width.toFloat(), 931f * density)
        for (j in 0..11) {
            path.lineTo(0f, (38f * j + 931f) * density)
            path.lineTo(indent, (38f * j + 950f) * density)
        }
        path.lineTo(0f, 1387f * density)
        path.lineTo(canvas.width.toFloat(), 1387f * density)
        canvas.drawPath(path, paint)
    }

    private fun drawAfterThreeBackground(canvas: Canvas) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp: Display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density
        paint.color = ContextCompat.getColor(context, R.color.chart_age_one)
        paint.style = Paint.Style.FILL
        val path = Path()
        val indent = 10f * density
        path.moveTo(canvas.width.toFloat(), 1387f * density)
        // Six teeth, one per yearly mark, end at 1387 + 6 × 38 = 1615dp, the view's full height.
        for (j in 0..5) {
            path.lineTo(0f, (38f * j + 1387f) * density)
            path.lineTo(indent, (38f * j + 1406f) * density)
        }
        path.lineTo(0f, 1615f * density)
        path.lineTo(canvas.width.toFloat(), 1615f * density)
        canvas.drawPath(path, paint)
    }

    private fun drawAgeString(canvas: Canvas) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp: Display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density
        paint.color = ContextCompat.getColor(context, R.color.brown)
        paint.style = Paint.Style.FILL
        paint.textSize = 10f * density
        // Ascent is negative, so this is the offset from the baseline to the middle of the text. A
        // baseline of y − textSizeHalf centres the text on y, while y + textSizeHalf lifts it by
        // roughly one line.
        val textSizeHalf = (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
        // Ages 0–2 sit above marks 0, 12 and 24, at 456j + 15dp, and are indented past the month
        // labels. For j = 1 this is just above 475dp, over the 0-month label there.
        for (j in 0..2) {
            canvas.drawText(
                "${j}歳",
                10f * density,
                (38f * j * 12 + 19f - 4) * density + textSizeHalf,
                paint
            )
        }
        // Ages 3–8 sit centred on marks 36–41 themselves; j = 3 gives 38 × 36 + 19 = 1387dp.
        for (j in 3..8) {
            canvas.drawText(
                "${j}歳",
                10f * density / 2,
                (38f * (j - 3 + 36) + 19f) * density - textSizeHalf,
                paint
            )
        }
    }

    private fun drawMonthString(canvas: Canvas) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp: Display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density
        paint.color = ContextCompat.getColor(context, R.color.brown)
        paint.style = Paint.Style.FILL
        paint.textSize = 10f * density
        val textSizeHalf = (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
        // j % 12 restarts the count each year, so marks 0, 12 and 24 read 0 months, each with an
        // age label above it.
        for (j in 0..35) {
            canvas.drawText(
                "${(j % 12)}か月",
                10f * density / 2,
                (38f * j + 19f) * density - textSizeHalf,
                paint
            )
        }
    }

    private fun drawDateString(canvas: Canvas) {
        birthday?.let {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val disp: Display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            disp.getMetrics(metrics)
            val density = metrics.density
            paint.color = ContextCompat.getColor(context, R.color.brown)
            paint.style = Paint.Style.FILL
            paint.textSize = 10f * density
            val textSizeHalf = (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2
            for (j in 0..35) {
                // Each mark clones the birthday and adds j months, instead of stepping one
                // calendar forward. That way a day clamped in a short month, such as the 31st plus
                // one month, does not stay clamped on later marks.
                val calendar = it.clone() as Calendar
                calendar.add(Calendar.MONTH, j)
                // Calendar.MONTH is zero-based, hence + 1.
                val month = calendar.get(Calendar.MONTH) + 1
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                canvas.drawText(
                    String.format("%d/%d", month, day),
                    10f * density / 2,
                    (38f * j + 19f) * density - textSizeHalf,
                    paint
                )
                // The year goes above the first mark and above every January. With a November
                // birthday, for example, mark 0 shows the birth year and mark 2 shows the next
                // year.
                if (j == 0 || month == 1) {
                    canvas.drawText(
                        calendar.get(Calendar.YEAR).toString(),
                        10f * density,
                        (38f * j + 19f - 4) * density + textSizeHalf,
                        paint
                    )
                }
            }
            for (j in 0..5) {
                val calendar = it.clone() as Calendar
                // Marks 36–41 each advance a whole year, (3 + j) × 12 months from the birthday,
                // and every one of them carries its year.
                calendar.add(Calendar.MONTH, (3 + j) * 12)
                val year = calendar.get(Calendar.YEAR).toString()
                val month = calendar.get(Calendar.MONTH) + 1
                val day = calendar.get(Calendar.DAY_OF_MONTH)
                canvas.drawText(
                    String.format("%d/%d", month, day),
                    10f * density / 2,
                    (38f * (j + 36) + 19f) * density - textSizeHalf,
                    paint
                )
                canvas.drawText(
                    year,
                    10f * density,
                    (38f * (j + 36) + 19f - 4) * density + textSizeHalf,
                    paint
                )
            }
        }
    }
}
