package jp.co.mivavio.vaccine.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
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
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.rule.VaccineRule
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ChartVaccineView(context: Context, attrs: AttributeSet?
                       , defStyleAttr: Int): FrameLayout(context, attrs, defStyleAttr) {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var density: Float = 1.0F

    private val paint = Paint()

    var rule: VaccineRule? = null
    var events: List<BabyEvent> = arrayListOf()

    init {
        layout(context)
        paint.isAntiAlias = true
    }

    private fun layout(context: Context) {
        Log.d("Chart Vaccine View", "layout")

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay

        val f = DisplayMetrics()
        display.getMetrics(f)
        density = f.density

        // The width and height are in dp, converted to pixels with the display density. The 1615
        // height must cover every y that yOfDate can return for the charted age range.
        val width = ( 34 * density ).roundToInt()
        val height = ( 1615 * density).roundToInt()

        layoutParams = LinearLayout.LayoutParams(width, height)
        setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
    }


    override fun draw(canvas: Canvas?) {
        Log.d("Chart Vaccine View", "draw")

        super.draw(canvas)

        // super.draw still runs for a null canvas so the frame's own background and children are
        // drawn; only the chart is skipped.
        if (canvas == null) {
            return
        }

        // Positions come from this view's own width and height, not the canvas's: a software
        // canvas (the window drawn into a bitmap) is larger than this column.
        drawVaccine(canvas)
        drawEvents(canvas)
    }

    private fun drawVaccine(canvas: Canvas) {
        Log.d("Chart Vaccine View", "draw vaccine")

        val rule = rule ?: return
        val recommendPeriods = rule.recommendPeriods()
        for (period in recommendPeriods) {
            drawRecommendPeriod(canvas, period, rule.birthday)
        }

        // Timings are drawn after the periods so the numbered circles sit on top of the arrows.
        // The numbers start at 1.
        val timings = rule.recommendTimings(events)
        timings.forEachIndexed { idx, it -> drawTimings(canvas, it, rule.birthday, idx + 1) }
    }

    private fun drawRecommendPeriod(canvas: Canvas, period: Pair<Calendar, Calendar?>, birthday: Calendar?) {
        birthday ?: return
        // yOfDate returns points, so every y is multiplied by density before drawing.
        val y1 = yOfDate(period.first, birthday) * density
        val y2 = period.second?.let { yOfDate(it, birthday) * density } ?: this.height.toFloat()

        drawArrow(canvas, y1, y2)
        drawEndArrow(canvas, y2)
    }

    private fun drawArrow(canvas: Canvas, y1: Float, y2: Float) {
        val lineWidth = 3.0f * density
        val centerX = this.width.toFloat() / 2.toFloat()

        paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        // Stops half a stroke short of y2 so the round-capped arrowhead drawn at y2 sits on the
        // shaft's end.
        canvas.drawLine(centerX, y1, centerX, y2 - lineWidth / 2, paint)
    }

    private fun drawEndArrow(canvas: Canvas, y: Float) {
        val lineWidth = 3.0f * density
        // The arrowhead's half-width and height are each an eighth of the view width.
        val width = 0.25f * this.width.toFloat() / 2.0f
        val height = 0.25f * this.width.toFloat() / 2.0f

        val path = Path().apply {
            moveTo(this@ChartVaccineView.width / 2 - width, y - lineWidth / 2 - height)
            lineTo(this@ChartVaccineView.width.toFloat() / 2.0f, y - lineWidth / 2)
            lineTo(this@ChartVaccineView.width / 2 + width, y - lineWidth / 2 - height)
        }

        paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawPath(path, paint)
    }

    private fun drawTimings(canvas: Canvas, timing: Calendar, birthday: Calendar?, number: Int) {
        val radius = 16.0f * density
        birthday ?: return

        val y = yOfDate(timing, birthday) * density
        val centerX = this.width.toFloat() / 2.0f

        paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(centerX, y, radius / 2.0f, paint)

        paint.textSize = 9.5f * density
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.color = Color.WHITE

        val text = number.toString()
        val fontWidth = paint.measureText(text)
        val fontMetrics = paint.fontMetrics

        // Offsetting by half of (ascent + descent) centres the glyphs vertically on the circle at
        // y.
        canvas.drawText(text, centerX - fontWidth / 2.0f, y - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f, paint)

    }


    private fun drawEvents(canvas: Canvas) {
        val radius = 20.0F * density
        val strokeWidth = 1.2F * density
        // Without a rule or a birthday there is no origin for y, so no events are drawn.
        val birthday = rule?.birthday ?: return
        val centerX = this.width.toFloat() / 2.0f

        paint.strokeWidth = strokeWidth
        var idx = 1

        // Numbers follow the order of the events list, starting at 1, independent of the rule's
        // timing numbers.
        events.forEach{ event ->
            val y = yOfDate(
                GregorianCalendar.getInstance().apply {
                    time = event.eventDate
                }
                , birthday
            ) * density

            // The fill colour shows whether the event's vaccine is done. The brown stroke below
            // outlines the circle either way.
            if (event.vaccine().done) {
                paint.color = ContextCompat.getColor(context, R.color.vaccine_done)
            } else {
                paint.color = ContextCompat.getColor(context, R.color.vaccine_book)
            }

            paint.style = Paint.Style.FILL
            canvas.drawCircle(centerX, y, radius / 2.0f, paint)

            paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(centerX, y, radius / 2.0f, paint)

            paint.textSize = 12.0f * density
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE

            val text = idx.toString()
            val fontWidth = paint.measureText(text)
            val fontMetrics = paint.fontMetrics

            canvas.drawText(text, centerX - fontWidth / 2.0f, y - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f, paint)

            idx++
        }
    }

    private fun yOfDate(date: Calendar, birthday: Calendar): Float {
        val dateLastMonth = date.clone() as Calendar
        dateLastMonth.add(Calendar.MONTH, -1)
        var ym = date.get(Calendar.YEAR) - birthday.get(Calendar.YEAR) // Year
        var mdiff = date.get(Calendar.MONTH) - birthday.get(Calendar.MONTH) // Month

        val dayDiff = date.get(Calendar.DAY_OF_MONTH) - birthday.get(Calendar.DAY_OF_MONTH) // Day
        val lastMonthMaxDays = dateLastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
        var ddiff = dayDiff
        if (ddiff < 0) {
            // The borrowed day count is the days left in the previous month after the birthday
            // day, clamped at 0 for short months, plus the current day of month.
            ddiff = max(lastMonthMaxDays - birthday.get(Calendar.DAY_OF_MONTH), 0) + date.get(Calendar.DAY_OF_MONTH)
        }

        val dateTomorrow = date.clone() as Calendar
        dateTomorrow.add(Calendar.DAY_OF_MONTH, 1)
        var tomorrowDdiff = dateTomorrow.get(Calendar.DAY_OF_MONTH) - birthday.get(Calendar.DAY_OF_MONTH) // Tomorrow Day
        if (tomorrowDdiff < 0) {
            val tomorrowLastMonth: Calendar = GregorianCalendar()
            tomorrowLastMonth.time = dateTomorrow.time
            tomorrowLastMonth.add(Calendar.MONTH, -1)
            val maxDays = tomorrowLastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
            tomorrowDdiff = max(maxDays - birthday.get(Calendar.DAY_OF_MONTH), 0) + dateTomorrow.get(Calendar.DAY_OF_MONTH)
        }

        // If tomorrow is exactly one day past the monthly birthday day, the date is the last day
        // before the next month mark. It is drawn at that mark, with the month incremented and the
        // day fraction cleared.
        if (tomorrowDdiff == 1 && ddiff != 0) {
            mdiff += 1 // Month
            ddiff = 0
        } // 1 days before of next month.

        // Uses the raw dayDiff, not ddiff: a birthday day not yet reached this month means one
        // fewer full month.
        if (dayDiff < 0) {
            mdiff -= 1 // Month
        }

        // A rollover to the next month can push mdiff to 12, which is carried into the year.
        if (mdiff >= 12) {
            ym += 1 // Year
            mdiff -= 12 // Month
        }
        var m = mdiff
        // A negative month difference borrows a year. ym is adjusted separately below because m
        // and mdiff must both still see the unadjusted sign.
        if (mdiff < 0) {
            m += 12 // Month
        }
        if (mdiff < 0) {
            ym -= 1 // Year
        }

        val months = 12 * ym + m // Month
        // Before age three each month gets 38 points, and the day fraction fills that month. From
        // three on, a whole year gets only 38 points and each month adds 38/12. Example: birthday
        // Jan 15, date Mar 20 in a non-leap year gives months = 2 and ddiff = 5, so y = 19 + 76 +
        // (5/27) * 38, about 102.0 points before density.
        return if (ym < 3) {
            ( 19 // Margin
                    + months * 38 + min((ddiff.toFloat() / (lastMonthMaxDays - 1).toFloat()), 1.0f) * 38.toFloat()) // 38 points in 1 month
        } else 19 + ((ym - 3).toFloat() + 36.0f) * 38.toFloat() + 38.toFloat() * m.toFloat() / 12.0f

    }
}
