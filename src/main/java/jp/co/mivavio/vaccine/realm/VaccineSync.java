/*
 * Keeps the local Realm records of babies and their events in step with a remote server through
 * one JSON POST endpoint. A regular sync uploads up to 100 of the newest unsent events (those with
 * minorVersion 0), then merges the server's babies, events and version pair into Realm. A timer
 * repeats this 30 seconds after each result while polling is enabled, and a Realm change listener
 * also starts an upload whenever unsent events are pending, limited by a per-sequence start
 * counter. forceSyncToApp fetches a whole link's data once and writes it, with a new LinkInfo, on
 * a background thread. The shared isSyncing flag, cleared on each result or after a two-minute
 * stale timeout, keeps sync() and change-driven uploads from overlapping.
 */
package jp.co.mivavio.vaccine.realm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import jp.co.mivavio.vaccine.AppController;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaccineSync {
    /**
     * Names each API call; endPoint gives the path appended to the base URL, so SYNC posts to base
     * + "vaccine_sync".
     */
    private enum VaccineApi {
        SYNC;

        public String endPoint() {
            switch (this) {
                case SYNC:
                    return "vaccine_sync";
            }
            // Reached only for a constant with no case; the switch has no default, so Java
            // requires this return.
            return "";
        }
    }

    /**
     * Values of the "status" field in a server reply; postApi maps the number to a constant, and
     * only SUCCESS lets a sync store data.
     */
    private enum ApiStatusCode {
        LOCAL_ERROR(100),
        INVALID_URL(101),
        INVALID_PARAMS(102),
        HTTP_REQUEST_ERROR(103),
        INVALID_RESPONSE(104),
        SUCCESS(200),
        CREATED_DEFFERENT_USER_ID(301),
        ALREADY_TRANSFFERED(302),
        ERROR(400),
        NEED_RESTORE(401),
        NEED_RESTORE_USER(402),
        INVALID_TOKEN(403),
        INVALID_HASH(404);


        private final int id;
        ApiStatusCode(int value) {
            id = value;
        }
        public int rawValue() { return id; }

        /**
         * Linear search by raw value; an unknown status such as 999 maps to LOCAL_ERROR and so
         * counts as a failed sync. It overloads, not replaces, the built-in valueOf(String).
         */
        public static ApiStatusCode valueOf(int i) {
            for ( ApiStatusCode code : ApiStatusCode.values() ) {
                if ( code.rawValue() == i ) {
                    return code;
                }
            }
            return LOCAL_ERROR;
        }
    }

    /**
     * For a regular sync, onStartSync runs when a request is about to be sent, followed by exactly
     * one of the other two; forceSyncToApp can also call onSyncSuccess without onStartSync.
     */
    public interface OnSyncListener {
        void onStartSync();
        void onSyncSuccess();
        void onSyncFailed();
    }

    /**
     * Sent as "api_version" in every request body.
     */
    private final double apiVersion = 2.0;
    /**
     * Default server address. The "server_url" preference (AppController.PREF_KEY_SERVER_URL),
     * read on every request, overrides it, e.g. to point a run or test at a local stand-in.
     */
    private final String serverUrl = "https://link.example/";
    /**
     * 3000 ms; sync() sends nothing within this time of the last success, and enableSync reports
     * false within it of the last result.
     */
    public final long minimumSyncInterval = 1000 * 3;
    /**
     * 30000 ms from a handled result to the next polled sync().
     */
    private final long syncPollingInterval = 1000 * 30;
    /**
     * 120000 ms; getIsSyncing treats a flag older than this, counted from lastRequestDate, as
     * stale.
     */
    private final long forceRequestTimeOut = 1000 * 120;

    private Context context;
    private OnSyncListener syncListener;
    private RealmChangeListener realmChangeListener;

    /**
     * Epoch ms of the last successful sync; persisted so the sync() throttle survives a restart.
     */
    private long lastSyncedDate = 0;
    /**
     * Epoch ms of the last result, success or failure; only enableSync reads it.
     */
    private long lastAccessDate = 0;
    /**
     * When the last request was handed to the network; the base of the stale timeout.
     */
    private long lastRequestDate = 0;
    /**
     * True from the start of a request until its result is handled; read through getIsSyncing so
     * that a stale flag is dropped.
     */
    public boolean isSyncing = false;
    /**
     * Live Realm query of events still to upload; its size follows saved and updated events
     * without being queried again.
     */
    private RealmResults<BabyEvent> unsyncedEvents;

    /**
     * When true, setupPollingTimer schedules nothing, so polling ends after the current request.
     */
    private boolean disablePolling = false;
    /**
     * When true, startSync returns at once, with no request and no new poll.
     */
    private boolean pauseSync = false;


    /**
     * Keeps the value in memory and, once init has set a context, in the same preferences file
     * that init reads it back from.
     */
    public void setLastSyncedDate(long value) {
        lastSyncedDate = value;
        if ( context != null ) {
            context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)
                    .edit().putLong("last_synced_date", value).apply();
        }
    }

    /**
     * Returns the single instance held by AppController rather than creating one.
     */
    public static VaccineSync shared() {
        return AppController.getVaccineSync();
    }

    /**
     * Must run before syncIfNeedUpload, which reads unsyncedEvents without a null check; startSync
     * calls it itself when the query is missing.
     */
    public void init(Context appContext) {
        context = appContext;
        Realm realm = RealmManager.getShared().getRealm();

        // Sorting by modifiedAt puts the newest events last, which startSync relies on when it
        // sends only the last 100.
        unsyncedEvents = realm.where(BabyEvent.class).equalTo("minorVersion", 0).sort("modifiedAt").findAll();

        // Detaches the listener of an earlier init so that repeated calls do not stack listeners.
        if ( realmChangeListener != null) {
            realm.removeChangeListener(realmChangeListener);
        }
        // Any committed change this Realm reports, including merges from updateData, schedules an
        // upload check; syncIfNeedUpload's guards stop it when nothing is pending or a request is
        // in flight.
        realm.addChangeListener(realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                // The Handler binds to the looper of the thread delivering the notification; the
                // 100 ms delay runs the check after the notification returns rather than inside
                // it.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncIfNeedUpload();
                    }
                }, 100);

            }
        });

        SharedPreferences prefs = context.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE);
        lastSyncedDate = prefs.getLong("last_synced_date", 0);
    }

    public void setDisablePolling(boolean value) {
        disablePolling = value;
    }
    public void setPauseSync(boolean value) {
        pauseSync = value;
    }

    public void setSyncListener(OnSyncListener syncListener) {
        this.syncListener = syncListener;
    }

    /**
     * Example: a flag set with lastRequestDate at t reads true at t + 119 s but is cleared and
     * reads false at t + 121 s, so a lost callback cannot block syncing indefinitely.
     */
    public boolean getIsSyncing() {
        if ( isSyncing == true ) {
            long now = System.currentTimeMillis();
            if ((now - lastRequestDate) > forceRequestTimeOut) {
                isSyncing = false;
            }
        }
        return isSyncing;
    }

    /**
     * True only when no request is in flight and at least 3 s have passed since the last result of
     * either kind; a failure at t gives false at t + 2 s and true at t + 3 s.
     */
    public boolean enableSync() {
        if ( getIsSyncing() ) {
            return false;
        }
        Date now = new Date();
        long diff = now.getTime() - lastAccessDate;

        if ( diff >= minimumSyncInterval ) {
            return true;
        }
        return false;
    }

    /**
     * Entry point for polled and manual syncs; resetting the start counter opens a new sequence
     * for change-driven uploads.
     */
    public void sync() {
        if ( getIsSyncing() ) {
            Log.d("PiyoLogSync", "Now Syncing");
            return;
        }

        Date now = new Date();
        long diff = now.getTime() - lastSyncedDate;

        // Within 3 s of the last success, for example 1 s after it, no request is sent; a poll is
        // scheduled instead, so the sync still happens 30 s later.
        if ( diff < minimumSyncInterval ) {
            setupPollingTimer();
            return;
        }

        syncSequenceCount = 0;
        startSync();
    }

    /**
     * Starts since the last sync(); startSync increments it even when the request later fails.
     */
    private int syncSequenceCount = 0;
    private final int maxSyncSequenceCount = 10;
    public void syncIfNeedUpload() {
        if ( getIsSyncing() ) {
            Log.d("PiyoLogSync", "Now Syncing");
            return;
        }
        if ( unsyncedEvents.size() == 0 ) {
            Log.d("PiyoLogSync", "Not need to upload");
            return;
        }
        // The counter is 1 after sync() starts a request and rises with each change-driven start;
        // starts continue while it is at most 10, so a sequence runs at most 11 requests before
        // only sync() can reset it.
        if ( syncSequenceCount > maxSyncSequenceCount ) {
            Log.d("PiyoLogSync", "Too many sync");
            return;
        }

        startSync();
    }

    /**
     * Pending poll, if any; null when none is scheduled.
     */
    private Handler syncHandler;

    public void clearPollingTimer() {
        if ( syncHandler != null ) {
            // A null token removes every callback and message posted to this handler.
            syncHandler.removeCallbacksAndMessages(null);
            syncHandler = null;
        }
    }

    /**
     * Replaces any pending poll with one sync() call 30 s from now, on the calling thread's
     * looper. Every result of startSync ends up here, which forms the polling loop.
     */
    private void setupPollingTimer() {
        clearPollingTimer();

        if ( disablePolling ) {
            return;
        }

        syncHandler = new Handler();

        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        }, syncPollingInterval);
    }

    /**
     * Updates both timestamps; lastSyncedDate is also written to preferences, and it is what
     * sync() throttles on.
     */
    private void syncSucceeded() {
        lastAccessDate = new Date().getTime();
        setLastSyncedDate(new Date().getTime());
        if ( syncListener != null ) {
            syncListener.onSyncSuccess();
        }
    }
    /**
     * Leaves lastSyncedDate alone, so sync() does not throttle after a failure, though enableSync
     * still waits 3 s.
     */
    private void syncFailed() {
        lastAccessDate = new Date().getTime();
        if ( syncListener != null ) {
            syncListener.onSyncFailed();
        }
    }

    /**
     * Sends one upload-and-fetch request. If sync is paused, there is no LinkInfo or the token is
     * empty, it returns without setting isSyncing, calling the listener or scheduling a poll.
     */
    private void startSync() {
        if ( pauseSync ) {
            return;
        }

        LinkInfo linkInfo = RealmManager.getShared().getLinkInfo();
        if ( linkInfo == null ) {
            return;
        }

        if ( linkInfo.getLinkToken().length() == 0 ) {
            return;
        }

        // Set before the request so that overlapping sync() and change-driven calls return early.
        isSyncing = true;
        syncSequenceCount++;

        // The request in flight replaces the pending poll; its result schedules the next one.
        clearPollingTimer();

        if ( syncListener != null ) {
            syncListener.onStartSync();
        }

        if (unsyncedEvents == null) {
            init(AppController.getInstance().getApplicationContext());
        }

        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersion);

            params.put("link_id", linkInfo.getLinkId());
            params.put("link_token", linkInfo.getLinkToken());
            params.put("main_version", linkInfo.getMainVersion());
            params.put("minor_version", linkInfo.getMinorVersion());

            JSONObject data = new JSONObject();
            boolean hasData = false;

            // Example: with 250 unsent events, start is 150 and entries 150 to 249, the 100 newest
            // by modifiedAt, are sent; the older ones are not part of this request.
            if ( unsyncedEvents.size() > 0 ) {
                // Add events
                JSONArray eventArray = new JSONArray();

                int max = unsyncedEvents.size();
                int start = 0;
                if ( max > 100 ) {
                    start = max - 100;
                }
                for (int i = start; i < max; i++) {
                    BabyEvent be = unsyncedEvents.get(i);
                    eventArray.put(be.toJson());
                }
                data.put("baby_event", eventArray);
                hasData = true;
            }

            // With nothing to upload, the "data" key is left out and the request only asks for the
            // server's changes.
            if ( hasData ) {
                params.put("data", data);
            }

            Log.d("VaccineSync", "sync");
            // On any status but SUCCESS nothing is written, yet the next poll is still scheduled.
            postApi(VaccineApi.SYNC, params, new OnPostApiResultListener() {
                @Override
                public void onServerError() {
                    isSyncing = false;
                    setupPollingTimer();
                    syncFailed();
                }

                @Override
                public void onComplete(ApiStatusCode statusCode, JSONObject responseJson) {
                    if ( statusCode != ApiStatusCode.SUCCESS )  {
                        isSyncing = false;
                        setupPollingTimer();
                        syncFailed();
                        return;
                    }

                    // isSyncing stays true until after onSyncSuccess, so a sync() called from that
                    // callback returns early.
                    updateData(responseJson);
                    setupPollingTimer();
                    syncSucceeded();
                    isSyncing = false;
                }
            });
            // Marks the start of the stale timeout used by getIsSyncing.
            lastRequestDate = System.currentTimeMillis();
        } catch (JSONException e) {
            e.printStackTrace();
            isSyncing = false;
            syncFailed();
            setupPollingTimer();
        } catch (NullPointerException e) {
            e.printStackTrace();
            isSyncing = false;
            syncFailed();
            setupPollingTimer();
            init(AppController.getInstance().getApplicationContext());
        }
    }

    /**
     * Result of one postApi call; exactly one method runs. Network results arrive on the main
     * thread, while a bad URL is reported on the calling thread.
     */
    private interface OnPostApiResultListener {
        void onServerError();
        void onComplete(ApiStatusCode result, JSONObject responseJson);
    }

    private void postApi(VaccineApi api, JSONObject params, final OnPostApiResultListener listener) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        // The whole params object becomes the request body as JSON text.
        RequestBody body = RequestBody.create(JSON, params.toString());
        URL url = null;
        try {
            // forceSyncToApp may run before init() has set context.
            Context c = context != null ? context : AppController.getInstance();
            String base = c == null ? serverUrl : c.getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Context.MODE_PRIVATE)
                    .getString("server_url", serverUrl);
            // The stored "server_url", or the default, is joined to the endpoint with no
            // separator, so it has to end with a slash.
            url = new URL(base + api.endPoint());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            listener.onServerError();
            return;
        }
        Request request = new Request.Builder().url(url).post(body).build();

        // A new client is built for each call.
        OkHttpClient client = new OkHttpClient.Builder().build();
        // enqueue runs the call on OkHttp's own threads; both callbacks move to the main thread
        // before reaching the listener.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postServerErrorToMainThread(listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP code other than 200 counts as a server error, and the body is closed
                // unread.
                if (response.code() != 200) {
                    response.close();
                    postServerErrorToMainThread(listener);
                    return;
                }
                final String responseString = response.body().string();
                Log.d("PiyoLogSync:Response", responseString);

                try {
                    final JSONObject json = new JSONObject(responseString);
                    // The reply's "status" field, not the HTTP code, picks the ApiStatusCode; a
                    // missing field or a non-JSON body throws JSONException and becomes a server
                    // error.
                    int apiResult = json.getInt("status");
                    ApiStatusCode statusCode = ApiStatusCode.valueOf(apiResult);
                    postCompleteToMainThread(statusCode, json, listener);
                } catch (JSONException e) {
                    e.printStackTrace();
                    postServerErrorToMainThread(listener);
                }
            }
        });

    }

    /**
     * Merges a SUCCESS reply into Realm on the calling thread. Nothing is written when the
     * server's version pair is older than the local one, or when it is equal and the reply has no
     * "data".
     */
    private void updateData(JSONObject responseJson) {
        LinkInfo linkInfo = RealmManager.getShared().getLinkInfo();
        if (linkInfo == null) {
            return;
        }

        Realm realm = null;
        try {
            int mainVersion = responseJson.getInt("main_version");
            int minorVersion = responseJson.getInt("minor_version");

            // Example: with a local 3.5, a reply of 2.9 or 3.4 stops here; 3.5 with data, 3.6 or
            // 4.0 go on to be merged.
            if ( linkInfo.getMainVersion() > mainVersion ) {
                Log.d("PiyoLogSync", "Main Version Error, need restore");
                return;
            }
            if ( linkInfo.getMainVersion() == mainVersion && linkInfo.getMinorVersion() > minorVersion) {
                Log.d("PiyoLogSync", "Minor Version Error, need restore");
                return;
            }
            if ( !responseJson.has("data") && (mainVersion == linkInfo.getMainVersion() && minorVersion == linkInfo.getMinorVersion()) ) {
                Log.d("PiyoLogSync", "no update");
                return;
            }

            realm = RealmManager.getShared().getRealm();
            // One transaction covers the version update and every merged row, so a JSONException
            // rolls them all back together.
            realm.beginTransaction();
            if ( mainVersion != linkInfo.getMainVersion() ) {
                linkInfo.setMainVersion(mainVersion);
            }
            if ( minorVersion != linkInfo.getMinorVersion() ) {
                linkInfo.setMinorVersion(minorVersion);
            }

            if ( responseJson.has("data") ) {
                JSONObject data = responseJson.getJSONObject("data");

                if ( data.has("baby") ) {
                    JSONArray babies = data.getJSONArray("baby");
                    for ( int i = 0; i < babies.length(); i++ ) {
                        JSONObject b = babies.getJSONObject(i);
                        String babyId = b.getString("baby_id");

                        // RealmResults is live, so each deletion shrinks it; the loop deletes from
                        // the end until one record with this babyId is left, and that record is
                        // then updated.
                        RealmResults<Baby> duplicateBabies = realm.where(Baby.class).equalTo("babyId", babyId).findAll();
                        if ( duplicateBabies.size() > 1) {
                            while (duplicateBabies.size() > 1) {
                                Baby duplicate = duplicateBabies.last();
                                duplicate.deleteFromRealm();
                            }
                        }

                        // A new baby is tied to the linked user; an existing one keeps its user
                        // and only takes the reply's fields.
                        Baby baby = realm.where(Baby.class).equalTo("babyId", babyId).findFirst();
                        if ( baby == null ) {
                            baby = Baby.babyFromJson(b);
                            baby.setUserId(linkInfo.getUserId());
                            realm.copyToRealm(baby);
                        } else {
                            baby.updateFromJson(b);
                        }
                    }
                }

                // Babies are merged first, so events can attach to a baby created by the same
                // reply.
                if ( data.has("baby_event") ) {
                    JSONArray babyEvents = data.getJSONArray("baby_event");
                    for ( int i = 0; i < babyEvents.length(); i++ ) {
                        JSONObject be = babyEvents.getJSONObject(i);
                        String babyId = be.getString("baby_id");

                        Baby baby = realm.where(Baby.class).equalTo("babyId", babyId).findFirst();
                        // An event whose baby is not stored locally is skipped, not kept for
                        // later.
                        if ( baby == null ) {
                            Log.d("PiyoLogSync", "no baby");
                        } else {
                            String eventId = be.getString("event_id");

                            // Duplicates are searched only among this baby's events, so the same
                            // eventId under two babies is left alone.
                            RealmResults<BabyEvent> duplicateEvents = baby.getEvents().where().equalTo("eventId", eventId).findAll();
                            if ( duplicateEvents.size() > 1) {
                                while (duplicateEvents.size() > 1) {
                                    BabyEvent duplicate = duplicateEvents.last();
                                    duplicate.deleteFromRealm();
                                }
                            }

                            BabyEvent event = baby.getEvents().where().equalTo("eventId", eventId).findFirst();
                            if ( event == null ) {
                                event = BabyEvent.eventFromJson(be);
                                baby.appendEvent(event);
                            } else {
                                event.updateFromJson(be);
                            }
                        }
                    }
                }
            }

            realm.commitTransaction();

        } catch (JSONException e) {
            if ( realm != null && realm.isInTransaction() ) {
                realm.cancelTransaction();
            }
        }
    }

    /**
     * onServerError reports transport, HTTP or unreadable replies; onFailed reports a non-SUCCESS
     * status or a reply that cannot be stored.
     */
    public interface OnForceSyncToAppListener {
        void onSuccess();
        void onFailed();
        void onServerError();
    }
    /**
     * Fetches a link's full data by sending version 1.0 with no upload, then stores it on a
     * background thread. It neither checks isSyncing nor calls onStartSync or schedules polling,
     * yet on success it updates the sync timestamps and calls onSyncSuccess.
     */
    public void forceSyncToApp(final String userId, final String linkId, final String linkToken, final OnForceSyncToAppListener listener) {
        JSONObject params = new JSONObject();
        try {

            params.put("api_version", apiVersion);

            params.put("user_id", userId);

            params.put("link_id", linkId);
            params.put("link_token", linkToken);

            params.put("main_version", 1);
            params.put("minor_version", 0);

        } catch (JSONException e) {
            listener.onFailed();
            return;
        }

        // Blocks regular syncs while the fetch runs.
        isSyncing = true;
        // Counted from here, so getIsSyncing keeps the flag until the stale timeout.
        lastRequestDate = System.currentTimeMillis();

        postApi(VaccineApi.SYNC, params, new OnPostApiResultListener() {
            @Override
            public void onServerError() {
                isSyncing = false;
                listener.onServerError();
            }

            @Override
            public void onComplete(ApiStatusCode responseCode, final JSONObject responseJson) {
                if ( responseCode != ApiStatusCode.SUCCESS ) {
                    isSyncing = false;
                    listener.onFailed();
                    return;
                }
                if ( responseJson == null ) {
                    isSyncing = false;
                    listener.onFailed();
                    return;
                }
                // Called from onComplete on the main thread, so the handler inside
                // asyncInsertAllData is bound there and its results return there.
                asyncInsertAllData(userId, linkId, linkToken, responseJson, new OnAsyncInsertFinishedListener() {
                    @Override
                    public void onSuccess() {
                        syncSucceeded();
                        isSyncing = false;
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailed() {
                        isSyncing = false;
                        listener.onFailed();
                    }
                });

            }
        });
    }

    private interface OnAsyncInsertFinishedListener {
        void onSuccess();
        void onFailed();
    }

    /**
     * Writes a fetched link on a new thread with its own Realm instance, keeping the work off the
     * main thread. Unlike updateData it makes no duplicate checks: every baby in the reply is
     * inserted as new.
     */
    private void asyncInsertAllData(final String userId, final String linkId, final String linkToken, final JSONObject responseJson, final OnAsyncInsertFinishedListener listener) {
        Log.d("VaccineSync", "AsyncInsertAllData");

        // Created on the calling thread, which needs a Looper; both outcomes are posted back
        // through it.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("VaccineSync", "Start BackgroundInsert");
                Realm realm;
                // If Realm has not been initialised in this process, getDefaultInstance throws
                // IllegalStateException, and init plus one retry follow.
                try {
                    realm = Realm.getDefaultInstance();
                } catch (IllegalStateException e) {
                    Realm.init(AppController.getInstance().getApplicationContext());
                    realm = Realm.getDefaultInstance();
                }

                try {
                    // Both versions must be present in the response
                    int mainVersion = responseJson.getInt("main_version");
                    int minorVersion = responseJson.getInt("minor_version");

                    // A new LinkInfo is built from the caller's values and the server's versions,
                    // and written in the same transaction as the data, so a link is saved together
                    // with its babies and events.
                    LinkInfo linkInfo = new LinkInfo();
                    linkInfo.setUserId(userId);
                    linkInfo.setLinkId(linkId);
                    linkInfo.setLinkToken(linkToken);
                    linkInfo.setMainVersion(mainVersion);
                    linkInfo.setMinorVersion(minorVersion);

                    // A link with no babies leaves nothing to show, so it is reported as a failure.
                    if (!responseJson.has("data")) {
                        Log.d("VaccineSync", "No Updates");
                        realm.close();
                        failed();
                        return;
                    }

                    JSONObject data = responseJson.getJSONObject("data");

                    realm.beginTransaction();

                    realm.copyToRealm(linkInfo);

                    if (data.has("baby")) {
                        JSONArray babies = data.getJSONArray("baby");
                        for (int i = 0; i < babies.length(); i++) {
                            JSONObject b = babies.getJSONObject(i);
                            Baby baby = Baby.babyFromJson(b);
                            baby.setUserId(linkInfo.getUserId());
                            realm.copyToRealm(baby);
                        }
                    }

                    // Events are matched against babies inserted above in the same transaction; an
                    // event whose baby is absent is dropped.
                    if (data.has("baby_event")) {
                        JSONArray babyEvents = data.getJSONArray("baby_event");
                        for (int i = 0; i < babyEvents.length(); i++) {
                            JSONObject be = babyEvents.getJSONObject(i);
                            String babyId = be.getString("baby_id");

                            Baby baby = realm.where(Baby.class).equalTo("babyId", babyId).findFirst();
                            if ( baby != null ) {
                                BabyEvent event = BabyEvent.eventFromJson(be);
                                baby.appendEvent(event);
                            }
                        }
                    }

                    realm.commitTransaction();
                } catch (JSONException e) {
                    // Nothing of a malformed reply is kept, the link included.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.close();
                    failed();
                    return;
                }

                // This thread's Realm instance is closed on every path before the listener is
                // told.
                realm.close();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }

            // Belongs to the anonymous Runnable, so only run() can call it.
            private void failed() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed();
                    }
                });
            }
        }).start();

    }

    /**
     * A handler on the main looper, whichever OkHttp thread calls this.
     */
    private void postServerErrorToMainThread(final OnPostApiResultListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onServerError();
            }
        });
    }
    /**
     * Carries the status and parsed JSON to the main thread, where startSync and forceSyncToApp
     * change Realm data and isSyncing.
     */
    private void postCompleteToMainThread(final ApiStatusCode result, final JSONObject responseJson, final OnPostApiResultListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result, responseJson);
            }
        });
    }
}
