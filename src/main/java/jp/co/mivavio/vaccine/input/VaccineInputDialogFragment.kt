/*
 * Runs a step-by-step input flow for recording one vaccine event for a baby inside a full-screen
 * dialog. The flow goes from a state choice (booked or done) to a date picker, then a time picker,
 * then a vaccine choice, then a confirmation screen. Each step's result is kept in this fragment's
 * fields and handed to the next child fragment. On confirmation it builds a BabyEvent with vaccine
 * metadata and appends it to the baby's event list inside a Realm transaction. The caller must set
 * baby and group before the dialog is shown.
 */
package jp.co.mivavio.vaccine.input

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.BabyEventType
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.Vaccination
import jp.co.mivavio.vaccine.realm.VaccineEventData
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineMeta
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar

@Suppress("SpellCheckingInspection")
class VaccineInputDialogFragment : DialogFragment(),
        SelectStateFragment.OnSelectStateListener,
        SelectVaccineFragment.OnSelectVaccineListener,
        InputConfirmFragment.OnConfirmInputListener {

    /**
     * Owner of the new event; without it inputConfirmed saves nothing.
     */
    var baby: Baby? = null
    /**
     * Vaccine whose name the first screen shows; if null, showSelectState returns and no child
     * screen appears.
     */
    var group: VaccineGroup? = null
    var vaccineEventData: VaccineEventData? = null

    // データピッカーの選択結果
    var isBook = false
    var year = 0
    /**
     * Kept 1-based (January is 1), unlike the picker's 0-based month.
     */
    var month = 0
    var day = 0
    var hour = 0
    var minute = 0
    var selectedVaccineGroups: List<VaccineGroup> = arrayListOf()

    // region LifeCycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // タイトルなしに設定
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window fills the screen with a transparent background, so only the inflated layout
        // is visible.
        dialog?.window?.let {
            it.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setLayout(MATCH_PARENT, MATCH_PARENT)
        }

        val v = inflater.inflate(R.layout.fragment_vaccine_input_dialog, null, true)

        // Back press and outside taps do not close the dialog; only the cancel button or a
        // completed confirmation dismiss it.
        isCancelable = false
        v.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }
        // 一つ目のフラグメント表示
        showSelectState()

        return v
    }

    override fun onStart() {
        super.onStart()
    }
    // endregion LifeCycle


    // region State
    /**
     * 状態選択
     */
    private fun showSelectState() {
        // Returns before creating any fragment when group is null.
        val fragment = SelectStateFragment.newInstance(group?.vaccineName() ?: return)
        fragment.listener = this
        childFragmentManager.beginTransaction()
                .replace(R.id.input_fragment_container, fragment)
                .commit()

    }

    /**
     * 状態選択での[予約]
     */
    @SuppressLint("NewApi")
    override fun onSelectBook() {
        // True means a booking, which later limits the date range to the future and saves the
        // vaccination as not done.
        isBook = true
        showDatePicker()
    }

    /**
     * 状態選択での[完了]
     */
    @SuppressLint("NewApi")
    override fun onSelectDone() {
        isBook = false
        showDatePicker()
    }


    private fun showDatePicker() {
        // The dialog's own view is hidden while the pickers are on top; showSelectVaccine shows it
        // again, and so does cancelling either picker, which leaves the state screen in place.
        view?.visibility = View.INVISIBLE
        val cal = GregorianCalendar.getInstance()
        val year = cal.get(GregorianCalendar.YEAR)
        val month = cal.get(GregorianCalendar.MONTH)
        val dayOfMonth = cal.get(GregorianCalendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(activity!!, { _, selectedYear, selectedMonth, selectedDay ->
            this.year = selectedYear
            // The picker's month is 0-based, so March arrives as 2 and is stored as 3, which the
            // packed date in inputConfirmed needs.
            this.month = selectedMonth+1
            this.day = selectedDay

            showTimePicker()
        }, year, month, dayOfMonth)
        datePickerDialog.datePicker.firstDayOfWeek = Calendar.SUNDAY
        // 日付の範囲を制限
        if (isBook) {
            // A booking can only be today or later; a completed vaccination can only be today or
            // earlier.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis()
        } else {
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        }

        datePickerDialog.setOnCancelListener { this.view?.visibility = View.VISIBLE }
        datePickerDialog.show()
    }

    private fun showTimePicker() {
        val cal = GregorianCalendar.getInstance()
        val hour = cal.get(GregorianCalendar.HOUR_OF_DAY)
        // Integer division rounds the start minute down to a multiple of 5, so 17:43 opens at
        // 17:40; the last argument selects 24-hour mode.
        val minute = (cal.get(GregorianCalendar.MINUTE)/5 * 5)
        val timePickerDialog = TimePickerDialog(activity!!, { _, selectedHour, selectedMinute ->
            this.hour = selectedHour
            this.minute = selectedMinute

            showSelectVaccine()
        }, hour, minute, true)
        timePickerDialog.setOnCancelListener { this.view?.visibility = View.VISIBLE }
        timePickerDialog.show()
    }

    // endregion State

    /**
     * VaccineSelect
     */
    private fun showSelectVaccine() {
        val fragment = SelectVaccineFragment()
        fragment.group = group
        fragment.listener = this
        childFragmentManager.beginTransaction()
                .replace(R.id.input_fragment_container, fragment)
                .commit()
        view?.visibility = View.VISIBLE
    }

    /**
     * Passes every value gathered so far to the confirmation screen, which calls inputConfirmed
     * back through the listener.
     */
    override fun vaccineSelected(vaccineGroups: List<VaccineGroup>) {
        selectedVaccineGroups = vaccineGroups

        val fragment = InputConfirmFragment()
        fragment.baby = baby
        fragment.isBook = isBook
        fragment.year = year
        fragment.month = month
        fragment.day = day
        fragment.hour = hour
        fragment.minute = minute
        fragment.selectedVaccineGroups = selectedVaccineGroups
        fragment.listener = this
        childFragmentManager.beginTransaction()
                .replace(R.id.input_fragment_container, fragment)
                .commit()

    }

    override fun inputConfirmed() {
        Log.d("VaccineInput", "confirmed")
        val event = BabyEvent().apply {
            // With no baby the apply block returns from inputConfirmed, so nothing is saved and
            // the dialog stays open. The dialog's baby is named explicitly: a bare "baby" here is
            // the new event's own (still unknown) owner.
            babyId = this@VaccineInputDialogFragment.baby?.babyId ?: return
            eventId = createEventId()
            type = BabyEventType.VACCINE
        }
        // The date is packed as year*10000+month*100+day, so 2024-03-05 becomes 20240305. Set
        // outside apply, where year, month, day, hour and minute would be the new event's own.
        event.setDatetime(year*10000+month*100+day, hour, minute)
        Log.d("VaccineInput", "datetime2 = ${event.datetime2}")


        VaccineMeta().apply {
            // Booked entries are saved as not done, completed ones as done.
            done = !isBook
            // Each selected group becomes one Vaccination, in selection order.
            vaccinations = selectedVaccineGroups.mapTo(ArrayList<Vaccination>()) { Vaccination(it) }
            event.updateVaccine(this)
        }
        event.composeMeta()

        // realmに追加
        val realm = RealmManager.shared.getRealm(context)
        realm?.beginTransaction()

        // The append runs between begin and commit so that it is written as part of the
        // transaction.
        baby?.events?.add(event)

        realm?.commitTransaction()

        dismiss()


    }

}
