/*
 * Keeps one process-wide Realm handle and the app's private preferences, reached through the
 * shared instance. getRealm lazily opens the default Realm and re-runs Realm.init when Realm was
 * not yet initialized. The baby queries build on it to find Baby records not marked deleted. The
 * selected baby is the id stored under "selected_baby_id": getBaby reads it and selectNextBaby
 * advances it in createdAt order.
 */
package jp.co.mivavio.vaccine.realm

import android.content.Context
import android.content.SharedPreferences

import io.realm.Realm

import jp.co.mivavio.vaccine.AppController

class RealmManager{

    companion object {

        @JvmStatic
        val shared = RealmManager()
    }

    var mainVersion = 1
    var realm: Realm? = null
        @JvmName("cachedRealm") get
        private set
    private var pref: SharedPreferences? = null
    private var context: Context? = null

    fun init(context: Context) {
        Realm.init(context)
        this.context = context
    }

    @JvmOverloads
    fun getRealm(context: Context? = null): Realm? {

        // The first successful instance is cached and returned from then on, whatever context
        // later callers pass.
        if (this.realm == null) {

            try {
                this.realm = Realm.getDefaultInstance()
            } catch (e: IllegalStateException) {

                // 未初期化の場合は、与えられたContextかアプリケーションのContextで初期化し直す

                val con: Context
                if (context != null) {
                    con = context
                } else {
                    // This returns null only when no context was passed and AppController supplies
                    // none. Only this fallback path stores the context for later preference
                    // access.
                    con = AppController.getInstance()?.applicationContext ?: return null
                    this.context = con
                }
                Realm.init(con)
                this.realm = Realm.getDefaultInstance()
            }
        }
        return this.realm
    }

    /**
     * The preferences are cached after the first call, so a context passed later is ignored. With
     * neither an argument nor a stored context, the !! throws.
     */
    private fun getPref(context: Context?): SharedPreferences? {
        if (pref == null) {
            val con = context ?: this.context
            pref = con!!.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)
        }
        return pref
    }

    /**
     * These two read the cached realm field directly instead of calling getRealm, so before any
     * getRealm call they give null and false.
     */
    fun getLinkInfo(): LinkInfo? = realm?.where(LinkInfo::class.java)?.findFirst()

    fun hasAccount(): Boolean {

        val count = realm?.where(LinkInfo::class.java)?.count()

        return (count != null && count > 0)
    }

    fun getOwnerOfEvent(event: BabyEvent): Baby? {
        val realm = getRealm() ?: return null
        // There is no deleted filter here, so an event still resolves to a baby that is marked
        // deleted.
        return realm.where(Baby::class.java).equalTo("babyId", event.babyId).findFirst()
    }

    fun getBaby(context: Context?): Baby? {

        val realm = getRealm(context)

        // Without any context no preference can be read, so this returns the oldest non-deleted
        // baby by createdAt.
        if (context == null && this.context == null) {
            return realm!!.where(Baby::class.java).equalTo("deleted", false).sort("createdAt").findFirst()
        }

        val pref = getPref(context) ?: context!!.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)

        val babyId = pref.getString("selected_baby_id", null)

        if (babyId == null) {
            return realm!!.where(Baby::class.java).equalTo("deleted", false).sort("createdAt").findFirst()
        } else {
            // If the stored id no longer matches a non-deleted baby, this falls back to any
            // non-deleted baby, unsorted, which is not necessarily the oldest.
            return realm!!.where(Baby::class.java).equalTo("deleted", false).equalTo("babyId", babyId).findFirst()
                    ?: realm.where(Baby::class.java).equalTo("deleted", false).findFirst()
        }
    }

    fun getBaby(context: Context?, babyId: String?): Baby? {

        val realm = getRealm(context)

        // babyId is ignored in this branch. first() throws IndexOutOfBoundsException on an empty
        // result, and here and below that is caught so the method returns null.
        if (context == null && this.context == null) {
            return try {
                realm!!.where(Baby::class.java).equalTo("deleted", false).findAll().sort("createdAt").first()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
                null
            }

        } else if (babyId == null) {

            return try {
                realm!!.where(Baby::class.java).equalTo("deleted", false).findAll().sort("createdAt").first()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
                null
            }

        } else {
            return realm!!.where(Baby::class.java).equalTo("deleted", false).equalTo("babyId", babyId).findFirst()
                    ?: realm.where(Baby::class.java).equalTo("deleted", false).findFirst()
        }
    }

    fun getBabyCount(context: Context?): Int {
        val realm = getRealm(context)
        return realm!!.where(Baby::class.java).equalTo("deleted", false).findAll().size
    }

    fun selectNextBaby(context: Context?): Boolean {

        val realm = getRealm()

        val result = realm!!.where(Baby::class.java).equalTo("deleted", false).findAll().sort("createdAt")

        // With fewer than two babies there is nothing to switch to, so the selection stays
        // unchanged.
        if (result.size < 2) return false

        val currentBaby = getBaby(context) ?: return false

        val currentIndex = result.indexOf(currentBaby)
        // The index wraps around: with three babies and the current one at index 2, the next is 0.
        // An indexOf result of -1 also yields 0.
        val nextIndex = if (currentIndex == result.size - 1) 0 else currentIndex + 1

        // SHARED PREFERENCEに保存
        val nextBaby = result[nextIndex]

        val pref = getPref(context)!!
        // apply() writes to disk asynchronously, but the cached SharedPreferences reflects the new
        // id at once for the next getBaby call.
        pref.edit().putString("selected_baby_id", nextBaby!!.babyId).apply()

        return true
    }
}
