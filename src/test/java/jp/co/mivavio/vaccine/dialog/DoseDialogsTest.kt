/*
 * Drives the dose input and edit dialogs on the main screen under Robolectric and checks what they
 * show and what they write to the baby's stored events. The private helpers work on the most
 * recently shown date or time picker, find dialog fragments by tag, click views inside them, read
 * the current step hosted in the input dialog's child container, and click or read ListView rows
 * through their Robolectric shadows. Each action is followed by idle(), so work the UI posts to
 * the main looper runs before the next assertion. The tests then read the BabyEvent objects
 * directly, along with the list card and rows.
 */
package jp.co.mivavio.vaccine.dialog

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.input.InputConfirmFragment
import jp.co.mivavio.vaccine.input.SelectVaccineFragment
import jp.co.mivavio.vaccine.list.day
import jp.co.mivavio.vaccine.list.idle
import jp.co.mivavio.vaccine.list.launchMain
import jp.co.mivavio.vaccine.list.number
import jp.co.mivavio.vaccine.list.row
import jp.co.mivavio.vaccine.list.storeDose
import jp.co.mivavio.vaccine.list.text
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType.HIB
import jp.co.mivavio.vaccine.realm.VaccineType.PNEUMOCOCCI
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The 1600dp height qualifier makes the screen tall enough that the lists lay out enough children
 * for row() and summary() to reach the rows they look up by position or name.
 */
@Config(qualifiers = "h1600dp")
class DoseDialogsTest : AppTestBase() {

    /**
     * Works on whichever dialog was shown last, so it must be called right after the action that
     * opens the date picker; the cast fails if some other dialog appeared later. Calendar.MONTH is
     * zero-based, which is the same base updateDate takes, so no adjustment is needed.
     */
    private fun pickDate(date: Calendar) = (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
        updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the picker's listener finish its posted work, such as opening the next picker or
        // saving, before the caller goes on.
        idle()
    }

    /**
     * Same contract as pickDate, but for the latest TimePickerDialog; the hour is on the 0–23
     * scale.
     */
    private fun pickTime(hour: Int, minute: Int) = (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        updateTime(hour, minute)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Returns null when no fragment with that tag is attached; the tests use this to check that a
     * dialog was dismissed.
     */
    private fun MainActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun DialogFragment.click(id: Int) {
        // requireView throws if the dialog has no view yet, and a missing id makes the
        // performClick call throw, so either failure stops the test.
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The input dialog shows its current step in R.id.input_fragment_container; the !! fails the
     * test when no step is there.
     */
    private fun DialogFragment.step(): Fragment = childFragmentManager.findFragmentById(R.id.input_fragment_container)!!

    private fun ListView.clickRow(position: Int) {
        // Goes through the list's item click listener at that adapter position, as a tap on the
        // row would.
        shadowOf(this).performItemClick(position)
        idle()
    }

    private fun ListView.summary(position: Int): String {
        // populateItems makes the list create its child views; getChildAt then matches an adapter
        // position only while every row fits on screen.
        shadowOf(this).populateItems()
        return getChildAt(position).text(R.id.summary_text_view)
    }

    @Test
    fun addADoseThroughTheInputSteps() {
        val baby = guestBaby()
        val activity = launchMain().get()
        // Tapping the first dose slot of a group that has no doses opens the input dialog, tagged
        // vaccine_input, for that group.
        activity.row("ヒブ").findViewById<View>(R.id.vaccine_count_view1).performClick()
        idle()
        val input = activity.dialog("vaccine_input")!!
        assertEquals("ヒブ", input.requireView().text(R.id.title_text_view))

        // The schedule button leads to a date picker and then a time picker, so the two pick calls
        // must come in this order.
        input.click(R.id.schedule_book_button)
        val date = day(10)
        pickDate(date)
        pickTime(9, 5)
        // Once the time is chosen, the dialog moves on to the vaccine selection step and stays
        // visible.
        val select = input.step() as SelectVaccineFragment
        assertEquals(View.VISIBLE, input.requireView().visibility)
        val vaccines = select.requireView().findViewById<ListView>(R.id.list_view)
        // The row is chosen by its label, not by a fixed position in the catalogue.
        vaccines.clickRow(shadowOf(vaccines).findIndexOfItemContainingText("小児用肺炎球菌"))
        input.click(R.id.done_button)

        val confirm = input.step() as InputConfirmFragment
        val shown = confirm.requireView()
        assertEquals("接種予定内容確認", shown.text(R.id.title_text_view))
        assertEquals("はな", shown.text(R.id.nickname_text_view))
        // Calendar months are zero-based, hence the +1 in the expected date text.
        assertEquals(String.format("%d年%d月%d日", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
            date.get(Calendar.DAY_OF_MONTH)), shown.text(R.id.date_text_view))
        // Minutes are zero-padded, so hour 9 and minute 5 show as 9時05分.
        assertEquals("9時05分", shown.text(R.id.time_text_view))
        // The group the dialog was opened from comes first, followed by the vaccine added in the
        // selection step, one per line.
        assertEquals("ヒブ\n小児用肺炎球菌", shown.text(R.id.vaccine_text_view))
        input.click(R.id.done_button)

        assertNull(activity.dialog("vaccine_input"))
        // single() fails unless exactly one event was stored.
        val event = baby.events.single()
        assertEquals(baby.babyId, event.babyId)
        // Dates are stored as yyyymmdd integers, so the expected value goes through number().
        assertEquals(date.number(), event.date)
        assertEquals(9 to 5, event.hour to event.minute)
        assertFalse(event.vaccine().done)
        // Both vaccinations use group index 0 and keep the order shown on the confirm step; done
        // stays false because this is a booking.
        assertEquals(listOf(VaccineGroup(HIB, 0), VaccineGroup(PNEUMOCOCCI, 0)), event.vaccine().vaccinations.map { it.group })
        // the list reloads through the realm change listener
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.next_vaccine_view).visibility)
        // The list card shows the time as H:mm, without the units used on the confirm step.
        assertEquals("9:05", activity.window.decorView.text(R.id.next_vaccine_time_view))
        // The pneumococcal row now shows a date instead of the empty placeholder.
        assertTrue(activity.row("小児用肺炎球菌").text(R.id.vaccine_date_text_view1) != "--/--/--")
    }

    @Test
    fun editDateTimeVaccinesMemoAndMarkDone() {
        val baby = guestBaby()
        // Stores a booked Hib dose, not yet done, ten days ahead at 10:00; the edit button on the
        // next-vaccine card opens it.
        val event = storeDose(baby, day(10), 10, 0, false, HIB)
        val activity = launchMain().get()
        activity.findViewById<Button>(R.id.edit_next_vaccine_button).performClick()
        idle()
        val edit = activity.dialog("vaccine_input") as EditVaccineDialogFragment
        // The edit list's rows are, in order, date, time, vaccines and memo; the positions clicked
        // below rely on this order.
        val rows = edit.requireView().findViewById<ListView>(R.id.list_view)
        assertEquals("はな", edit.requireView().text(R.id.nickname_text_view))

        // Each edit is written to the event as soon as it is made: picking a date changes the date
        // and leaves the time alone.
        rows.clickRow(0)
        pickDate(day(12))
        assertEquals(day(12).number(), event.date)
        assertEquals(10 to 0, event.hour to event.minute)
        rows.clickRow(1)
        pickTime(14, 30)
        assertEquals(day(12).number(), event.date)
        // The time row's summary uses the H:mm form.
        assertEquals("14:30", rows.summary(1))

        rows.clickRow(2)
        // The vaccine chooser opens as its own dialog, tagged EditVaccine.
        val vaccines = activity.dialog("EditVaccine")!!
        val choices = vaccines.requireView().findViewById<ListView>(R.id.list_view)
        choices.clickRow(shadowOf(choices).findIndexOfItemContainingText("小児用肺炎球菌"))
        vaccines.click(R.id.ok_button)
        assertEquals("ヒブ\n小児用肺炎球菌", rows.summary(2))
        assertEquals(2, event.vaccine().vaccinations.size)

        rows.clickRow(3)
        val memo = activity.dialog("EditMemo")!!
        memo.requireView().findViewById<EditText>(R.id.memo_edit_text).setText("熱なし")
        memo.click(R.id.ok_button)
        assertEquals("熱なし", event.memo)
        assertEquals("熱なし", rows.summary(3))
        // After all these edits minorVersion is still 0, which leaves the event marked as not yet
        // synced.
        assertEquals(0, event.minorVersion)

        // Done on the edit dialog asks for the time the dose was actually given; confirming marks
        // it done, sets the hour to 15 and closes the dialog.
        edit.click(R.id.done_button)
        pickTime(15, 0)
        assertTrue(event.vaccine().done)
        assertEquals(15, event.hour)
        assertNull(activity.dialog("vaccine_input"))
        // With no booked dose left, the next-vaccine card is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.next_vaccine_view).visibility)
    }

    @Test
    fun deleteAsksFirst() {
        val event = storeDose(guestBaby(), day(10), 10, 0, false, HIB)
        val activity = launchMain().get()
        activity.findViewById<Button>(R.id.edit_next_vaccine_button).performClick()
        idle()
        val edit = activity.dialog("vaccine_input")!!

        // Delete opens a confirmation dialog tagged DELETE_CONFIRM; pressing its negative button
        // leaves the event untouched.
        edit.click(R.id.delete_button)
        (activity.dialog("DELETE_CONFIRM")!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(event.deleted)
        // The second attempt confirms with the positive button, which sets the event's deleted
        // flag; the test still reads the same object afterwards.
        edit.click(R.id.delete_button)
        (activity.dialog("DELETE_CONFIRM")!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(event.deleted)
        assertNull(activity.dialog("vaccine_input"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.next_vaccine_view).visibility)
        // The Hib row falls back to the placeholder once its only event is deleted.
        assertEquals("--/--/--", activity.row("ヒブ").text(R.id.vaccine_date_text_view1))
    }

    @Test
    fun theListCardMarksTheNextDoseDone() {
        val event = storeDose(guestBaby(), day(10), 10, 0, false, HIB)
        val activity = launchMain().get()
        // The card's done button goes straight to a time picker with no date step, so the event
        // keeps its booked date and only the hour changes.
        activity.findViewById<Button>(R.id.done_next_vaccine_button).performClick()
        idle()
        pickTime(11, 20)
        assertTrue(event.vaccine().done)
        assertEquals(day(10).number() to 11, event.date to event.hour)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.next_vaccine_view).visibility)
        // createdFromResId shows which resource the first slot's icon was loaded from, here the
        // done drawable.
        assertEquals(R.drawable.done, shadowOf(activity.row("ヒブ").findViewById<android.widget.ImageView>(R.id.vaccine_count_icon1).drawable).createdFromResId)
    }
}
