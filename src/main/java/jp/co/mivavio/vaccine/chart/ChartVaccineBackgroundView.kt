/*
 * Draws one vaccine column: a fixed-size tinted background, an optional even-column overlay, and
 * filled blocks for the periods of its rule. draw paints super first, then the overlay, then the
 * vaccination periods and finally the regular inoculation periods, which cover the earlier blocks
 * wherever they overlap. Block edges come from a yOfDate that matches the one in ChartLineView, so
 * the blocks line up with its grid and today line. The view sets its own size when constructed.
 */
package jp.co.mivavio.vaccine.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import java.util.Calendar
import java.util.GregorianCalendar

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.rule.VaccineRule

import kotlin.math.roundToInt

class ChartVaccineBackgroundView : FrameLayout {
    private val paint = Paint()
    /**
     * While this is null only the background and overlay are drawn. Assigning a rule or isEven
     * does not redraw the view by itself.
     */
    var rule: VaccineRule? = null
    var isEven = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layout(context)
    }

    private fun layout(context: Context) {
        Log.d("Chart Vaccine BG View", "layout")
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        disp.getMetrics(displayMetrics)
        val density = displayMetrics.density

        // At density 2, for example, the view is 68 × (42·38 + 19 + 0)·2 = 68 × 3230 pixels. These
        // are LinearLayout.LayoutParams, so they size the view as a child of a LinearLayout.
        val containerWidth: Int = (ChartLayoutParams.width * density).roundToInt()
        val containerHeight: Int =
            ((ChartLayoutParams.periodCount * ChartLayoutParams.periodHeight + ChartLayoutParams.topMargin + ChartLayoutParams.bottomMargin) * density).roundToInt()
        layoutParams = LinearLayout.LayoutParams(containerWidth, containerHeight)

        setBackgroundColor(ContextCompat.getColor(context, R.color.white_dark))

    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        if (isEven) {
            paint.color = ContextCompat.getColor(context, R.color.chart_even)
            // drawPaint floods the whole canvas with the even color, over the background and under
            // the period blocks.
            canvas?.drawPaint(paint)
        }
        canvas?.let { drawVaccine(it) }
    }

    private fun drawVaccine(canvas: Canvas) {
        val vaccineRule = rule ?: return

        vaccineRule.vaccinationPeriods().forEach {
            val color = ContextCompat.getColor(context, R.color.vaccination_period)
            drawVaccinePeriod(canvas, it, vaccineRule.birthday, color)
        }

        // Regular inoculation periods are drawn after the vaccination periods, so they stay
        // visible where the two overlap.
        vaccineRule.regularInoculationPeriods().forEach {
            val color = ContextCompat.getColor(context, R.color.regular_inoculation_period)
            drawVaccinePeriod(canvas, it, vaccineRule.birthday, color)
        }
    }

    /**
     * period.first is the start date. A null period.second means the period has no end, so the
     * block runs to the bottom of the view.
     */
    private fun drawVaccinePeriod(canvas: Canvas, period:Pair<Calendar, Calendar?>, birthday: Calendar?, color: Int) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = wm.defaultDisplay
        val metrics = DisplayMetrics()
        disp.getMetrics(metrics)
        val density = metrics.density

        // Without a birthday no dates can be placed, so nothing is drawn.
        birthday ?: return
        val top = yOfDate(period.first, birthday) * density
        val bottom = period.second?.let {
            yOfDate(it, birthday) * density
        } ?: this.height.toFloat()

        // The block is inset 3 dp from each side of the column.
        val margin = 3.0f * density

        val vaccineArea = RectF(
            margin,
            top,
            this.width - margin,
            bottom)
        paint.color = color
        paint.style = Paint.Style.FILL
        canvas.drawRect(vaccineArea, paint)
    }

    // Vertical position (in dp) of a date: one row per month until age 3, then one row per year.
    private fun yOfDate(date: Calendar, birthday: Calendar): Float {
        val previousDate = date.clone() as Calendar
        previousDate.add(Calendar.MONTH, -1)
        var years = date[Calendar.YEAR] - birthday[Calendar.YEAR]
        var months = date[Calendar.MONTH] - birthday[Calendar.MONTH]
        val days = date[Calendar.DAY_OF_MONTH] - birthday[Calendar.DAY_OF_MONTH]
        val previousMonthDays = previousDate.getActualMaximum(Calendar.DATE)

        var elapsedDays = days
        // This borrows the days from the previous month, as ChartLineView does; a birthday on the
        // 20th with a date of March 5 in a non-leap year gives 13.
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
        // The last day of a month too short for the birthday's day counts as a full monthly mark,
        // so Feb 28 after a Jan 31 birthday lands exactly on the month boundary.
        if (nextDays == 1 && elapsedDays != 0) {
            elapsedDays = 0
            months += 1
        }
        if (days < 0) months -= 1
        if (months >= 12) {
            years += 1
            months -= 12
        }
        val monthsMod = if (months < 0) months + 12 else months
        if (months < 0) years -= 1
        val monthAmount = (years * 12 + monthsMod)
        var yc: Float
        // This is computed for every date but only used before age 3. It caps the day share at one
        // full row.
        val displayDays: Int = elapsedDays.coerceAtMost(previousMonthDays-1)
        if (years < 3) {
            yc = (ChartLayoutParams.topMargin + monthAmount * ChartLayoutParams.periodHeight).toFloat()
            yc += displayDays.toFloat() / (previousMonthDays-1) * ChartLayoutParams.periodHeight
        } else {
            // From age 3 each row is a year starting at row 36; 4 years 6 months lands at 19 +
            // 37·38 + 19 = 1444 dp.
            yc = ChartLayoutParams.topMargin +
                    (years - 3 + 36) * ChartLayoutParams.periodHeight +
                    monthsMod*ChartLayoutParams.periodHeight/12f
        }
        return yc
    }
}
