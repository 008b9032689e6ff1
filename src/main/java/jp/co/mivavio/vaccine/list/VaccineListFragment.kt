/*
 * Shows one baby's vaccination schedule: a header with nickname, birthday and age, a card for the
 * next vaccine event, and a list of the enabled vaccine groups fed to VaccineListAdapter. Data
 * flows reloadBaby, then layoutHeader, then readyVaccineGroup (enabled groups, then events), then
 * reloadData, which rebuilds the event map, lays out the card and pushes groups, events and
 * birthday to the adapter. A Realm change listener reruns reloadData after any write, including
 * the one doneEvent commits, and onDestroy removes it. Taps open a detail activity, an edit or
 * input dialog, or a time picker.
 */
package jp.co.mivavio.vaccine.list

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import io.realm.Realm
import io.realm.RealmChangeListener

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import jp.co.mivavio.vaccine.BaseActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.VaccineDetailActivity
import jp.co.mivavio.vaccine.dialog.EditVaccineDialogFragment
import jp.co.mivavio.vaccine.input.VaccineInputDialogFragment
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineEventData
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.util.DateUtil
import jp.co.mivavio.vaccine.util.DatetimeUtil
import jp.co.mivavio.vaccine.util.SettingManager

class VaccineListFragment: Fragment(), VaccineListAdapter.OnVaccineClickListener {

    /**
     * Request code matched in onActivityResult; only RESULT_OK with this code rereads groups after
     * the order editor closes.
     */
    val REQUEST_EDIT_ORDER = 834

    /**
     * Reread from RealmManager in reloadBaby; when null the header shows no age and
     * reloadVaccineEvents leaves the events unchanged.
     */
    var baby: Baby? = null
    /**
     * Built from baby.composeVaccineDic; the adapter and the input dialog receive it, and
     * vaccineClicked indexes it by group and then by dose number.
     */
    private var vaccineEventData: VaccineEventData? = null
    /**
     * Null hides the whole next-vaccine card in layoutNextVaccine.
     */
    private var nextVaccineEvent: BabyEvent? = null
    /**
     * Enabled groups from SettingManager, replaced only by readyVaccineGroup; the adapter receives
     * this list in reloadData.
     */
    private var vaccineGroups: List<VaccineGroup> = ArrayList()

    lateinit var listView: ListView
    /**
     * Created with the fragment, not the view, so the same adapter is reattached when the view is
     * recreated.
     */
    private val adapter = VaccineListAdapter()

    lateinit var nameTextView: TextView
    lateinit var ageTextView: TextView

    lateinit var nextVaccineView: View
    lateinit var nextVaccineYearTextView: TextView
    lateinit var nextVaccineMonthTextView: TextView
    lateinit var nextVaccineDayTextView: TextView
    lateinit var nextVaccineWeekdayTextView: TextView
    lateinit var nextVaccineTimeTextView: TextView
    lateinit var nextVaccineLeftCell0: ViewGroup
    lateinit var nextVaccineLeftCell1: ViewGroup
    lateinit var nextVaccineLeftCell2: ViewGroup
    lateinit var nextVaccineLeftImage0: ImageView
    lateinit var nextVaccineLeftImage1: ImageView
    lateinit var nextVaccineLeftImage2: ImageView
    lateinit var nextVaccineLeftText0: TextView
    lateinit var nextVaccineLeftText1: TextView
    lateinit var nextVaccineLeftText2: TextView
    lateinit var nextVaccineRightCell0: ViewGroup
    lateinit var nextVaccineRightCell1: ViewGroup
    lateinit var nextVaccineRightCell2: ViewGroup
    lateinit var nextVaccineRightImage0: ImageView
    lateinit var nextVaccineRightImage1: ImageView
    lateinit var nextVaccineRightImage2: ImageView
    lateinit var nextVaccineRightText0: TextView
    lateinit var nextVaccineRightText1: TextView
    lateinit var nextVaccineRightText2: TextView
    lateinit var nextVaccineOtherTextView: TextView
    lateinit var editNextVaccineButton: Button
    lateinit var doneNextVaccineButton: Button

    // reloads the list whenever the realm changes
    private var realmChangeListener: RealmChangeListener<Realm>? = null

    /**
     * Removes the listener from whatever realm RealmManager holds now; with no realm open it
     * returns without removing anything.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (realmChangeListener != null) {
            val realm = RealmManager.shared.realm ?: return
            realm.removeChangeListener(realmChangeListener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * All lateinit views are bound before readyRealmChangeListener and reloadBaby run, because
     * layoutHeader and layoutNextVaccine write to them and would throw
     * UninitializedPropertyAccessException if called earlier.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("VaccineListFragment", "onCreateView")

        val view = inflater.inflate(R.layout.fragment_vaccine_list, container, false)

        listView = view.findViewById(R.id.list_view)
        nameTextView = view.findViewById(R.id.name_text_view)
        ageTextView = view.findViewById(R.id.age_text_view)
        nextVaccineView = view.findViewById(R.id.next_vaccine_view)
        nextVaccineYearTextView = view.findViewById(R.id.next_vaccine_year_text_view)
        nextVaccineMonthTextView = view.findViewById(R.id.next_vaccine_month_view)
        nextVaccineDayTextView = view.findViewById(R.id.next_vaccine_day_view)
        nextVaccineWeekdayTextView = view.findViewById(R.id.next_vaccine_weekday_view)
        nextVaccineTimeTextView = view.findViewById(R.id.next_vaccine_time_view)
        nextVaccineLeftCell0 = view.findViewById(R.id.next_vaccine_left_cell0)
        nextVaccineLeftCell1 = view.findViewById(R.id.next_vaccine_left_cell1)
        nextVaccineLeftCell2 = view.findViewById(R.id.next_vaccine_left_cell2)
        nextVaccineLeftImage0 = view.findViewById<ImageView>(R.id.next_vaccine_left_image0)
        nextVaccineLeftImage1 = view.findViewById<ImageView>(R.id.next_vaccine_left_image1)
        nextVaccineLeftImage2 = view.findViewById<ImageView>(R.id.next_vaccine_left_image2)
        nextVaccineLeftText0 = view.findViewById<TextView>(R.id.next_vaccine_left_text0)
        nextVaccineLeftText1 = view.findViewById<TextView>(R.id.next_vaccine_left_text1)
        nextVaccineLeftText2 = view.findViewById<TextView>(R.id.next_vaccine_left_text2)
        nextVaccineRightCell0 = view.findViewById(R.id.next_vaccine_right_cell0)
        nextVaccineRightCell1 = view.findViewById(R.id.next_vaccine_right_cell1)
        nextVaccineRightCell2 = view.findViewById(R.id.next_vaccine_right_cell2)
        nextVaccineRightImage0 = view.findViewById(R.id.next_vaccine_right_image0)
        nextVaccineRightImage1 = view.findViewById(R.id.next_vaccine_right_image1)
        nextVaccineRightImage2 = view.findViewById(R.id.next_vaccine_right_image2)
        nextVaccineRightText0 = view.findViewById(R.id.next_vaccine_right_text0)
        nextVaccineRightText1 = view.findViewById(R.id.next_vaccine_right_text1)
        nextVaccineRightText2 = view.findViewById(R.id.next_vaccine_right_text2)
        nextVaccineOtherTextView = view.findViewById(R.id.next_vaccine_other_text_view)
        editNextVaccineButton = view.findViewById(R.id.edit_next_vaccine_button)
        doneNextVaccineButton = view.findViewById(R.id.done_next_vaccine_button)

        adapter.onVaccineClickListener = this
        listView.adapter = adapter
        // The row position indexes adapter.vaccineGroups directly; a null list makes the tap do
        // nothing.
        listView.setOnItemClickListener { _, _, position, _ ->
            val group = adapter.vaccineGroups?.get(position)
            if (group == null) {
                return@setOnItemClickListener
            }
            showVaccineDetail(group)
        }

        view.findViewById<View>(R.id.sort_layout).setOnClickListener {
            startActivityForResult(Intent(context, EditVaccineOrderActivity::class.java), REQUEST_EDIT_ORDER)
        }

        // When selectNextBaby returns true, a BaseActivity that recreates itself builds a new
        // fragment that loads the new baby, so this one stops; otherwise the header, groups and
        // list reload in place.
        nameTextView.setOnClickListener {
            if (RealmManager.shared.selectNextBaby(activity!!.applicationContext)) {
                (activity as? BaseActivity)?.let { activity ->
                    if (activity.recreateIfNeeded()) {
                        return@setOnClickListener
                    }
                }
                reloadBaby()
            }
        }
        readyRealmChangeListener()
        reloadBaby()

        return view
    }

    /**
     * Groups are reread from settings before reloadData so the list follows the new order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_ORDER -> {
                readyVaccineGroup()
                reloadData()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Any earlier listener is removed first so repeated calls do not stack listeners that each run
     * reloadData; if no realm is open the listener is created but never registered.
     */
    private fun readyRealmChangeListener() {
        if (realmChangeListener != null) {
            RealmManager.shared.realm?.removeChangeListener(realmChangeListener)
        }

        realmChangeListener = RealmChangeListener { _ ->
            Log.d("HomeFragment", "RealmUpdated")
            reloadData()
        }

        val realm = RealmManager.shared.realm
        if (realm != null) {
            realm.addChangeListener(realmChangeListener)
        }
    }

    /**
     * Order matters: the header needs the new baby, and reloadData needs the groups that
     * readyVaccineGroup loads.
     */
    private fun reloadBaby() {
        baby = RealmManager.shared.getBaby(context)
        layoutHeader()
        readyVaccineGroup()
        reloadData()
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1: March is stored as 2 and shown as 3 in the
     * birthday text, which is followed by the age string from DateUtil.
     */
    private fun layoutHeader() {

        nameTextView.text = baby?.nickname
        // A missing birthday clears the age text and returns, leaving the nickname already set.
        val date = baby?.birthdayDate ?: run {
            ageTextView.text = ""
            return
        }

        val age = DateUtil.ageFromDate(date, Date())
        val calendar = GregorianCalendar.getInstance()
        calendar.time = date
        val birthday = String.format("%d年%d月%d日生まれ", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
        ageTextView.text = "$birthday $age"
    }

    private fun layoutNextVaccine() {
        if (nextVaccineEvent == null) {
            nextVaccineView.visibility = View.GONE
            return
        }

        Log.d("VaccineListFragment", "layout next vaccine")

        val nextVaccine = nextVaccineEvent ?: return

        val calendar = GregorianCalendar.getInstance()
        // The calendar is used only to find the weekday; year, month and day shown come from the
        // event's own fields.
        calendar.time = nextVaccine.eventDate

        nextVaccineYearTextView.text = nextVaccine.year.toString()
        nextVaccineMonthTextView.text = nextVaccine.month.toString()
        nextVaccineDayTextView.text = nextVaccine.day.toString()

        val weekday = DateUtil.Weekday.valueOf(calendar.get(Calendar.DAY_OF_WEEK))
        nextVaccineWeekdayTextView.text = context?.getString(weekday.shortStringId())

        // Minutes are zero-padded, so hour 9 and minute 5 show as "9:05".
        nextVaccineTimeTextView.text = String.format("%d:%02d", nextVaccine.hour, nextVaccine.minute)

        // Cells interleave left and right so indexes 0 to 5 fill row by row: L0, R0, L1, R1, L2,
        // R2; images and texts follow the same order.
        val cells = listOf(
            nextVaccineLeftCell0, nextVaccineRightCell0,
            nextVaccineLeftCell1, nextVaccineRightCell1,
            nextVaccineLeftCell2, nextVaccineRightCell2
        )
        val images = listOf(
            nextVaccineLeftImage0, nextVaccineRightImage0,
            nextVaccineLeftImage1, nextVaccineRightImage1,
            nextVaccineLeftImage2, nextVaccineRightImage2
        )
        val texts = listOf(
            nextVaccineLeftText0, nextVaccineRightText0,
            nextVaccineLeftText1, nextVaccineRightText1,
            nextVaccineLeftText2, nextVaccineRightText2
        )

        var index = 0
        val vaccinations = nextVaccine.vaccine().vaccinations
        // Worked case with 3 vaccinations: L0, R0 and L1 show; R1 is odd and equals the size, so
        // it goes INVISIBLE and the lone L1 keeps half width; L2 and R2 are GONE. With 2
        // vaccinations L1 and R1 are both GONE, so the second row collapses.
        for (cell in cells) {
            index++
            if ((index - 1) < vaccinations.size) {
                val vaccination = vaccinations[(index - 1)]
                val image = images[(index - 1)]
                val text = texts[(index - 1)]
                image.setImageResource(vaccination.group.smallIconResource())
                text.text = vaccination.group.shortName()
                cell.visibility = View.VISIBLE
            } else {
                // a right cell next to the last filled left cell keeps its space
                if ((index - 1) % 2 == 1 && (index - 1) == vaccinations.size) {
                    cell.visibility = View.INVISIBLE
                } else {
                    cell.visibility = View.GONE
                }
            }

            // Stops after the sixth cell, so at most six vaccinations are shown.
            if (index > 5) {
                break
            }
        }

        // The extra text shows only when more than six vaccinations exist; INVISIBLE keeps its
        // space in the layout.
        if (vaccinations.size > 6) {
            nextVaccineOtherTextView.visibility = View.VISIBLE
        } else {
            nextVaccineOtherTextView.visibility = View.INVISIBLE
        }

        // Both handlers read nextVaccineEvent when tapped, not when set, and are reassigned on
        // each layout.
        editNextVaccineButton.setOnClickListener {
            showVaccineEvent(nextVaccineEvent!!)
        }

        doneNextVaccineButton.setOnClickListener {
            doneEvent(nextVaccineEvent!!)
        }

        nextVaccineView.visibility = View.VISIBLE
        Log.d("VaccineListFragment", "layout next vaccine end")
    }

    /**
     * A detached fragment has no context, so this returns and keeps the old groups and events.
     */
    private fun readyVaccineGroup() {
        // get groups
        val setting = SettingManager.shared
        val context = context ?: return
        vaccineGroups = setting.enableGroups(context)

        reloadVaccineEvents()
    }

    /**
     * Rebuilds the group-to-events map and the next event from the current baby and groups.
     */
    private fun reloadVaccineEvents() {
        val baby = this.baby
        if (baby == null) {
            Log.d("VaccineList", "no baby")
            return
        }
        val vaccineEventDic = baby.composeVaccineDic(vaccineGroups)
        this.vaccineEventData = VaccineEventData(vaccineEventDic)

        nextVaccineEvent = this.baby!!.nextVaccineEvent()
    }

    /**
     * Events are rebuilt first so the card and the adapter show the same data; this is also the
     * body of the realm change listener.
     */
    private fun reloadData() {
        reloadVaccineEvents()
        layoutNextVaccine()
        adapter.vaccineGroups = vaccineGroups
        adapter.vaccineEventData = vaccineEventData
        val calendar = GregorianCalendar.getInstance()
        // Assumes a baby is loaded; if none is selected, reloadData throws here even though
        // reloadVaccineEvents returned quietly. A baby with no birthday gives the adapter null.
        adapter.birthday = baby!!.birthdayDate?.let { calendar.time = it; calendar }
        adapter.notifyDataSetChanged()
    }

    // OnVaccineClickListener
    override fun vaccineClicked(group: VaccineGroup, number: Int) {
        val vaccineCount = vaccineEventData?.data?.get(group)?.size ?: 0
        if (vaccineCount > number) {
            val event = vaccineEventData?.data?.get(group)?.get(number)
            if (event == null) {
                return
            }
            showVaccineEvent(event)
        } else {
            showVaccineInput(group)
        }
    }

    /**
     * Both dialogs share the tag "vaccine_input".
     */
    private fun showVaccineEvent(event: BabyEvent) {
        val dialog = EditVaccineDialogFragment()
        dialog.event = event
        dialog.show(fragmentManager!!, "vaccine_input")
    }

    /**
     * The dialog gets the baby, the group and the current event map so it can place the new dose.
     */
    private fun showVaccineInput(group: VaccineGroup) {
        val dialog = VaccineInputDialogFragment()
        dialog.baby = baby
        dialog.group = group
        dialog.vaccineEventData = vaccineEventData
        dialog.show(fragmentManager!!, "vaccine_input")
    }

    /**
     * The detail activity receives the group id under the extra key "group_id".
     */
    private fun showVaccineDetail(group: VaccineGroup) {
        val intent = Intent(context, VaccineDetailActivity::class.java)
        intent.putExtra("group_id", group.id())
        startActivity(intent)
    }

    /**
     * The picker starts at the event's hour and minute in 24-hour mode. On confirm, the date part
     * comes from datetime2 through dateInt and only the time is replaced; committing the
     * transaction fires the realm listener, which runs reloadData.
     */
    private fun doneEvent(event: BabyEvent) {
        val dialog = TimePickerDialog(
            context,
            TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                val vaccine = event.vaccine()
                vaccine.done = true

                // done is set before this check, so if no realm is open the flag is changed on
                // the vaccine copy but never written.
                val realm = RealmManager.shared.realm ?: return@OnTimeSetListener
                // The event update, meta recompute, timestamps and datetime are written in one
                // transaction, so the listener sees them together.
                realm.beginTransaction()
                event.updateVaccine(vaccine)
                event.composeMeta()
                event.modifiedAt = Date().time
                event.minorVersion = 0
                event.setDatetime(DatetimeUtil.shared().dateInt(event.datetime2), hourOfDay, minute)
                realm.commitTransaction()
            },
            event.hour,
            event.minute,
            true
        )
        dialog.show()
    }
}
