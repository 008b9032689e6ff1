/*
 * Holds the top-level helpers the list and dialog tests share, followed by the main list screen
 * tests. The helpers run the main looper, build midnight calendars relative to today, turn a
 * Calendar into the yyyymmdd integer that events store, write a vaccine event onto a baby inside a
 * realm transaction, launch MainActivity, and find a list row by its group name. The tests check
 * the baby header, the next-booking card, the per-group rows with their dose slots and
 * recommendations, the effect of tapping slots and rows, and switching babies with a theme change.
 */
package jp.co.mivavio.vaccine.list

import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.mivavio.vaccine.AppController
import jp.co.mivavio.vaccine.AppTestBase
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.VaccineDetailActivity
import jp.co.mivavio.vaccine.dialog.EditVaccineDialogFragment
import jp.co.mivavio.vaccine.input.VaccineInputDialogFragment
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyColor
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.BabyEventType
import jp.co.mivavio.vaccine.realm.Vaccination
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineMeta
import jp.co.mivavio.vaccine.realm.VaccineType
import jp.co.mivavio.vaccine.realm.VaccineType.*
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Runs every task queued on the paused main looper; tests call it after each action so posted UI
 * work is done before they assert.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Today moved by the given days and months (negative: back), at midnight. */
fun day(days: Int, months: Int = 0): Calendar = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    add(Calendar.MONTH, months); add(Calendar.DAY_OF_MONTH, days)
}

/**
 * The +1 turns Calendar's zero-based month into 1–12; for example, month index 11 and day 3 add 12
 * * 100 + 3 = 1203 to year * 10000.
 */
fun Calendar.number() = get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH)

/** Stores a vaccination event on the baby as the input dialog does. */
fun AppTestBase.storeDose(baby: Baby, date: Calendar, hour: Int, minute: Int, done: Boolean, vararg types: VaccineType): BabyEvent {
    val event = BabyEvent().apply {
        babyId = baby.babyId
        eventId = createEventId()
        type = BabyEventType.VACCINE
        setDatetime(date.number(), hour, minute)
        // Each type becomes one Vaccination with group index 0, in argument order; composeMeta
        // runs last, after every field is set.
        updateVaccine(VaccineMeta().also { m -> m.done = done; m.vaccinations = types.map { Vaccination(VaccineGroup(it, 0)) } })
        composeMeta()
    }
    // The add to baby.events has to happen inside a transaction on the realm the baby belongs to.
    realm.beginTransaction()
    baby.events.add(event)
    realm.commitTransaction()
    return event
}

/**
 * setup() takes the activity through create, start and resume and makes it visible; idle() then
 * lets any posted list loading finish.
 */
fun launchMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

/** The list row showing the group with this name, laid out by the list itself. */
fun MainActivity.row(name: String): View {
    val list = findViewById<ListView>(R.id.list_view)
    // populateItems makes the list create its children. first() returns the first laid-out row
    // with that name and throws if none has it.
    shadowOf(list).populateItems()
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.name_text_view).text == name }
}

/**
 * Throws if the view contains no TextView with that id.
 */
fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

@Config(qualifiers = "h1600dp")
class VaccineListTest : AppTestBase() {

    @Test
    fun listShowsHeaderNextBookingAndOneRowPerGroup() {
        // A birthday four months and fifteen days ago, which the header shows as 0歳4ヶ月.
        val birth = day(-15, -4)
        val baby = guestBaby(birthday = birth.number())
        val date = day(10)
        // One finished hepatitis B dose in the past, then a booking with seven vaccines, one more
        // than the card's six cells.
        storeDose(baby, day(-30), 10, 0, true, HEPATITIS_B)
        storeDose(baby, date, 9, 5, false, HIB, PNEUMOCOCCI, HEPATITIS_B, DPT_IPV, BCG, ROTA_VIRUS_1, MR)
        val activity = launchMain().get()
        val screen = activity.window.decorView

        assertEquals("はな", screen.text(R.id.name_text_view))
        assertEquals(String.format("%d年%d月%d日生まれ 0歳4ヶ月", birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1,
            birth.get(Calendar.DAY_OF_MONTH)), screen.text(R.id.age_text_view))

        // the next booked vaccination card: date, weekday, time and the first six vaccines
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.next_vaccine_view).visibility)
        assertEquals("${date.get(Calendar.YEAR)} ${date.get(Calendar.MONTH) + 1} ${date.get(Calendar.DAY_OF_MONTH)} 9:05",
            listOf(R.id.next_vaccine_year_text_view, R.id.next_vaccine_month_view, R.id.next_vaccine_day_view,
                R.id.next_vaccine_time_view).joinToString(" ") { screen.text(it) })
        // DAY_OF_WEEK counts from 1 for Sunday, so subtracting 1 indexes the Sunday-first string
        // of weekday names.
        assertEquals("日月火水木金土"[date.get(Calendar.DAY_OF_WEEK) - 1].toString(),
            screen.text(R.id.next_vaccine_weekday_view))
        val cells = listOf(R.id.next_vaccine_left_text0, R.id.next_vaccine_right_text0, R.id.next_vaccine_left_text1,
            R.id.next_vaccine_right_text1, R.id.next_vaccine_left_text2, R.id.next_vaccine_right_text2)
        // Only the first six vaccines of the booking fill the cells; the seventh, MR, is left out,
        // and the label for further vaccines is shown.
        assertEquals(listOf(HIB, PNEUMOCOCCI, HEPATITIS_B, DPT_IPV, BCG, ROTA_VIRUS_1).map { it.shortName() }, cells.map { screen.text(it) })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.next_vaccine_other_text_view).visibility)

        // one row per enabled group, with dose slots and the recommendation
        val list = screen.findViewById<ListView>(R.id.list_view)
        // Reads the order from the adapter so the check does not depend on which rows are laid
        // out.
        assertEquals(listOf("B型肝炎", "ロタウィルス１価", "ロタウィルス５価", "ヒブ"),
            (0..3).map { (list.adapter.getItem(it) as VaccineGroup).vaccineName() })
        val hepB = activity.row("B型肝炎")
        // The expected text is built with the default locale's best yy/M/d pattern, so the
        // assertion holds whatever the default locale is.
        val df = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yy/M/d")
        assertEquals(android.text.format.DateFormat.format(df, day(-30).time).toString(), hepB.text(R.id.vaccine_date_text_view1))
        assertEquals(android.text.format.DateFormat.format(df, date.time).toString(), hepB.text(R.id.vaccine_date_text_view2))
        assertEquals("--/--/--", hepB.text(R.id.vaccine_date_text_view3))
        assertEquals(R.drawable.done, shadowOf(hepB.findViewById<ImageView>(R.id.vaccine_count_icon1).drawable).createdFromResId)
        assertEquals(R.drawable.schedule, shadowOf(hepB.findViewById<ImageView>(R.id.vaccine_count_icon2).drawable).createdFromResId)
        // Hib: first dose from two months on (now), BCG from five months (soon), MR from a year
        val hib = activity.row("ヒブ")
        // Hib has four dose slots; the fifth is hidden.
        assertEquals(View.GONE, hib.findViewById<View>(R.id.vaccine_count_view5).visibility)
        assertEquals(View.VISIBLE, hib.findViewById<View>(R.id.vaccine_count_view4).visibility)
        assertTrue(hib.text(R.id.recommend_text_view).startsWith("1回目 おすすめ接種期間\n"))
        // The status text is written vertically, one character per line.
        assertEquals("お\nす\nす\nめ", hib.text(R.id.status_text_view))
        assertEquals("も\nう\nす\nぐ", activity.row("BCG").text(R.id.status_text_view))
        // At four months MR is not yet due, so its status is empty.
        assertEquals("", activity.row("MR").text(R.id.status_text_view))
    }

    @Test
    fun rowOpensDetailAndSlotsEditOrAddADose() {
        val baby = guestBaby()
        storeDose(baby, day(10), 9, 0, false, HIB)
        val activity = launchMain().get()
        val list = activity.findViewById<ListView>(R.id.list_view)

        // Position 3 is the Hib row, following the adapter order above; clicking it starts the
        // detail screen with the group's id as the group_id extra.
        shadowOf(list).performItemClick(3)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VaccineDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(VaccineGroup(HIB, 0).id(), intent.getStringExtra("group_id"))

        activity.row("ヒブ").findViewById<View>(R.id.vaccine_count_view1).performClick()
        idle()
        val edit = activity.supportFragmentManager.findFragmentByTag("vaccine_input") as EditVaccineDialogFragment
        // Tapping the slot of an existing dose opens the edit dialog on that same event object.
        assertSame(baby.events[0], edit.event)
        edit.dismiss()
        idle()

        // The third slot stays dimmed until a second dose is entered, and does not react.
        activity.row("ヒブ").findViewById<View>(R.id.vaccine_count_view3).performClick()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("vaccine_input"))

        // The next empty slot opens the input dialog for the group instead.
        activity.row("ヒブ").findViewById<View>(R.id.vaccine_count_view2).performClick()
        idle()
        val input = activity.supportFragmentManager.findFragmentByTag("vaccine_input") as VaccineInputDialogFragment
        assertEquals(VaccineGroup(HIB, 0), input.group)
    }

    /** Tapping the name switches to the next baby; a baby with another colour recreates the screen in its theme. */
    @Test
    fun nameSwitchesBabyAndRecreatesOnlyForAnotherColour() {
        // Two babies with ids a and b; the header shows a when the screen starts.
        guestBaby("はな", babyId = "a")
        guestBaby("そら", birthday = 0, babyId = "b")
        val controller = launchMain()
        val first = controller.get()

        first.findViewById<TextView>(R.id.name_text_view).performClick()
        idle()
        // The activity is the same instance, so only the header was refreshed, and the chosen
        // baby's id is stored in prefs.
        assertSame(first, controller.get())
        assertEquals("b", prefs.getString(AppController.PREF_KEY_SELECTED_BABY_ID, null))
        assertEquals("そら", first.window.decorView.text(R.id.name_text_view))
        // A birthday of 0 leaves the age text empty.
        assertEquals("", first.window.decorView.text(R.id.age_text_view))

        // Giving baby a a different colour in prefs makes the next switch recreate the activity,
        // so the controller then returns a new instance.
        prefs.edit().putInt("baby_color_a", BabyColor.BLUE.value).commit()
        first.findViewById<TextView>(R.id.name_text_view).performClick()
        idle()
        val second = controller.get()
        assertNotSame(first, second)
        assertEquals("はな", second.window.decorView.text(R.id.name_text_view))
        // resolveAttribute with resolveRefs set to true puts the final colour value into data,
        // which is compared with the blue baby colour.
        val primary = TypedValue().also { second.theme.resolveAttribute(R.attr.colorPrimary, it, true) }
        assertEquals(ContextCompat.getColor(second, R.color.baby_color_blue), primary.data)
    }
}
