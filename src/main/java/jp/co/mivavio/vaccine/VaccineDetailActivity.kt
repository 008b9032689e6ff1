/*
 * Shows one vaccine group, chosen by the "group_id" intent extra, with its icon, name,
 * live/inactivated and injection/oral labels, an info page in a WebView and up to five dose rows.
 * onCreate binds the views and click handlers, then calls reloadData. reloadData rebuilds
 * vaccineEventData from the stored baby and hands this group's events to layoutTimes, which fills
 * the rows. A Realm change listener reruns reloadData after each database change, so the rows
 * follow edits made in the dialogs. Tapping a row opens an edit dialog for a recorded dose or an
 * input dialog for a new one.
 */
package jp.co.mivavio.vaccine

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.realm.Realm
import io.realm.RealmChangeListener

import java.util.Locale

import jp.co.mivavio.vaccine.dialog.EditVaccineDialogFragment
import jp.co.mivavio.vaccine.input.VaccineInputDialogFragment
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineEventData
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.util.SettingManager

class VaccineDetailActivity : AppCompatActivity() {
    /**
     * Set from the intent extra in onCreate, before any method that reads it runs.
     */
    lateinit var group: VaccineGroup
    /**
     * Each numbered triple of row container, status icon and date label is one dose slot, filled
     * from the matching index of the group's event list.
     */
    lateinit var vaccineCountView1: RelativeLayout
    lateinit var vaccineCountIcon1: ImageView
    lateinit var vaccineDateTextView1: TextView
    lateinit var vaccineCountView2: RelativeLayout
    lateinit var vaccineCountIcon2: ImageView
    lateinit var vaccineDateTextView2: TextView
    lateinit var vaccineCountView3: RelativeLayout
    lateinit var vaccineCountIcon3: ImageView
    lateinit var vaccineDateTextView3: TextView
    lateinit var vaccineCountView4: RelativeLayout
    lateinit var vaccineCountIcon4: ImageView
    lateinit var vaccineDateTextView4: TextView
    lateinit var vaccineCountView5: RelativeLayout
    lateinit var vaccineCountIcon5: ImageView
    lateinit var vaccineDateTextView5: TextView

    /**
     * Latest event data from reloadData, read by vaccineClicked and passed to the input dialog;
     * null until the first reload finds a baby.
     */
    var vaccineEventData: VaccineEventData? = null
    /**
     * Kept so the same instance can be removed later; Realm only removes a listener by reference.
     */
    private var realmChangeListener: RealmChangeListener<Realm>? = null

    override fun onDestroy() {
        // Detaches the listener so a Realm change after the activity is destroyed does not call
        // reloadData on its views.
        realmChangeListener?.let { listener ->
            RealmManager.shared.realm?.removeChangeListener(listener)
        }

        super.onDestroy()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_vaccine_detail)

        setSupportActionBar(findViewById(R.id.top_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        supportActionBar?.title = "詳細"

        // Without a group id the screen has nothing to show, so it closes before touching the
        // lateinit fields.
        val groupId = intent.getStringExtra("group_id")
        if (groupId == null) {
            finish()
            return
        }

        group = VaccineGroup(groupId)

        findViewById<ImageView>(R.id.icon_image_view).setImageResource(group.largeIconResource())
        findViewById<TextView>(R.id.name_text_view).text = group.vaccineName()

        findViewById<TextView>(R.id.type_text_view).let { textView ->
            textView.text = if (group.type.isLiveVaccine()) "生ワクチン" else "不活化"
            textView.setBackgroundResource(
                    if (group.type.isLiveVaccine()) R.drawable.fill_live_vaccine else R.drawable.fill_inactivated_vaccine
            )
        }

        findViewById<TextView>(R.id.injection_text_view).let { textView ->
            textView.text = if (group.type.isInjection()) "皮下接種" else "経口接種"
            // The label text is chosen by group.type.isInjection() and the background by
            // group.isInjection.
            textView.setBackgroundResource(
                    if (group.isInjection) R.drawable.fill_injection_vaccine else R.drawable.fill_oral_vaccine
            )
        }

        vaccineCountView1 = findViewById(R.id.vaccine_count_view1)
        vaccineCountIcon1 = findViewById(R.id.vaccine_count_icon1)
        vaccineDateTextView1 = findViewById(R.id.vaccine_date_text_view1)

        vaccineCountView2 = findViewById(R.id.vaccine_count_view2)
        vaccineCountIcon2 = findViewById(R.id.vaccine_count_icon2)
        vaccineDateTextView2 = findViewById(R.id.vaccine_date_text_view2)

        vaccineCountView3 = findViewById(R.id.vaccine_count_view3)
        vaccineCountIcon3 = findViewById(R.id.vaccine_count_icon3)
        vaccineDateTextView3 = findViewById(R.id.vaccine_date_text_view3)

        vaccineCountView4 = findViewById(R.id.vaccine_count_view4)
        vaccineCountIcon4 = findViewById(R.id.vaccine_count_icon4)
        vaccineDateTextView4 = findViewById(R.id.vaccine_date_text_view4)

        vaccineCountView5 = findViewById(R.id.vaccine_count_view5)
        vaccineCountIcon5 = findViewById(R.id.vaccine_count_icon5)
        vaccineDateTextView5 = findViewById(R.id.vaccine_date_text_view5)

        // Each row passes its zero-based index, which vaccineClicked compares with the number of
        // recorded events.
        vaccineCountView1.setOnClickListener {
            vaccineClicked(group, 0)
        }

        vaccineCountView2.setOnClickListener {
            vaccineClicked(group, 1)
        }

        vaccineCountView3.setOnClickListener {
            vaccineClicked(group, 2)
        }

        vaccineCountView4.setOnClickListener {
            vaccineClicked(group, 3)
        }

        vaccineCountView5.setOnClickListener {
            vaccineClicked(group, 4)
        }

        findViewById<WebView>(R.id.web_view).loadUrl(group.aboutUrl())

        // Fills the rows once now, since the listener added next only fires on later changes.
        reloadData()

        readyRealmChangeListener()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, so the event is treated as handled whatever its id.
        return true
    }

    // Replaces any previous listener so the view is reloaded whenever the realm changes
    private fun readyRealmChangeListener() {
        if (realmChangeListener != null) {
            RealmManager.shared.realm?.removeChangeListener(realmChangeListener!!)
        }

        realmChangeListener = RealmChangeListener {
            reloadData()
        }

        RealmManager.shared.realm?.addChangeListener(realmChangeListener!!)
    }

    private fun reloadData() {
        // With no stored baby the method returns early, and the rows keep whatever they showed
        // before.
        val baby = RealmManager.shared.getBaby(this) ?: return
        val dic = baby.composeVaccineDic(SettingManager.shared.sortedAllGroups(this))

        vaccineEventData = VaccineEventData(dic)

        // If this group has no entry in the composed data, the rows are left unchanged as well.
        val events = vaccineEventData?.data?.get(group) ?: return

        layoutTimes(group, events)
    }

    private fun layoutTimes(group: VaccineGroup, events: List<BabyEvent>) {
        // Row 1 is never hidden; rows 2 to 5 show only up to the group's maximum dose count, so a
        // group with maxCount 3 shows rows 1, 2 and 3.
        vaccineCountView2.visibility = if (group.maxCount() >= 2) View.VISIBLE else View.GONE
        vaccineCountView3.visibility = if (group.maxCount() >= 3) View.VISIBLE else View.GONE
        vaccineCountView4.visibility = if (group.maxCount() >= 4) View.VISIBLE else View.GONE
        vaccineCountView5.visibility = if (group.maxCount() >= 5) View.VISIBLE else View.GONE

        // A row is at full opacity when every earlier dose is recorded, so it and the next open
        // slot stand out and later slots are dimmed. With 2 events, icons 1 to 3 are at 1 and
        // icons 4 and 5 at 0.3.
        vaccineCountIcon1.alpha = 1f
        vaccineCountIcon2.alpha = if (events.size >= 1) 1f else 0.3f
        vaccineCountIcon3.alpha = if (events.size >= 2) 1f else 0.3f
        vaccineCountIcon4.alpha = if (events.size >= 3) 1f else 0.3f
        vaccineCountIcon5.alpha = if (events.size >= 4) 1f else 0.3f

        // Row N shows event N-1. If that event has no vaccine record, its date is set but the icon
        // keeps its previous image.
        if (events.size > 0) {
            val event = events[0]

            vaccineDateTextView1.text = dateString(event)
            event.vaccine()?.let {
                if (it.done) {
                    vaccineCountIcon1.setImageResource(R.drawable.done)
                } else {
                    vaccineCountIcon1.setImageResource(R.drawable.schedule)
                }
            }
        } else {
            vaccineCountIcon1.setImageResource(R.drawable.no1)
            vaccineDateTextView1.text = "--/--/--"
        }

        if (events.size > 1) {
            val event = events[1]
            vaccineDateTextView2.text = dateString(event)
            event.vaccine()?.let {
                if (it.done) {
                    vaccineCountIcon2.setImageResource(R.drawable.done)
                } else {
                    vaccineCountIcon2.setImageResource(R.drawable.schedule)
                }
            }
        } else {
            vaccineCountIcon2.setImageResource(R.drawable.no2)
            vaccineDateTextView2.text = "--/--/--"
        }

        if (events.size > 2) {
            val event = events[2]
            vaccineDateTextView3.text = dateString(event)
            event.vaccine()?.let {
                if (it.done) {
                    vaccineCountIcon3.setImageResource(R.drawable.done)
                } else {
                    vaccineCountIcon3.setImageResource(R.drawable.schedule)
                }
            }
        } else {
            vaccineCountIcon3.setImageResource(R.drawable.no3)
            vaccineDateTextView3.text = "--/--/--"
        }

        if (events.size > 3) {
            val event = events[3]
            vaccineDateTextView4.text = dateString(event)
            event.vaccine()?.let {
                if (it.done) {
                    vaccineCountIcon4.setImageResource(R.drawable.done)
                } else {
                    vaccineCountIcon4.setImageResource(R.drawable.schedule)
                }
            }
        } else {
            vaccineCountIcon4.setImageResource(R.drawable.no4)
            vaccineDateTextView4.text = "--/--/--"
        }

        if (events.size > 4) {
            val event = events[4]
            vaccineDateTextView5.text = dateString(event)
            event.vaccine()?.let {
                if (it.done) {
                    vaccineCountIcon5.setImageResource(R.drawable.done)
                } else {
                    vaccineCountIcon5.setImageResource(R.drawable.schedule)
                }
            }
        } else {
            vaccineCountIcon5.setImageResource(R.drawable.no5)
            vaccineDateTextView5.text = "--/--/--"
        }
    }

    private fun dateString(event: BabyEvent): String {
        // Turns the "yy/M/d" skeleton into the device locale's best order and separators before
        // formatting the event date.
        val format = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy/M/d")
        return android.text.format.DateFormat.format(format, event.eventDate).toString()
    }

    /**
     * A row index below the recorded count opens that event for editing, and any other row opens
     * the input dialog. With 2 events, tapping row 3 (number 2) gives 2 > 2 false and opens input.
     * Dimmed rows are still clickable and also go to input.
     */
    fun vaccineClicked(group: VaccineGroup, number: Int) {
        val count = vaccineEventData?.data?.get(group)?.size ?: 0
        if (count > number) {
            // Reads the list again rather than keeping the count's list; returns quietly if the
            // data is missing.
            val event = vaccineEventData?.data?.get(group)?.get(number) ?: return
            showVaccineEvent(event)
        } else {
            showVaccineInput(group)
        }
    }


    private fun showVaccineEvent(event: BabyEvent) {
        val fragment = EditVaccineDialogFragment()
        fragment.event = event
        // Uses the same fragment tag as showVaccineInput.
        fragment.show(supportFragmentManager, "vaccine_input")
    }


    private fun showVaccineInput(group: VaccineGroup) {
        val fragment = VaccineInputDialogFragment()
        // The baby is looked up again here, so it may be null if none is stored.
        fragment.baby = RealmManager.shared.getBaby(this)
        fragment.group = group
        fragment.vaccineEventData = vaccineEventData
        fragment.show(supportFragmentManager, "vaccine_input")
    }

}
