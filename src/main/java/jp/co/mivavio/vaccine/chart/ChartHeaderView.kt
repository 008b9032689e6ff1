/*
 * Shows the header of one vaccine column: an icon, a name split over four single-letter cells, and
 * a count. The three-argument constructor, which the other two call, inflates the layout and binds
 * every lateinit view, so the views exist before vaccineGroup or layoutLeftCount use them. Setting
 * a group picks the regular or voluntary background and text color and fills in the short name.
 * The count is written separately through layoutLeftCount.
 */
package jp.co.mivavio.vaccine.chart

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.VaccineGroup

class ChartHeaderView : FrameLayout {

    lateinit var backgroundView: View
    lateinit var nameTextView0: TextView
    lateinit var nameTextView1: TextView
    lateinit var nameTextView2: TextView
    lateinit var nameTextView3: TextView
    lateinit var leftTextView: TextView
    lateinit var countTextView: TextView
    lateinit var iconImageView: ImageView

    /**
     * The group is laid out before the field is stored. Assigning null stores null but leaves the
     * previous group's icon, colors and name on screen.
     */
    var vaccineGroup: VaccineGroup? = null
        set(value) {
            value?.let { layoutGroup(it) }
            field = value
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layout(context)
    }

    private fun layout(context: Context) {
        View.inflate(context, R.layout.view_chart_header, this)
        backgroundView = findViewById(R.id.background_view)
        iconImageView = findViewById(R.id.icon_image_view)
        nameTextView0 = findViewById(R.id.name_text_view0)
        nameTextView1 = findViewById(R.id.name_text_view1)
        nameTextView2 = findViewById(R.id.name_text_view2)
        nameTextView3 = findViewById(R.id.name_text_view3)
        leftTextView = findViewById(R.id.left_text_view)
        countTextView = findViewById(R.id.count_text_view)
    }

    private fun layoutGroup(vaccineGroup: VaccineGroup) {
        iconImageView.setImageResource(vaccineGroup.whiteIconResource())
        // isRegular picks the background drawable and one color, which the left label and the
        // count share.
        if (vaccineGroup.isRegular) {
            backgroundView.setBackgroundResource(R.drawable.fill_chart_header_regular)
            leftTextView.setTextColor(context.getColor(R.color.vaccine_regular))
            countTextView.setTextColor(context.getColor(R.color.vaccine_regular))
        } else {
            backgroundView.setBackgroundResource(R.drawable.fill_chart_header_voluntary)
            leftTextView.setTextColor(context.getColor(R.color.vaccine_voluntary))
            countTextView.setTextColor(context.getColor(R.color.vaccine_voluntary))
        }
        layoutVaccineName(vaccineGroup.shortName())
    }

    /**
     * Each cell gets the single character at its index. "ABCDE" shows A, B, C, D and drops E,
     * while "AB" fills two cells and blanks the other two so no letters from an earlier group
     * remain.
     */
    private fun layoutVaccineName(name: String) {
        val textViews = listOf(
            nameTextView0,
            nameTextView1,
            nameTextView2,
            nameTextView3)
        for ((idx, textView) in textViews.withIndex()) {
            if (idx < name.length) {
                textView.text = name.substring(idx, idx + 1)
            } else {
                textView.text = ""
            }
        }
    }

    /**
     * Only the text changes here; its color comes from the last group that was set.
     */
    fun layoutLeftCount(left: Int) {
        countTextView.text = left.toString()
    }
}
