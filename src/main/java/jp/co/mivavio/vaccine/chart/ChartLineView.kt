/*
 * Draws the chart's grid and today marker on a transparent background, over its children. draw
 * lets super paint first, then draws the row separators, then a thick line at today's position
 * when birthday is set. Positions are computed in dp from ChartLayoutParams and multiplied by the
 * display density read from WindowManager. yOfDate maps a date to a dp position with the same
 * steps as ChartVaccineBackgroundView, so the grid, today line and period blocks stay aligned only
 * while both copies match.
 */
package jp.co.mivavio.vaccine.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import java.util.Calendar
import java.util.GregorianCalendar

import jp.co.mivavio.vaccine.R

class ChartLineView : LinearLayout {
    /**
     * While this is null the today line is skipped. Assigning it does not redraw the view by
     * itself.
     */
    var birthday: Calendar? = null
    /**
     * The same paint is used by both passes. drawTodayLine changes only its width and color, so it
     * keeps the STROKE style and the path effect left by the last separator, which for row 41 is
     * null, so the today line is solid.
     */
    private val paint = Paint()

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
    }

    override fun draw(canvas: Canvas?) {
        Log.d("Chart Line View", "draw")
        super.draw(canvas)
        canvas?.let {
            drawMonthLine(it)
            drawTodayLine(it)
        }
    }

    private fun drawMonthLine(canvas: Canvas) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        disp.getMetrics(displayMetrics)
        val density = displayMetrics.density
        val lineWidth = 1.0f * density
        val dashLength = 3.0f * density
        paint.color = ContextCompat.getColor(context, R.color.chart_separator)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth

        var month = 0
        // One separator is drawn at the top of each row 0..41, at (row * 38 + 19) dp. Row 1, for
        // example, is at 57 dp, times density in pixels.
        while (month < ChartLayoutParams.periodCount) {
            val yc = (month * ChartLayoutParams.periodHeight + ChartLayoutParams.topMargin) * density
            // Rows 1–11, 13–23 and 25–35 are dashed (dashLength on, lineWidth off). Rows 0, 12, 24
            // and 36 mark whole years and are solid, and so are rows 37–41, which are already
            // yearly.
            if (month % 12 != 0 && month <= 36) {
                paint.pathEffect = DashPathEffect(floatArrayOf(dashLength, lineWidth), 0f)
            } else {
                paint.pathEffect = null
            }
            Log.d("Chart Line View", "draw ("+yc+")")
            Log.d("Chart Line View", "draw width ("+canvas.width.toFloat()+")")
            canvas.drawLine(0f, yc, canvas.width.toFloat(), yc, paint)

            month++
        }
    }

    private fun drawTodayLine(canvas: Canvas) {
        val birthday = birthday ?: return
        val today = GregorianCalendar.getInstance()
        val yc = yOfDate(today, birthday)

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        disp.getMetrics(displayMetrics)
        val density = displayMetrics.density

        paint.strokeWidth = 3.0f * density
        paint.color = ContextCompat.getColor(context, R.color.chart_today)
        // yOfDate returns dp, so the result is scaled to pixels here.
        canvas.drawLine(0f, yc*density, canvas.width.toFloat(), yc*density, paint)
    }

    // Vertical position (in dp) of a date: one row per month until age 3, then one row per year.
    private fun yOfDate(date: Calendar, birthday: Calendar): Float {
        // The raw year, month and day differences are normalized below. previousMonthDays is the
        // length of the month before date, used for both the day borrow and the fraction of a row.
        val previousDate = date.clone() as Calendar
        previousDate.add(Calendar.MONTH, -1)
        var years = date[Calendar.YEAR] - birthday[Calendar.YEAR]
        var months = date[Calendar.MONTH] - birthday[Calendar.MONTH]
        val days = date[Calendar.DAY_OF_MONTH] - birthday[Calendar.DAY_OF_MONTH]
        val previousMonthDays = previousDate.getActualMaximum(Calendar.DATE)

        var elapsedDays = days
        // When date's day is earlier than the birthday's day, days are counted from the birthday's
        // day in the previous month. For a birthday on the 20th and a date of March 5 (February
        // has 28 days), this gives 5 + (28 − 20) = 13.
        if (days < 0) {
            elapsedDays = birthday[Calendar.DAY_OF_MONTH]
                .let { (previousMonthDays - it).coerceAtLeast(0) }
                .let { date[Calendar.DAY_OF_MONTH] + it }
        }

        val nextDate = (date.clone() as Calendar).apply { this.add(Calendar.DATE, 1) }
        var nextDays = nextDate[Calendar.DAY_OF_MONTH] - birthday[Calendar.DAY_OF_MONTH]

        if (nextDays < 0) {
            val nextDateMonthDays = GregorianCalendar()
                .also { it.time = nextDate.time }
                .also { it.add(Calendar.MONTH, -1) }
                .getActualMaximum(Calendar.DATE)
            nextDays = birthday[Calendar.DAY_OF_MONTH]
                .let { nextDateMonthDays - it }
                .let { it.coerceAtLeast(0) }
                .let { nextDate[Calendar.DAY_OF_MONTH] + it }
        }
        // This makes the last day of a month that is too short for the birthday's day count as a
        // full monthly mark. For a birthday of Jan 31 2020 and a date of Feb 28 2021, nextDays is
        // 1 + max(0, 28 − 31) = 1, so elapsedDays becomes 0 and months goes from 1 to 2. The
        // borrow below brings months back to 1, giving exactly 13 months.
        if (nextDays == 1 && elapsedDays != 0) {
            elapsedDays = 0
            months += 1
        }
        // A negative day difference borrows a month, a month count of 12 or more carries a year,
        // and a negative month count borrows a year. For a birthday of Oct 10 and a date of Mar 10
        // the next year, years 1 and months −7 become years 0 and months 5.
        if (days < 0) months -= 1
        if (months >= 12) {
            years += 1
            months -= 12
        }
        val monthsMod = if (months < 0) months + 12 else months
        if (months < 0) years -= 1
        val monthAmount = (years * 12 + monthsMod)
        var yc: Float
        // Before age 3 the position is one row per month plus a share of a row for the days. With
        // 5 months, 15 days and a 31-day previous month, the result is 19 + 5·38 + 15/30·38 = 228
        // dp. The share is capped at one full row.
        if (years < 3) {
            yc = (ChartLayoutParams.topMargin + monthAmount * ChartLayoutParams.periodHeight).toFloat()
            val displayDays = elapsedDays.coerceAtMost(previousMonthDays-1)
            yc += displayDays.toFloat() / (previousMonthDays-1) * ChartLayoutParams.periodHeight
        } else {
            // From age 3 on, each row is one year starting at row 36, the months add twelfths of a
            // row, and days are ignored. Age 4 years 6 months gives 19 + 37·38 + 6·38/12 = 1444
            // dp.
            yc = ChartLayoutParams.topMargin +
                    (years - 3 + 36) * ChartLayoutParams.periodHeight +
                    monthsMod*ChartLayoutParams.periodHeight/12f
        }
        return yc
    }
}
