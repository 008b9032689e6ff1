/*
 * Shows a full-screen dialog for editing one BabyEvent that carries vaccine data. The dialog has a
 * header with the baby's icon and nickname, a four-row list (date, time, vaccine, memo), and
 * buttons to mark the event done, close the dialog or delete the event. The caller sets `event`
 * before the view is created, and every handler works on that same object: it opens a picker or
 * child dialog, then writes the change inside a Realm transaction that also stamps modifiedAt and
 * resets minorVersion to 0. In-place edits end with notifyDataSetChanged so EventAdapter re-reads
 * the shared event. Marking done and deleting dismiss the dialog instead of refreshing it.
 */
package jp.co.mivavio.vaccine.dialog

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.BabyColor
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.Vaccination
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineMeta
import jp.co.mivavio.vaccine.util.DateUtil
import jp.co.mivavio.vaccine.util.DatetimeUtil
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class EditVaccineDialogFragment : DialogFragment() {

    /**
     * Must be assigned before onCreateView runs. If it is null, the header, buttons and adapter
     * are never set up and the list stays empty, though the item click listener is still attached.
     */
    var event:BabyEvent? = null
    /**
     * Created in onCreateView only when event is non-null. The edit handlers call it after
     * committing so the rows show the new values.
     */
    private var adapter:EventAdapter? = null

    lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // These window settings are applied before inflation. They give the dialog no title bar
        // and a transparent background, and make it fill the screen in both directions.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // 全画面表示
        dialog?.window?.apply {
            // FLAG_FULLSCREEN is set under its own mask; other window flags are left as they are.
            setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val view = inflater.inflate(R.layout.fragment_edit_vaccine_dialog, container, false)
        listView = view.findViewById(R.id.list_view)
        event?.let {
            val baby = it.baby
            val babyIconView = view.findViewById<ImageView>(R.id.baby_icon_image_view)
            val iconResource = BabyColor.babyIconResource(baby.getBabyColor(context))
            babyIconView.setImageResource(iconResource)

            view.findViewById<TextView>(R.id.nickname_text_view).apply {
                text = baby.nickname
            }
            val button = view.findViewById<Button>(R.id.done_button)
            // The done button is hidden once the vaccine meta is already done, so completion can
            // be recorded only while the event is still pending.
            if (it.vaccine().done) {
                button.visibility = View.GONE
            } else {
                button.setOnClickListener {
                    doneEvent()
                }
            }

            view.findViewById<Button>(R.id.close_button).setOnClickListener {
                dismiss()
            }
            view.findViewById<Button>(R.id.delete_button).setOnClickListener {
                tryToDelete()
            }

            // The adapter gets the same BabyEvent reference, so changes written to the event are
            // visible to it without being copied across.
            adapter = EventAdapter().apply {
                this.event = this@EditVaccineDialogFragment.event
            }
            listView.adapter = adapter
        }
        // Positions follow EventAdapter's fixed row order: 0 date, 1 time, 2 vaccine, 3 memo. Any
        // other position does nothing.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            when(position) {
                0 -> { // 日付変更
                    editDate()
                }
                1 -> { // 時刻変更
                    editTime()
                }
                2 -> { // ワクチン変更
                    editVaccine()
                }
                3 ->  {// メモ
                    editMemo()
                }
           }
        }

        return view
    }



    /**
     * Opens a date picker seeded from eventDate. Saving keeps the event's current hour and minute,
     * so only the day changes.
     */
    private fun editDate() {
        val event = this.event ?: return
        val calendar = GregorianCalendar.getInstance().apply {
            time = event.eventDate
        }
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based, so the picked month goes to DateUtil.date with +1. A
        // pick in March arrives as selectedMonth 2 and is passed as 3.
        DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->

            val date = DateUtil.date(selectedYear, selectedMonth + 1, selectedDay, 0, 0)
            val realm = RealmManager.shared.realm
            realm?.beginTransaction()
            event.modifiedAt = Date().time
            event.minorVersion = 0
            event.setDatetime(DateUtil.toNumber(date), event.hour, event.minute)
            realm?.commitTransaction()
            adapter?.notifyDataSetChanged()
        }, year, month, day).show()
    }

    /**
     * Opens a 24-hour time picker at the event's current time. The date part comes from datetime2
     * via DatetimeUtil.dateInt, so only hour and minute change. If realm is null, the pick is
     * dropped without writing.
     */
    private fun editTime() {
        val event = this.event ?: return
        TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            val realm = RealmManager.shared.realm ?: return@OnTimeSetListener
            realm.beginTransaction()
            event.modifiedAt = Date().time
            event.minorVersion = 0
            event.setDatetime(DatetimeUtil.shared().dateInt(event.datetime2), hourOfDay, minute)
            realm.commitTransaction()
            adapter?.notifyDataSetChanged()
        }, event.hour, event.minute, true).show()

    }

    /**
     * Opens InputVaccineDialogFragment for the event's id, year and month. On confirmation, the
     * selection replaces the meta's vaccinations list.
     */
    private fun editVaccine() {
        val fragment = InputVaccineDialogFragment.newInstance(event!!.eventId, event!!.year, event!!.month)
        fragment.setListener(object: InputVaccineDialogFragment.OnFragmentInteractionListener{

            override fun onFragmentInteraction(selectedVaccine: List<VaccineGroup>) {
                val event = this@EditVaccineDialogFragment.event!!
                // If the event has no vaccine meta yet, a default one is used. Each selected
                // VaccineGroup becomes one Vaccination, in the order of the list.
                val meta = event.vaccine() ?: VaccineMeta.defaultMeta()
                meta.vaccinations = selectedVaccine.map {
                    Vaccination(it)
                }

                val realm = RealmManager.shared.realm
                realm?.beginTransaction()
                event.modifiedAt = Date().time
                event.minorVersion = 0
                // updateVaccine and then composeMeta run inside the same transaction, so the new
                // meta and the composed form are committed together.
                event.updateVaccine(meta)
                event.composeMeta()
                realm?.commitTransaction()

                adapter?.notifyDataSetChanged()
            }

        })
        fragment.show(fragmentManager!!, "EditVaccine")
    }

    /**
     * Opens InputMemoDialogFragment with the event type and current memo. The returned text
     * replaces memo, and the rows are redrawn.
     */
    private fun editMemo() {
        val event = this.event!!
        val fragment = InputMemoDialogFragment.newInstance(event.type, event.memo)
        fragment.setListener {
            val realm = RealmManager.shared.realm
            realm?.beginTransaction()
            event.modifiedAt = Date().time
            event.minorVersion = 0
            event.memo = it
            realm?.commitTransaction()
            adapter!!.notifyDataSetChanged()
        }
        fragment.show(fragmentManager!!, "EditMemo")
    }

    /**
     * Opens a 24-hour picker at the event's current time. On a pick, the meta's done flag is set
     * and the picked hour and minute replace the event's, keeping its date from datetime2. The
     * whole dialog is then dismissed rather than refreshed.
     */
    private fun doneEvent() {
        val event = this.event ?: return
        //event->meta の done を true にする
        TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            val meta = event.vaccine()
            meta.done = true
            val realm = RealmManager.shared.realm ?: return@OnTimeSetListener
            realm.beginTransaction()
            event.updateVaccine(meta)
            event.composeMeta()
            event.modifiedAt = Date().time
            event.minorVersion = 0
            event.setDatetime(DatetimeUtil.shared().dateInt(event.datetime2), hourOfDay, minute)
            realm.commitTransaction()
            dismiss()
        }, event.hour, event.minute, true).show()

    }

    /**
     * Deletion only flags the event as deleted, with a new modifiedAt and minorVersion 0, then
     * closes this dialog. Cancelling the confirmation leaves the event untouched.
     */
    private fun tryToDelete() {
        AlertDialogFragment.newInstance("確認", "削除しますか？", DialogInterface.OnClickListener { _, _ ->
            val realm = RealmManager.shared.realm
            realm?.beginTransaction()
            event!!.deleted = true
            event!!.modifiedAt = Date().time
            event!!.minorVersion = 0
            realm?.commitTransaction()
            dismiss()
        }).show(fragmentManager!!, "DELETE_CONFIRM")

    }

        /**
         * Confirmation dialog whose positive button runs the supplied listener. Title, message and
         * listener live in plain fields set by newInstance, not in fragment arguments.
         */
        class AlertDialogFragment: DialogFragment() {
        private var title:String? = null
        private var message:String? = null
        private var onDeleteClickListener: DialogInterface.OnClickListener? = null

        companion object {
            fun newInstance(title:String?, message:String?, onDeleteClickListener: DialogInterface.OnClickListener?):AlertDialogFragment {
                return AlertDialogFragment().apply {
                    this.title = title
                    this.message = message
                    this.onDeleteClickListener = onDeleteClickListener
                }
            }
        }

        /**
         * Clearing the listener on detach means this fragment no longer holds the caller's lambda,
         * or the event it captures, once detached.
         */
        override fun onDetach() {
            super.onDetach()
            onDeleteClickListener = null
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(activity).run {
                setTitle(title)
                setMessage(message)
                // With a null listener, the positive button still closes the dialog, just without
                // running any action.
                setPositiveButton("削除する", onDeleteClickListener)
                setNegativeButton("キャンセル", null)
                create()
            }
        }
    }



    /**
     * Fixed four-row adapter that shows a label and summary for one event. Each row's text is read
     * from the event whenever the row is drawn, so notifyDataSetChanged is enough to show edits.
     */
    class EventAdapter: BaseAdapter() {
        var event:BabyEvent? = null

        /**
         * A fresh row view is inflated on every call; convertView is never reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.cell_edit_event_list, parent, false)
            view.findViewById<TextView>(R.id.title_text_view).apply {
                text = getTitle(position)
            }
            view.findViewById<TextView>(R.id.summary_text_view).apply {
                text = getSummary(position)
            }

            return view
        }

        private fun getSummary(position: Int): String {
            if (position == 0) { // 日付
                return getDateString()
            } else if (position == 1) { // 時刻
                return getTimeString()
            } else if (position == 2) {
                // The vaccine row shows an empty summary when the event has no vaccine meta.
                val vaccine = event!!.vaccine() ?: return ""
                return vaccine.toVaccineString()
            } else if (position == 3) {
                return event!!.memo
            }

            return ""
        }

        private fun getDateString():String {
            // Numbers are not zero-padded, so month 3 and day 5 render as 3月5日.
            return String.format("%d年%d月%d日", event!!.year, event!!.month, event!!.day)
        }

        private fun getTimeString():String {
            // Minutes are zero-padded to two digits but hours are not, so hour 9 and minute 5 give
            // "9:05".
            return String.format("%d:%02d", event!!.hour, event!!.minute)
        }

        private fun getTitle(position:Int):String {
            if (position == 0) { // 日付
                return "日付"
            } else if (position == 1) { // 時刻
                return "時刻"
            } else if (position == 2) {
                return "ワクチン"
            } else if (position == 3) {
                return "メモ"
            }

            return ""
        }

        /**
         * Every row returns the same event object, whatever its position.
         */
        override fun getItem(position: Int): Any {
            return event!!
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * This count must stay in step with getTitle, getSummary and the position switch in
         * onCreateView's click listener.
         */
        override fun getCount(): Int {
            return 4
        }

    }

}
