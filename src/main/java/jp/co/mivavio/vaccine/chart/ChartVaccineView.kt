/*
 * Draws one vertical vaccine column of an age chart. Recommended periods appear as brown lines
 * ending in a downward chevron. Recommended timings appear as small numbered brown dots. Recorded
 * events appear as larger numbered circles, colored by whether each is done. yOfDate turns a date
 * into a vertical offset from the birthday held by rule, and every caller scales that offset by
 * density. The view fixes its own size at construction; draw then paints the vaccine marks first
 * and the events after, all through one shared Paint.
 */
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

    /**
     * Set once in layout from the display metrics, and used to turn the dp-like values below into
     * pixels.
     */
    private var density: Float = 1.0F

    /**
     * Shared by every draw helper. Each helper sets the color and style it needs before drawing,
     * but other settings such as strokeCap, typeface and strokeWidth carry over from whichever
     * helper set them last.
     */
    private val paint = Paint()

    /**
     * Both properties use plain setters that don't invalidate, so a caller that changes them must
     * request a redraw itself.
     */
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

        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        density = metrics.density

        // The width is given in dp and the height is fixed at 1615 dp; both become pixels through
        // density.
        val width = ( ChartLayoutParams.width * density ).roundToInt()
        val height = ( 1615 * density).roundToInt()

        // Assigns LinearLayout params, which fixes this view's size for a LinearLayout parent.
        layoutParams = LinearLayout.LayoutParams(width, height)
        setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
    }


    override fun draw(canvas: Canvas?) {
        Log.d("Chart Vaccine View", "draw")

        // The frame's own content and background are drawn first, so the chart marks land on top
        // of them.
        super.draw(canvas)

        if (canvas == null) {
            return
        }

        // Positions come from this view's own width and height, not the canvas's: a software
        // canvas (the window drawn into a bitmap) is larger than this column.
        drawVaccine(canvas)
        // Events are drawn last, so an event circle covers any timing dot or period line at the
        // same height.
        drawEvents(canvas)
    }

    private fun drawVaccine(canvas: Canvas) {
        Log.d("Chart Vaccine View", "draw vaccine")

        // Without a rule nothing is drawn here; drawEvents also returns early, because it takes
        // the birthday from the rule.
        val rule = rule ?: return
        val recommendPeriods = rule.recommendPeriods()
        for (period in recommendPeriods) {
            drawRecommendPeriod(canvas, period, rule.birthday)
        }

        val timings = rule.recommendTimings(events)
        // Timing labels count from 1 in the order recommendTimings returns them.
        timings.forEachIndexed { idx, it -> drawTimings(canvas, it, rule.birthday, idx + 1) }
    }

    private fun drawRecommendPeriod(canvas: Canvas, period: Pair<Calendar, Calendar?>, birthday: Calendar?) {
        birthday ?: return
        val y1 = yOfDate(period.first, birthday) * density
        // An open-ended period, with no end date, runs to the bottom of the view. The view height
        // is already in pixels, so it is not scaled by density.
        val y2 = period.second?.let { yOfDate(it, birthday) * density } ?: this.height.toFloat()

        drawArrow(canvas, y1, y2)
        drawEndArrow(canvas, y2)
    }

    private fun drawArrow(canvas: Canvas, y1: Float, y2: Float) {
        val lineWidth = 3.0f * density
        val centerX = this.width.toFloat() / 2f

        paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        // The line stops half a stroke width short of y2, which is where the chevron tip sits, so
        // the two meet instead of overlapping.
        canvas.drawLine(centerX, y1, centerX, y2 - lineWidth / 2, paint)
    }

    private fun drawEndArrow(canvas: Canvas, y: Float) {
        val lineWidth = 3.0f * density
        // The head's half-width and its height are both one eighth of the view width, so the
        // chevron scales with the column.
        val headHalfWidth = 0.25f * this.width.toFloat() / 2.0f
        val headHeight = 0.25f * this.width.toFloat() / 2.0f

        val path = Path().apply {
            moveTo(this@ChartVaccineView.width / 2 - headHalfWidth, y - lineWidth / 2 - headHeight)
            lineTo(this@ChartVaccineView.width.toFloat() / 2.0f, y - lineWidth / 2)
            lineTo(this@ChartVaccineView.width / 2 + headHalfWidth, y - lineWidth / 2 - headHeight)
        }

        paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawPath(path, paint)
    }

    private fun drawTimings(canvas: Canvas, timing: Calendar, birthday: Calendar?, number: Int) {
        val diameter = 16.0f * density
        birthday ?: return

        val y = yOfDate(timing, birthday) * density
        val centerX = this.width.toFloat() / 2.0f

        paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(centerX, y, diameter / 2.0f, paint)

        paint.textSize = 9.5f * density
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.color = Color.WHITE

        val text = number.toString()
        val fontWidth = paint.measureText(text)
        val fontMetrics = paint.fontMetrics

        // ascent is negative, so subtracting half of ascent plus descent lowers the baseline until
        // the glyphs are centered on y. For example, ascent -9 and descent 2 put the baseline at y
        // + 3.5.
        canvas.drawText(text, centerX - fontWidth / 2.0f, y - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f, paint)

    }


    private fun drawEvents(canvas: Canvas) {
        val diameter = 20.0F * density
        val strokeWidth = 1.2F * density
        val birthday = rule?.birthday ?: return
        val centerX = this.width.toFloat() / 2.0f

        // The stroke width is set once, before the loop, because nothing inside the loop changes
        // it.
        paint.strokeWidth = strokeWidth
        var idx = 1

        // Events are numbered 1, 2, 3… in list order, not by date, and independently of the timing
        // numbers.
        events.forEach{ event ->
            val y = yOfDate(
                GregorianCalendar.getInstance().apply {
                    time = event.eventDate
                }
                , birthday
            ) * density

            // The fill shows the state: one color when done, another otherwise. The brown outline
            // drawn next is the same for both.
            if (event.vaccine().done) {
                paint.color = ContextCompat.getColor(context, R.color.vaccine_done)
            } else {
                paint.color = ContextCompat.getColor(context, R.color.vaccine_book)
            }

            paint.style = Paint.Style.FILL
            canvas.drawCircle(centerX, y, diameter / 2.0f, paint)

            paint.color = ContextCompat.getColor(context, R.color.vaccine_brown)
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(centerX, y, diameter / 2.0f, paint)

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

    /**
     * Returns a vertical offset in unscaled units. It first works out the elapsed age as whole
     * years, months and leftover days from birthday to date, then maps that age onto the chart
     * scale.
     */
    private fun yOfDate(date: Calendar, birthday: Calendar): Float {
        // The length of the month before date is needed both to borrow days and as the divisor for
        // the day fraction.
        val dateLastMonth = date.clone() as Calendar
        dateLastMonth.add(Calendar.MONTH, -1)
        var years = date.get(Calendar.YEAR) - birthday.get(Calendar.YEAR) // Year
        var months = date.get(Calendar.MONTH) - birthday.get(Calendar.MONTH) // Month

        val days = date.get(Calendar.DAY_OF_MONTH) - birthday.get(Calendar.DAY_OF_MONTH) // Day
        val previousMonthDays = dateLastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
        var elapsedDays = days
        // Borrowing days: with a birthday on Jan 20 and a date of Mar 5 in a non-leap year, days
        // is -15, so elapsedDays becomes (28 - 20) + 5 = 13.
        if (elapsedDays < 0) {
            elapsedDays = max(previousMonthDays - birthday.get(Calendar.DAY_OF_MONTH), 0) + date.get(Calendar.DAY_OF_MONTH)
        }

        val dateTomorrow = date.clone() as Calendar
        dateTomorrow.add(Calendar.DAY_OF_MONTH, 1)
        // Tomorrow's day offset is computed the same way, to detect the last day before a month
        // boundary.
        var nextDays = dateTomorrow.get(Calendar.DAY_OF_MONTH) - birthday.get(Calendar.DAY_OF_MONTH) // Tomorrow Day
        if (nextDays < 0) {
            val tomorrowLastMonth: Calendar = GregorianCalendar()
            tomorrowLastMonth.time = dateTomorrow.time
            tomorrowLastMonth.add(Calendar.MONTH, -1)
            val maxDays = tomorrowLastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
            nextDays = max(maxDays - birthday.get(Calendar.DAY_OF_MONTH), 0) + dateTomorrow.get(Calendar.DAY_OF_MONTH)
        }

        // This catches a birthday day that the current month lacks. Birthday Jan 31, date Feb 28
        // (non-leap): elapsedDays is 28 and nextDays is 1, so months rises from 1 to 2 and
        // elapsedDays is cleared. The days < 0 step below then brings months back to 1, which
        // makes Feb 28 exactly one month.
        if (nextDays == 1 && elapsedDays != 0) {
            months += 1 // Month
            elapsedDays = 0
        } // 1 days before of next month.

        // Uses the raw days, not elapsedDays: a birthday day not yet reached this month means one
        // fewer full month.
        if (days < 0) {
            months -= 1 // Month
        }

        // A rollover to the next month can push months to 12, which is carried into the year.
        if (months >= 12) {
            years += 1 // Year
            months -= 12 // Month
        }
        var monthsMod = months
        // A negative month difference borrows a year. years is adjusted separately below because
        // monthsMod and months must both still see the unadjusted sign.
        if (months < 0) {
            monthsMod += 12 // Month
        }
        if (months < 0) {
            years -= 1 // Year
        }

        // Total whole months since birth. Only the under-three branch uses it.
        val monthAmount = 12 * years + monthsMod // Month
        // Before age three each month gets 38 points, and the day fraction fills that month. From
        // three on, a whole year gets only 38 points and each month adds 38/12. Example: birthday
        // Jan 15, date Mar 20 in a non-leap year gives monthAmount = 2 and elapsedDays = 5, so
        // y = 19 + 76 + (5/27) * 38, about 102.0 points before density.
        return if (years < 3) {
            ( ChartLayoutParams.topMargin // Margin
                    + monthAmount * ChartLayoutParams.periodHeight + min((elapsedDays.toFloat() / (previousMonthDays - 1).toFloat()), 1.0f) * ChartLayoutParams.periodHeight.toFloat()) // 38 points in 1 month
        } else ChartLayoutParams.topMargin + ((years - 3).toFloat() + 36.0f) * ChartLayoutParams.periodHeight.toFloat() + ChartLayoutParams.periodHeight.toFloat() * monthsMod.toFloat() / 12.0f

    }
}
