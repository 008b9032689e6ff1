/*
 * Tests VaccineSync against HTTP servers on the local machine. The cases are uploading unsynced
 * doses for a linked user and applying the babies and events the server sends, sending nothing for
 * guest data, ignoring or rolling back unusable replies, and choosing between a server copy and a
 * newer local edit. useServer points the app at a server through prefs. linked stores a LinkInfo
 * with version numbers and babies owned by its user. The tests wait with await until its block
 * returns a non-null value.
 */
package jp.co.mivavio.vaccine.realm

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import jp.co.mivavio.vaccine.AppController
import jp.co.mivavio.vaccine.AppTestBase
import linkserver.SyncServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTestBase() {

    private val hib = VaccineGroup(VaccineType.HIB, 0)

    /**
     * commit() writes synchronously, so the next sync already reads the new url.
     */
    private fun useServer(url: String) = prefs.edit().putString(AppController.PREF_KEY_SERVER_URL, url).commit()

    /**
     * In one transaction: the versions are set on the copy returned by copyToRealm, and each baby
     * gets userId user-1 before it is copied.
     */
    private fun linked(main: Int = 1, minor: Int = 1, vararg babies: Baby): LinkInfo {
        val info = LinkInfo().apply { userId = "user-1"; linkId = "link-1"; linkToken = "token-1" }
        realm.beginTransaction()
        realm.copyToRealm(info).apply { mainVersion = main; minorVersion = minor }
        babies.forEach { realm.copyToRealm(it.apply { userId = "user-1" }) }
        realm.commitTransaction()
        return info
    }

    /**
     * The nickname starts out equal to the id, so a nickname changed by sync is easy to see.
     */
    private fun baby(id: String) = Baby().apply { babyId = id; nickname = id }

    @Test
    fun linkedDoseIsUploadedAndServersBabiesAndEventsAreApplied() {
        // The server moved to main version 2 (e.g. restored), so it answers with everything it has.
        val server = SyncServerStandIn(0).seed("""{"link_id":"link-1","link_token":"token-1","user_id":"user-1","main_version":2,
            "babies":[{"baby_id":"b1","nickname":"Hana","birthday":20240510,"sex":1},
                      {"baby_id":"b2","nickname":"Sora","birthday":20220301,"sex":0}],
            "events":[{"event_id":"e2","baby_id":"b2","date":20220601,"time":"10:00","datetime":"20220601 10:00",
                       "datetime2":1654045200000,"memo":"","left_time":0,"right_time":0,"amount":0,"value":0,
                       "image_url":"","type":29,"meta":""}]}""").start()
        // The server is stopped in finally, so a failing assertion does not leave it running.
        try {
            useServer(server.url)
            val b1 = baby("b1")
            val info = linked(1, 1, b1)
            // Added afterwards: unsynced (minor version 0); the realm change listener uploads it.
            val dose = vaccineEvent(b1, hib, 20240710, done = true)
            assertEquals(0, dose.minorVersion)
            // Waits until the upload gives the dose a non-zero minor version.
            await { dose.minorVersion.takeIf { it != 0 } }

            // After the upload the dose carries the server's minor version.
            assertEquals(server.getMinorVersion("link-1"), dose.minorVersion)
            val onServer = server.getEvents("link-1")
            assertEquals(setOf("e2", dose.eventId), (0 until onServer.length()).map { onServer.getJSONObject(it).getString("event_id") }.toSet())
            // No stored event is left at minor version 0, so the downloaded e2 is stored as synced
            // as well.
            assertEquals(0L, realm.where(BabyEvent::class.java).equalTo("minorVersion", 0).count())
            // The LinkInfo moves to the server's main version 2 and to the new minor version.
            assertEquals(listOf(2, dose.minorVersion), listOf(info.mainVersion, info.minorVersion))
            val b2 = realm.where(Baby::class.java).equalTo("babyId", "b2").findFirst()!!
            assertEquals(listOf("Sora", "user-1"), listOf(b2.nickname, b2.userId))
            assertEquals(listOf("e2"), b2.events.map { it.eventId })
            // The existing local baby b1 takes the nickname Hana from the server in place of its
            // id.
            assertEquals("Hana", b1.nickname)
        } finally {
            server.stop()
        }
    }

    /** A local server answering every sync with [reply]; counts the requests. */
    private class FixedServer : AutoCloseable {
        /**
         * Volatile because the server's handler thread reads it while the test thread sets it.
         */
        @Volatile var reply = ""
        val hits = AtomicInteger()
        /**
         * Port 0 binds a free loopback port. Every request under /vaccine_sync is counted and
         * answered with status 200 and the current reply.
         */
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/vaccine_sync") { ex ->
                hits.incrementAndGet()
                val bytes = reply.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        /**
         * Built from the bound port, so each instance gets its own url.
         */
        val url get() = "http://127.0.0.1:${http.address.port}/"
        override fun close() = http.stop(0)
    }

    @Test
    fun guestDosesAreNotSent() {
        FixedServer().use { server ->
            server.reply = """{"status":200,"main_version":1,"minor_version":9}"""
            useServer(server.url)
            val dose = vaccineEvent(guestBaby(), hib, 20240710, done = true)
            // isSyncing is false straight after the call, so no sync is left running for this
            // guest-only data.
            VaccineSync.shared().sync()
            assertFalse(VaccineSync.shared().isSyncing)
            // Gives any background request about half a second and lets posted work run;
            // afterwards there must be no hits and the dose must still be at minor version 0.
            repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            assertEquals(listOf(0, 0), listOf(server.hits.get(), dose.minorVersion))
        }
    }

    @Test
    fun replyBehindTheLinkIsIgnoredAndMalformedReplyRolledBack() {
        FixedServer().use { server ->
            useServer(server.url)
            // The local link is at main version 2, minor version 5.
            val info = linked(2, 5)
            val b9 = """{"baby_id":"b9","nickname":"Nene","birthday":20240101,"sex":1,"created_at":1,"deleted":false}"""
            // The first reply has an older main version, the second a lower minor version, and the
            // third is malformed.
            val replies = listOf(
                """{"status":200,"main_version":1,"minor_version":9,"data":{"baby":[$b9]}}""",
                """{"status":200,"main_version":2,"minor_version":4,"data":{"baby":[$b9]}}""",
                // A valid baby, then an event without event_id: nothing of the reply may stay.
                """{"status":200,"main_version":2,"minor_version":6,"data":{"baby":[$b9],"baby_event":[{"baby_id":"b9"}]}}""")
            for ((i, reply) in replies.withIndex()) {
                server.reply = reply
                VaccineSync.shared().setLastSyncedDate(0)
                VaccineSync.shared().sync()
                // Waits until this round's request has reached the server and the sync has
                // finished.
                await { Unit.takeIf { server.hits.get() == i + 1 && !VaccineSync.shared().isSyncing } }
                // After every reply no baby is stored, and the link keeps versions 2 and 5.
                assertEquals(0L, realm.where(Baby::class.java).count())
                assertEquals(listOf(2, 5), listOf(info.mainVersion, info.minorVersion))
            }
        }
    }

    @Test
    fun serverCopyOlderThanLocalEditIsNotApplied() {
        // A local edit with its own memo at minor version 3.
        val dose = vaccineEvent(guestBaby(), hib, 20240710, done = true).apply { memo = "local"; minorVersion = 3 }
        // The server copy has a different memo and minor version 4.
        val json = dose.toJson().put("memo", "server").put("minor_version", 4)
        // Its modified_at is one second before the local edit's, so it is not applied.
        dose.updateFromJson(json.put("modified_at", dose.modifiedAt - 1000))
        // The newer local edit stays and is marked for upload again.
        assertEquals(listOf("local", 0), listOf(dose.memo, dose.minorVersion))
        // One second after the local edit, so the server memo and minor version 4 replace the
        // local values.
        dose.updateFromJson(json.put("modified_at", dose.modifiedAt + 1000))
        assertEquals(listOf("server", 4), listOf(dose.memo, dose.minorVersion))
    }
}
