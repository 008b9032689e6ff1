/*
 * Shows a vaccination chart for the selected baby: a header with nickname, birth date and age, one
 * header and one chart column per configured vaccine group, and an age scale on the right.
 * reloadData loads the baby, groups and grouped events into fields and draws the header and age
 * column, then layoutVaccine draws the group headers and chart columns from those same fields, so
 * it must run after reloadData. A Realm change listener and a tap on the name repeat that pair.
 * chartMode, toggled by the segment, is pushed into the age view.
 */
package jp.co.mivavio.vaccine.chart

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import io.realm.RealmChangeListener
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import jp.co.mivavio.vaccine.BaseActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.VaccineDetailActivity
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineEventData
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.rule.VaccineRule
import jp.co.mivavio.vaccine.util.DateUtil
import jp.co.mivavio.vaccine.util.SettingManager

class ChartFragment : Fragment() {

    lateinit var headerLayout: LinearLayout
    lateinit var vaccineLayout: LinearLayout
    lateinit var vaccineBackgroundLayout: ChartLineView
    lateinit var nameTextView: TextView
    lateinit var ageTextView: TextView
    lateinit var chartScrollView: ScrollView
    lateinit var rightScrollView: ScrollView
    lateinit var rightScrollContentView: FrameLayout
    lateinit var chartModeSegment: View
    lateinit var chartModeAgeTextView: TextView
    lateinit var chartModeMonthTextView: TextView

    /**
     * Kept so layoutChartMode can switch the mode of the existing age view without rebuilding it;
     * only reassigned when layoutAge builds a new view.
     */
    var chartAgeView: ChartAgeView? = null
    /**
     * 0 highlights the age label and 1 the month label; the same value is copied into the age
     * view.
     */
    private var chartMode: Int = 0

    private var baby: Baby? = null
    /**
     * Starts empty, so the header and column loops draw nothing until reloadData fills it.
     */
    private var vaccineGroups: List<VaccineGroup> = ArrayList()
    /**
     * Left unchanged when no baby is selected, because reloadVaccineEvents returns before
     * assigning.
     */
    private var vaccineEventData: VaccineEventData? = null
    /**
     * Held so it can be removed before re-registering and again in onDestroy.
     */
    private var realmChangeListener: RealmChangeListener<Realm>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chart, container, false)

        nameTextView = view.findViewById(R.id.name_text_view)
        ageTextView = view.findViewById(R.id.age_text_view)
        headerLayout = view.findViewById(R.id.chart_header_layout)
        vaccineLayout = view.findViewById(R.id.chart_vaccine_layout)
        vaccineBackgroundLayout = view.findViewById(R.id.chart_vaccine_background_layout)
        chartScrollView = view.findViewById(R.id.chart_scroll_view)
        rightScrollView = view.findViewById(R.id.right_scroll_view)
        rightScrollContentView = view.findViewById(R.id.right_scroll_content_view)
        chartModeSegment = view.findViewById(R.id.chart_mode_segment)
        chartModeAgeTextView = view.findViewById(R.id.chart_mode_age_text_vew)
        chartModeMonthTextView = view.findViewById(R.id.chart_mode_month_text_view)

        // reloadData creates the age view first, so the layoutChartMode call below can apply the
        // mode to it.
        reloadData()
        layoutVaccine()
        layoutChartMode()

        readyRealmChangeListener()

        // The age column follows the chart's vertical scroll and ignores touches itself
        chartScrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            rightScrollView.scrollTo(0, scrollY)
        }
        rightScrollView.setOnTouchListener { _, _ -> true }

        chartModeSegment.setOnClickListener {
            // Flips between 0 and 1; only the segment highlight and the age column change, and no
            // data is reloaded.
            chartMode = if (chartMode == 0) { 1 } else { 0 }
            layoutChartMode()
        }

        nameTextView.setOnClickListener {
            // Nothing is refreshed unless selectNextBaby returns true.
            if (RealmManager.shared.selectNextBaby(requireActivity().applicationContext)) {
                val activity = activity
                if (activity is BaseActivity) {
                    // When the host activity rebuilds itself, the local reload is skipped.
                    if (activity.recreateIfNeeded()) {
                        return@setOnClickListener
                    }
                }

                // layoutChartMode is not needed here, since layoutAge copies the current chartMode
                // into the new age view.
                reloadData()
                layoutVaccine()
            }
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both early returns make teardown do nothing when no listener was registered or no Realm
        // is available.
        val listener = realmChangeListener ?: return
        val realm = RealmManager.shared.getRealm() ?: return
        realm.removeChangeListener(listener)
    }

    //
    // private
    //
    private fun readyRealmChangeListener() {
        // Removing the earlier listener keeps a second call from registering two listeners that
        // would each reload.
        val oldListener = realmChangeListener
        if (oldListener != null) {
            RealmManager.shared.getRealm()?.removeChangeListener(oldListener)
        }

        val listener = RealmChangeListener<Realm> {
            Log.d("HomeFragment", "RealmUpdated")
            // Refreshes the header and the age column, then the group headers and vaccine columns,
            // so doses recorded or edited elsewhere show at once.
            reloadData()
            layoutVaccine()
        }
        realmChangeListener = listener
        RealmManager.shared.getRealm()?.addChangeListener(listener)
    }

    private fun reloadData() {
        baby = RealmManager.shared.getBaby(context)
        // A detached fragment returns here, after baby is updated but before events, header and
        // age column are redrawn.
        vaccineGroups = SettingManager.shared.chartGroups(context ?: return)

        reloadVaccineEvents()

        layoutHeader()
        layoutAge()
    }

    private fun reloadVaccineEvents() {
        vaccineEventData = VaccineEventData(baby?.composeVaccineDic(vaccineGroups) ?: return)
    }

    private fun layoutHeader() {
        nameTextView.text = baby?.nickname

        // Without a birth date the age text is cleared while the nickname is still shown.
        val birthdayDate = baby?.getBirthdayDate() ?: run {
            ageTextView.text = ""
            return
        }
        val age = DateUtil.ageFromDate(birthdayDate, Date())

        val calendar = GregorianCalendar.getInstance()
        calendar.time = birthdayDate

        // Calendar.MONTH is zero-based, so a month index of 2 is shown as 3.
        val birthdayString = String.format(
            "%d年%d月%d日生まれ",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH)+1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        ageTextView.text = birthdayString + " " + age
    }

    private fun layoutVaccine() {
        layoutVaccineHeader()
        layoutChartVaccines()
    }

    private fun layoutVaccineHeader() {
        headerLayout.removeAllViews()
        for (vaccineGroup in vaccineGroups) {
            val context = context ?: return
            val headerView = ChartHeaderView(context)
            headerView.vaccineGroup = vaccineGroup
            // A group with no events gets an empty list, so its remaining count equals maxCount.
            val vaccines: List<BabyEvent> = vaccineEventData?.data?.get(vaccineGroup) ?: ArrayList()
            val doneCount = vaccines.filter{ it.vaccine().done }.size
            // The remaining dose count, for example maxCount 4 with 1 done gives 3.
            headerView.layoutLeftCount(vaccineGroup.maxCount() - doneCount)
            headerLayout.addView(headerView)
            headerView.setOnClickListener { showVaccineDetail(vaccineGroup) }
        }
    }

    private fun layoutChartVaccines() {
        Log.d("Chart Fragment", "layout chart vaccines")
        vaccineBackgroundLayout.removeAllViews()
        vaccineLayout.removeAllViews()
        // Both layouts are already cleared, so a missing or zero birthday leaves the chart empty
        // rather than stale.
        val birthday = baby?.getBirthday() ?: return
        if (birthday == 0) {
            return
        }

        val calendar = GregorianCalendar.getInstance()
        calendar.time = baby?.getBirthdayDate() ?: return
        // The same calendar instance goes to the background layout and to every rule built below.
        vaccineBackgroundLayout.birthday = calendar
        // Alternates per group, so the first background column gets false, the second true, and so
        // on, for striping.
        var even = false
        for (vaccineGroup in vaccineGroups) {
            Log.d("Chart Fragment", "layout chart vaccine group")

            val contextBackground = context ?: return
            val backgroundView = ChartVaccineBackgroundView(contextBackground)
            // The background and vaccine views each build their own rule from the same group and
            // calendar.
            backgroundView.rule = VaccineRule.rule(vaccineGroup, calendar)
            backgroundView.isEven = even
            vaccineBackgroundLayout.addView(backgroundView, backgroundView.layoutParams)

            val context = context ?: return
            val vaccineView = ChartVaccineView(context)
            vaccineView.rule = VaccineRule.rule(vaccineGroup, calendar)
            val events = vaccineEventData?.data?.get(vaccineGroup) ?: ArrayList()
            vaccineView.events = events

            // Both layouts get one child per group in the same order, so each background column
            // lines up with its vaccine column.
            vaccineLayout.addView(vaccineView, vaccineView.layoutParams)

            even = !even
        }
    }

    private fun layoutAge() {
        rightScrollContentView.removeAllViews()
        // Same birthday guard as layoutChartVaccines; the age column is already cleared when it
        // returns.
        val birthday = baby?.getBirthday() ?: return
        if (birthday == 0) {
            return
        }

        val calendar = GregorianCalendar.getInstance()
        calendar.time = baby?.getBirthdayDate() ?: return
        val ageView = ChartAgeView(context ?: return)
        ageView.birthday = calendar
        // The mode is copied at creation; later changes go through layoutChartMode.
        ageView.mode = chartMode
        chartAgeView = ageView
        rightScrollContentView.addView(ageView, ageView.layoutParams)
    }

    private fun layoutChartMode() {
        if (chartMode == 0) {
            chartModeAgeTextView.setBackgroundResource(R.drawable.fill_chart_mode)
            chartModeMonthTextView.background = null
        } else {
            chartModeAgeTextView.background = null
            chartModeMonthTextView.setBackgroundResource(R.drawable.fill_chart_mode)
        }
        // Safe calls because no age view exists until layoutAge has found a birthday.
        chartAgeView?.mode = chartMode
        chartAgeView?.invalidate()
    }

    private fun showVaccineDetail(vaccineGroup: VaccineGroup) {
        val intent = Intent(context, VaccineDetailActivity::class.java)
        // The detail screen receives the group id under the "group_id" key.
        intent.putExtra("group_id", vaccineGroup.id())
        startActivity(intent)
    }
}
