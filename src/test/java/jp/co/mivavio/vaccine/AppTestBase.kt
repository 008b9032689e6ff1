package jp.co.mivavio.vaccine

import android.content.Context
import io.realm.Realm
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.LinkInfo
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineSync
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The in-memory store and RealmManager's cached preferences live for the whole JVM, while
 * Robolectric gives each test a fresh application: every test starts from an empty store.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * !! makes a missing Realm fail right here rather than somewhere in the test body.
     */
    val realm: Realm get() = RealmManager.shared.getRealm(app)!!
    val prefs get() = app.getSharedPreferences(AppController.PREF_NAME, Context.MODE_PRIVATE)

    @Before
    fun emptyStore() {
        // toList() copies the results first, so deleting does not change the collection being
        // iterated.
        realm.beginTransaction()
        // Events are separate objects from their babies, so they are deleted by their own type.
        for (type in listOf(BabyEvent::class.java, Baby::class.java, LinkInfo::class.java)) {
            realm.where(type).findAll().toList().forEach { it.deleteFromRealm() }
        }
        realm.commitTransaction()
        // Reached by reflection through the field name "pref". Renaming that field breaks this
        // line only at run time.
        RealmManager::class.java.getDeclaredField("pref").apply { isAccessible = true }.set(RealmManager.shared, null)
        // Reset so a sync flag left set by an earlier test does not carry into this one.
        VaccineSync.shared().isSyncing = false
    }

    /** Stores a guest account with one baby, as SetupBabyActivity registers it. */
    fun guestBaby(nickname: String = "はな", birthday: Int = 20240510, babyId: String = "guest-1"): Baby {
        val baby = Baby().apply {
            userId = "guest"
            this.babyId = babyId
            this.nickname = nickname
            this.birthday = birthday
        }
        realm.beginTransaction()
        // Only the first guest baby adds the account, so later babies share that one LinkInfo.
        if (realm.where(LinkInfo::class.java).count() == 0L) realm.copyToRealm(LinkInfo().apply { userId = "guest" })
        realm.copyToRealm(baby)
        realm.commitTransaction()
        return baby
    }

    /** Stores a vaccination of [group] on [date] (yyyyMMdd, [hour]:00) on the baby, done or booked. */
    fun vaccineEvent(baby: Baby, group: jp.co.mivavio.vaccine.realm.VaccineGroup, date: Int, done: Boolean, hour: Int = 10): BabyEvent {
        val event = BabyEvent().apply {
            babyId = baby.babyId
            eventId = createEventId()
            type = jp.co.mivavio.vaccine.realm.BabyEventType.VACCINE
            setDatetime(date, hour, 0)
            updateVaccine(jp.co.mivavio.vaccine.realm.VaccineMeta().also {
                it.done = done
                it.vaccinations = listOf(jp.co.mivavio.vaccine.realm.Vaccination(group))
            })
            composeMeta()
        }
        realm.beginTransaction()
        baby.events.add(event)
        realm.commitTransaction()
        return event
    }

    /** Runs the main looper (and its clock) until [value] gives non-null; OkHttp answers on its own thread. */
    fun <T> await(value: () -> T?): T {
        // 200 rounds of 50 ms allow about 10 s. Sleeping lets the OkHttp thread answer, and
        // idleFor advances the main looper's clock so posted callbacks run.
        repeat(200) {
            value()?.let { return it }
            Thread.sleep(50)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
        return value() ?: throw AssertionError("timed out")
    }
}
