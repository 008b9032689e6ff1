/*
 * Binds vaccine groups to the rows of a list view, one row per group, with up to five dose slots
 * and a recommended period for the next dose. The adapter's public fields hold the groups, the
 * event data that maps each group to its recorded events, the birthday and a tap listener, and
 * getView reads them again on every call. getView inflates or recycles a row and keeps the row's
 * looked-up views in a ViewHolder stored in the row's tag. It then calls layout and setListener on
 * that holder. layout fills the slots from the events in list order, and layoutRecommend sets the
 * highlight state from the done doses, the birthday and the period returned by VaccineRule. Rows
 * stay unfilled until the groups and event data are set, and a missing birthday only hides the
 * recommendation.
 */
package jp.co.mivavio.vaccine.list

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.VaccineEventData
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.rule.VaccineRule
import java.util.Calendar
import java.util.Locale

/**
 * A BaseAdapter whose item positions index vaccineGroups directly.
 */
class VaccineListAdapter : BaseAdapter() {
    /**
     * Holds the row's child views so a recycled row can be bound again without searching the view
     * tree. A field stays null if the layout lacks the matching id, and every use goes through a
     * safe call, so a missing view is skipped without an error.
     */
    class ViewHolder {
        var iconImageView : ImageView? = null
        var nameTextView : TextView? = null
        var statusView : View? = null
        var statusIcon : ImageView? = null
        var statusTextView : TextView? = null
        var recommendTextView : TextView? = null

        var vaccineCountView1 : RelativeLayout? = null
        var vaccineCountIcon1 : ImageView? = null
        var vaccineDateTextView1 : TextView? = null
        var vaccineCountView2 : RelativeLayout? = null
        var vaccineCountIcon2 : ImageView? = null
        var vaccineDateTextView2 : TextView? = null
        var vaccineCountView3 : RelativeLayout? = null
        var vaccineCountIcon3 : ImageView? = null
        var vaccineDateTextView3 : TextView? = null
        var vaccineCountView4 : RelativeLayout? = null
        var vaccineCountIcon4 : ImageView? = null
        var vaccineDateTextView4 : TextView? = null
        var vaccineCountView5 : RelativeLayout? = null
        var vaccineCountIcon5 : ImageView? = null
        var vaccineDateTextView5 : TextView? = null

        /**
         * Sets the group icon and name, then the dose slots, then the recommendation and status
         * strip. The last two steps read the same event list but write separate views, so their
         * order does not matter.
         */
        fun layout(group : VaccineGroup, events : List<BabyEvent>, birthday : Calendar?) {
            iconImageView?.setImageResource(group.largeIconResource())
            nameTextView?.text = group.vaccineName()
            layoutTimes(group, events)
            layoutRecommend(group, events, birthday)
        }

        /**
         * Listeners are attached again on each bind because each closure captures the group.
         * Without this, a recycled row would report taps for the group it showed before.
         */
        fun setListener(group : VaccineGroup, listener : OnVaccineClickListener?) {
            // Taps count only while the slot's icon is at full alpha (layoutTimes dims the icons,
            // not the slots). The number passed to the listener is the zero-based slot index.
            vaccineCountView1?.setOnClickListener {
                if (vaccineCountIcon1?.alpha == 1.0f) {
                    listener?.vaccineClicked(group, 0)
                }
            }
            vaccineCountView2?.setOnClickListener {
                if (vaccineCountIcon2?.alpha == 1.0f) {
                    listener?.vaccineClicked(group, 1)
                }
            }
            vaccineCountView3?.setOnClickListener {
                if (vaccineCountIcon3?.alpha == 1.0f) {
                    listener?.vaccineClicked(group, 2)
                }
            }
            vaccineCountView4?.setOnClickListener {
                if (vaccineCountIcon4?.alpha == 1.0f) {
                    listener?.vaccineClicked(group, 3)
                }
            }
            vaccineCountView5?.setOnClickListener {
                if (vaccineCountIcon5?.alpha == 1.0f) {
                    listener?.vaccineClicked(group, 4)
                }
            }
        }

        private fun layoutTimes(group : VaccineGroup, events : List<BabyEvent>) {
            // Slot 1 is always visible, and the others appear only up to maxCount. For example,
            // maxCount 3 hides slots 4 and 5 with GONE, so the row closes up around them.
            vaccineCountView2?.visibility = if (group.maxCount() < 2) View.GONE else View.VISIBLE
            vaccineCountView3?.visibility = if (group.maxCount() < 3) View.GONE else View.VISIBLE
            vaccineCountView4?.visibility = if (group.maxCount() < 4) View.GONE else View.VISIBLE
            vaccineCountView5?.visibility = if (group.maxCount() < 5) View.GONE else View.VISIBLE

            // The first slot is never dimmed, so the first dose can be tapped even when no events
            // exist.
            vaccineCountIcon1?.alpha = 1.0f
            // Slot n is shown at full strength once n - 1 events are recorded, which makes it the
            // next dose to enter. For example, with 2 events, slots 1 to 3 are full and slots 4
            // and 5 are dimmed to 0.3.
            vaccineCountIcon2?.alpha = if(events.size >= 1) 1.0f else 0.3f
            vaccineCountIcon3?.alpha = if(events.size >= 2) 1.0f else 0.3f
            vaccineCountIcon4?.alpha = if(events.size >= 3) 1.0f else 0.3f
            vaccineCountIcon5?.alpha = if(events.size >= 4) 1.0f else 0.3f

            // Each slot n reads events[n - 1] if it exists. Otherwise it shows the numbered
            // placeholder icon and "--/--/--". Each branch sets every field, because a recycled
            // row still holds the previous group's values. The one exception is an event whose
            // vaccine() is null, which leaves the icon as it was.
            if(events.size > 0) {
                val e = events[0]
                vaccineDateTextView1?.text = dateString(e)
                val m = e.vaccine()
                if(m != null) {
                    if(m.done) {
                        vaccineCountIcon1?.setImageResource(R.drawable.done)
                    } else {
                        vaccineCountIcon1?.setImageResource(R.drawable.schedule)
                    }
                }
            } else {
                vaccineCountIcon1?.setImageResource(R.drawable.no1)
                vaccineDateTextView1?.text = "--/--/--"
            }
            if(events.size > 1) {
                val e = events[1]
                vaccineDateTextView2?.text = dateString(e)
                val m = e.vaccine()
                if(m != null) {
                    if(m.done) {
                        vaccineCountIcon2?.setImageResource(R.drawable.done)
                    } else {
                        vaccineCountIcon2?.setImageResource(R.drawable.schedule)
                    }
                }
            } else {
                vaccineCountIcon2?.setImageResource(R.drawable.no2)
                vaccineDateTextView2?.text = "--/--/--"
            }
            if(events.size > 2) {
                val e = events[2]
                vaccineDateTextView3?.text = dateString(e)
                val m = e.vaccine()
                if(m != null) {
                    if(m.done) {
                        vaccineCountIcon3?.setImageResource(R.drawable.done)
                    } else {
                        vaccineCountIcon3?.setImageResource(R.drawable.schedule)
                    }
                }
            } else {
                vaccineCountIcon3?.setImageResource(R.drawable.no3)
                vaccineDateTextView3?.text = "--/--/--"
            }
            if(events.size > 3) {
                val e = events[3]
                vaccineDateTextView4?.text = dateString(e)
                val m = e.vaccine()
                if(m != null) {
                    if(m.done) {
                        vaccineCountIcon4?.setImageResource(R.drawable.done)
                    } else {
                        vaccineCountIcon4?.setImageResource(R.drawable.schedule)
                    }
                }
            } else {
                vaccineCountIcon4?.setImageResource(R.drawable.no4)
                vaccineDateTextView4?.text = "--/--/--"
            }
            if(events.size > 4) {
                val e = events[4]
                vaccineDateTextView5?.text = dateString(e)
                val m = e.vaccine()
                if(m != null) {
                    if(m.done) {
                        vaccineCountIcon5?.setImageResource(R.drawable.done)
                    } else {
                        vaccineCountIcon5?.setImageResource(R.drawable.schedule)
                    }
                }
            } else {
                vaccineCountIcon5?.setImageResource(R.drawable.no5)
                vaccineDateTextView5?.text = "--/--/--"
            }
        }

        /**
         * Fills the recommendation text and the status strip. Every early return goes through
         * layoutNoRecommend, which clears the text and resets the strip, so a recycled row never
         * keeps the previous group's recommendation.
         */
        private fun layoutRecommend(group : VaccineGroup, events : List<BabyEvent>, birthday : Calendar?) {
            if(events.isNotEmpty()) {
                events[0].vaccine()?.done
            }
            // Latest event already done, and how many doses that covers
            var last : BabyEvent? = null
            var doneCount = 0
            // Scans from the newest slot back, so doneCount is the position of the last done event
            // plus one. With events [done, done, not done], the loop stops at index 1, giving
            // doneCount 2 and last = events[1]. Undone events after it do not count.
            for(i in events.indices.reversed()) {
                if(events[i].vaccine()?.done == true) {
                    last = events[i]
                    doneCount = i + 1
                    break
                }
            }
            // doneCount counts slot positions, so it can exceed maxCount only when more events are
            // stored than the group has doses. In that case there is no next dose to recommend.
            if(doneCount > group.maxCount()) {
                layoutNoRecommend()
                return
            }
            // The rule is built from the birthday, so without one no period is shown.
            if(birthday == null) {
                layoutNoRecommend()
                return
            }

            val rule = VaccineRule.rule(group, birthday)
            // Given the number of doses covered so far and the latest done event, the rule returns
            // a start and an optional end, or null when there is nothing to recommend.
            val recommend = rule.nextRecommendPeriod(doneCount, last)
            if(recommend == null) {
                layoutNoRecommend()
                return
            }

            // The skeleton "yy/M/d" is turned into the best matching pattern for the device
            // locale, so field order and separators follow that locale.
            val df = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy/M/d")
            // The dose number shown is doneCount + 1, so with two done doses the text labels the
            // third. When the period has no end, the end date is an empty string and the text ends
            // at the tilde.
            recommendTextView?.text = String.format("%d回目 おすすめ接種期間\n%s〜%s",
                    doneCount + 1,
                    android.text.format.DateFormat.format(df, recommend.first.time),
                    recommend.second?.let { android.text.format.DateFormat.format(df, it.time) } ?: "")

            val today = Calendar.getInstance()
            // The period is current once it has started, provided it has no end or has not yet
            // ended. With a null end, let yields null, and null != false is true, so an open-ended
            // period counts as current from its start.
            if(recommend.first < today && recommend.second?.let { today < it } != false) {
                layoutHighlightNow()
            } else {
                // Moving the start back one month makes the strip show the upcoming state during
                // the month before the period opens. The add runs after the text is formatted, so
                // the displayed start date is not affected.
                recommend.first.add(Calendar.MONTH, -1)
                if(recommend.first < today) {
                    layoutHighlightNext()
                } else {
                    layoutHighlightNone()
                }
            }
        }

        /**
         * Shared by every case that has no recommendation.
         */
        private fun layoutNoRecommend() {
            recommendTextView?.text = ""
            layoutHighlightNone()
        }

        private fun layoutHighlightNone() {
            statusView?.setBackgroundResource(R.drawable.vaccine_status_none)
            statusTextView?.text = ""
            // INVISIBLE rather than GONE keeps the icon's space, so the status text does not shift
            // between states.
            statusIcon?.visibility = View.INVISIBLE
        }

        private fun layoutHighlightNext() {
            statusView?.setBackgroundResource(R.drawable.vaccine_status_next)
            // One character per line, so the word "soon" reads vertically in the narrow status
            // strip.
            statusTextView?.text = "も\nう\nす\nぐ"
            statusIcon?.visibility = View.VISIBLE
        }

        private fun layoutHighlightNow() {
            statusView?.setBackgroundResource(R.drawable.vaccine_status_now)
            // One character per line, so the word "recommended" reads vertically in the status
            // strip.
            statusTextView?.text = "お\nす\nす\nめ"
            statusIcon?.visibility = View.VISIBLE
        }

        /**
         * Uses the same locale-derived pattern as the recommendation text, applied to the event's
         * eventDate.
         */
        private fun dateString(e : BabyEvent) : String {
            val df = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy/M/d")
            return android.text.format.DateFormat.format(df, e.eventDate).toString()
        }
    }

    /**
     * Rows in display order. getCount returns 0 while this is null.
     */
    var vaccineGroups : List<VaccineGroup>? = null
    /**
     * Its data map supplies the events for each group, in the order the slots read them.
     */
    var vaccineEventData : VaccineEventData? = null
    /**
     * The rule is built from this date, and a null value hides every recommendation.
     */
    var birthday : Calendar? = null

    /**
     * Passed to each row when it is bound, so a new listener reaches a row only when that row is
     * bound again.
     */
    var onVaccineClickListener : OnVaccineClickListener? = null

    override fun getCount(): Int {
        return vaccineGroups?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return vaccineGroups?.get(position)
    }

    /**
     * The position is used as the id, so ids do not follow a group when the groups list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A new row gets its holder stored in the tag, and a recycled row reuses that tag. If the tag
     * is not a ViewHolder, vh is null and the row is returned without being filled.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v : View
        var vh : ViewHolder?

        if (convertView == null) {
            val inflater = LayoutInflater.from(parent?.context)
            v = inflater.inflate(R.layout.vaccine_list_cell, parent, false)
            vh = createViewHolder(v)
            v.tag = vh
        } else {
            v = convertView
            vh = v.tag as? ViewHolder
        }

        val vaccines = vaccineGroups
        if (vaccines == null) {
            Log.d("VaccineListAdapter", "no vaccine groups")
            return v
        }

        // A null vaccineEventData, or a group missing from its map, returns the row without layout
        // or listeners, so a recycled row still shows what it showed last.
        val data = vaccineEventData?.data?.get(vaccines[position]) ?: return v
        vh?.layout(vaccines[position], data, birthday)
        vh?.setListener(vaccines[position], onVaccineClickListener)

        return v
    }

    /**
     * Runs once per inflated row. findViewById infers each field's type, and a missing id leaves
     * that field null.
     */
    private fun createViewHolder(v : View) : ViewHolder {
        val vh = ViewHolder()
        vh.iconImageView = v.findViewById(R.id.icon_image_view)
        vh.nameTextView = v.findViewById(R.id.name_text_view)
        vh.statusView = v.findViewById(R.id.status_view)
        vh.statusIcon = v.findViewById(R.id.status_icon)
        vh.statusTextView = v.findViewById(R.id.status_text_view)
        vh.recommendTextView = v.findViewById(R.id.recommend_text_view)

        vh.vaccineCountView1 = v.findViewById(R.id.vaccine_count_view1)
        vh.vaccineCountIcon1 = v.findViewById(R.id.vaccine_count_icon1)
        vh.vaccineDateTextView1 = v.findViewById(R.id.vaccine_date_text_view1)
        vh.vaccineCountView2 = v.findViewById(R.id.vaccine_count_view2)
        vh.vaccineCountIcon2 = v.findViewById(R.id.vaccine_count_icon2)
        vh.vaccineDateTextView2 = v.findViewById(R.id.vaccine_date_text_view2)
        vh.vaccineCountView3 = v.findViewById(R.id.vaccine_count_view3)
        vh.vaccineCountIcon3 = v.findViewById(R.id.vaccine_count_icon3)
        vh.vaccineDateTextView3 = v.findViewById(R.id.vaccine_date_text_view3)
        vh.vaccineCountView4 = v.findViewById(R.id.vaccine_count_view4)
        vh.vaccineCountIcon4 = v.findViewById(R.id.vaccine_count_icon4)
        vh.vaccineDateTextView4 = v.findViewById(R.id.vaccine_date_text_view4)
        vh.vaccineCountView5 = v.findViewById(R.id.vaccine_count_view5)
        vh.vaccineCountIcon5 = v.findViewById(R.id.vaccine_count_icon5)
        vh.vaccineDateTextView5 = v.findViewById(R.id.vaccine_date_text_view5)

        return vh
    }

    /**
     * Called from a row's slot click handlers with that row's group and slot index, so one
     * listener serves every row.
     */
    interface OnVaccineClickListener {
        fun vaccineClicked(group : VaccineGroup, number : Int)
    }
}
