/*
 * Stores one timed event of a baby as a Realm record and converts it to and from the server's JSON
 * form. The moment is kept twice: as a date number and an "HH:mm" string joined into a datetime
 * string, and as the long datetime2, which every calendar getter and getEventDate read.
 * modifiedAt, mainVersion and minorVersion drive sync: toJson sends them, and updateFromJson takes
 * server fields only when the local modifiedAt is not newer. Extra data lives in the meta JSON
 * text, whose "vaccine" entry is parsed lazily into an unpersisted VaccineMeta cache and written
 * back by composeMeta.
 */
package jp.co.mivavio.vaccine.realm;

import android.media.Image;
import android.util.Log;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Required;

import java.lang.ref.WeakReference;
import java.util.Date;

import jp.co.mivavio.vaccine.util.DateUtil;
import jp.co.mivavio.vaccine.util.DatetimeUtil;
import jp.co.mivavio.vaccine.util.Encrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyEvent extends RealmObject {
    @Required
    private String eventId;
    @Required
    private String babyId;
    /**
     * Holds the number passed to setDatetime or received from the server; getDate does not read it
     * but rebuilds the value from datetime2.
     */
    private int date;
    @Required
    private String time;
    @Required
    private String datetime;
    @Required
    private String memo;
    private double leftTime;
    private double rightTime;
    private int amount;
    private double value;
    @Required
    private String imageUrl;
    private int typeRawValue;
    private long createdAt;
    private long modifiedAt;
    private boolean deleted;
    private int mainVersion;
    private int minorVersion;
    /**
     * The source for the calendar getters and getEventDate, which passes it to Date as
     * milliseconds; updateFromJson treats 0 or absence as a cue to derive it from datetime.
     */
    private long datetime2;

    /**
     * JSON text for extra data; parseMetaIfNeeded reads its "vaccine" key and composeMeta writes
     * it, keeping any other keys.
     */
    @Required
    private String meta;

    public BabyEvent() {
        super();
        this.eventId = "";
        this.babyId = "";
        this.date = 0;
        this.time = "";
        this.datetime = "";

        this.memo = "";
        this.leftTime = 0;
        this.rightTime = 0;
        this.amount = 0;
        this.value = 0;
        this.imageUrl = "";
        this.typeRawValue = 0;
        // Both stamps start at the current time in milliseconds; eventFromJson sets modifiedAt
        // back to 0 before applying server data.
        this.createdAt = new Date().getTime();
        this.modifiedAt = new Date().getTime();
        this.deleted = false;
        this.mainVersion = 0;
        this.minorVersion = 0;
        this.datetime2 = 0;

        this.meta = "";

        this.owner = null;
        this.vaccineMeta = null;

    }

    @Ignore
    private WeakReference<Baby> owner;

    public String getEventId() {
        return this.eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getBabyId() {
        return this.babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Never moves the stamp backwards: a value at or below the current one bumps it by 1, so each
     * call strictly increases it. Current 1000 with value 900 or 1000 gives 1001; value 2000 gives
     * 2000.
     */
    public void setModifiedAt(long value) {
        if (this.modifiedAt >= value) {
            this.modifiedAt += 1;
        } else {
            this.modifiedAt = value;
        }
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }


    public long getDatetime2() {
        return this.datetime2;
    }

    public void setDatetime2(long datetime2) {
        this.datetime2 = datetime2;
    }


    public int getDate() {
        // Built from datetime2, not from the date field; month 3 and day 5 give year*10000 + 305.
        return this.getYear() * 10000 + this.getMonth() * 100 + this.getDay();
    }

    private String getTime() {
        return time;
    }

    public String getDatetimeForMigration() {
        return datetime;
    }

    /**
     * Keeps the three time forms consistent in one call; hour 9 and minute 5 become the time
     * "09:05".
     */
    public void setDatetime(
            int date,
            int hour,
            int minute) {
        this.date = date;
        this.time = String.format("%02d:%02d", hour, minute);
        // datetime must be assigned before the next line, because datetime2FromDatetime reads
        // this.datetime.
        this.setDatetime(
                String.valueOf(date) + " " + this.getTime());
        this.setDatetime2(DatetimeUtil.shared().datetime2FromDatetime(this.datetime));
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public double getLeftTime() {
        return leftTime;
    }

    public void setLeftTime(double leftTime) {
        this.leftTime = leftTime;
    }

    public double getRightTime() {
        return rightTime;
    }

    public void setRightTime(double rightTime) {
        this.rightTime = rightTime;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public BabyEventType getType() {
        // Unknown raw values resolve to VACCINE through BabyEventType.valueOf, so this never
        // returns null.
        return BabyEventType.valueOf(typeRawValue);
    }

    public void setType(BabyEventType type) {
        this.typeRawValue = type.rawValue();
    }


    public Baby getBaby() {
        if (owner == null || owner.get() == null) {
            // Looked up lazily and held weakly. Once the Baby is collected, or was not found, it
            // is looked up again.
            owner = new WeakReference<>(RealmManager.getShared().getOwnerOfEvent(this));
        }
        return owner.get();
    }

    public int getYear() {
        return DatetimeUtil.shared().year(this.getDatetime2());
    }

    public int getMonth() {
        return DatetimeUtil.shared().month(this.getDatetime2());
    }

    public int getDay() {
        return DatetimeUtil.shared().day(this.getDatetime2());
    }

    public int getHour() {
        return DatetimeUtil.shared().hour(this.getDatetime2());
    }

    public int getMinute() {
        return DatetimeUtil.shared().minute(this.getDatetime2());
    }

    public Image getImage() {
        return null;
    }

    // 1日の始まりからの秒数
    public double getSecondOfTheDay() {
        // Whole seconds from hour and minute only, computed as an int and widened; 13:30 gives
        // 48600.
        return this.getHour() * 3600 + this.getMinute() * 60;
    }

    public boolean hasImage() {
        return imageUrl.length() > 0;
    }

    public String[] getImageUrls() {
        // The URLs are comma-separated in one column; an empty imageUrl still yields a one-element
        // array holding an empty string, so callers check hasImage first.
        return imageUrl.split(",");
    }

    /**
     * Builds an unmanaged duplicate under another baby with a fresh eventId; everything else is
     * copied except the versions.
     */
    public BabyEvent copyToNewId(String newBabyId) {
        BabyEvent copy = new BabyEvent();

        // createEventId runs on this event, whose type and createdAt the copy receives below, so
        // the ID is formed from the copy's own values.
        copy.setEventId(createEventId());
        copy.setBabyId(newBabyId);
        copy.date = this.date;
        copy.time = this.time;
        copy.datetime = this.datetime;
        copy.memo = this.memo;
        copy.leftTime = this.leftTime;
        copy.rightTime = this.rightTime;
        copy.amount = this.amount;
        copy.value = this.value;
        copy.imageUrl = this.imageUrl;
        copy.typeRawValue = this.typeRawValue;
        copy.createdAt = this.createdAt;
        copy.modifiedAt = this.modifiedAt;
        copy.deleted = this.deleted;
        // Versions restart at 0 instead of being copied; owner and vaccineMeta stay null, while
        // the vaccine data still travels inside meta.
        copy.mainVersion = 0;
        copy.minorVersion = 0;
        copy.datetime2 = this.datetime2;
        copy.meta = this.meta;

        return copy;
    }

    // API
    public JSONObject toJson() {
        Log.d("BabyEvent", "baby_id :" + this.getBabyId());
        JSONObject json = new JSONObject();
        // user_id and baby_id come from the owning Baby found through getBaby, not from
        // this.babyId.
        Baby baby = this.getBaby();
        try {
            json.put("user_id", baby.getUserId());
            json.put("baby_id", baby.getBabyId());
            json.put("event_id", this.getEventId());
            json.put("date", this.date);
            json.put("time", this.time);
            json.put("datetime", this.datetime);
            json.put("memo", this.memo);
            json.put("left_time", this.leftTime);
            json.put("right_time", this.rightTime);
            json.put("amount", this.amount);
            json.put("value", this.value);
            json.put("image_url", this.imageUrl);
            json.put("type", this.typeRawValue);
            json.put("created_at", this.createdAt);
            json.put("modified_at", this.modifiedAt);
            json.put("deleted", this.deleted);
            json.put("main_version", this.mainVersion);
            json.put("minor_version", this.minorVersion);
            json.put("meta", this.meta);
            // datetime2 is sent only when positive, so an underived value of 0 never reaches the
            // server.
            if (this.getDatetime2() > 0) {
                json.put("datetime2", this.getDatetime2());
            }
        } catch (JSONException e) {
            // On a JSONException the keys put so far stay in the object, which is still returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Applies a server record in a fixed order: identity and mainVersion first, then the
     * modifiedAt check, then every other field, then datetime2 handling and meta.
     */
    public void updateFromJson(JSONObject json) {
        try {
            String babyId = json.getString("baby_id");
            if (!this.babyId.equals(babyId)) {
                this.babyId = babyId;
            }
            String eventId = json.getString("event_id");
            if (!this.eventId.equals(eventId)) {
                this.eventId = eventId;
            }
            int mainVersion = json.getInt("main_version");
            if (this.mainVersion != mainVersion) {
                this.mainVersion = mainVersion;
            }

            long serverModifiedAt = json.getLong("modified_at");
            // When the local copy is newer, only the ids, mainVersion and minorVersion change;
            // equal stamps fall through and take the server data.
            if (this.modifiedAt > serverModifiedAt) {
                // 新しいデータがある場合は、ミスってるので、minor versionを0に戻す。
                this.minorVersion = 0;
                return;
            }

            int minorVersion = json.getInt("minor_version");
            if (this.minorVersion != minorVersion) {
                this.minorVersion = minorVersion;
            }
            int date = json.getInt("date");
            if (this.date != date) {
                this.date = date;
            }
            String time = json.getString("time");
            if (!this.time.equals(time)) {
                this.time = time;
            }
            String datetime = json.getString("datetime");
            if (!this.datetime.equals(datetime)) {
                this.datetime = datetime;
            }
            String memo = json.getString("memo");
            if (!this.memo.equals(memo)) {
                this.memo = memo;
            }
            double leftTime = json.getDouble("left_time");
            if (this.leftTime != leftTime) {
                this.leftTime = leftTime;
            }
            double rightTime = json.getDouble("right_time");
            if (this.rightTime != rightTime) {
                this.rightTime = rightTime;
            }
            int amount = json.getInt("amount");
            if (this.amount != amount) {
                this.amount = amount;
            }
            double value = json.getDouble("value");
            if (this.value != value) {
                this.value = value;
            }
            String imageUrl = json.getString("image_url");
            if (!this.imageUrl.equals(imageUrl)) {
                this.imageUrl = imageUrl;
            }
            int type = json.getInt("type");
            if (this.typeRawValue != type) {
                this.typeRawValue = type;
            }
            boolean deleted = json.getBoolean("deleted");
            if (this.deleted != deleted) {
                this.deleted = deleted;
            }
            long createdAt = json.getLong("created_at");
            if (this.createdAt != createdAt) {
                this.createdAt = createdAt;
            }
            // 変わらないはずなので、一応
            if (this.modifiedAt != serverModifiedAt) {
                this.modifiedAt = serverModifiedAt;
            }

            // A missing key, a JSON null or 0 all lead to deriving datetime2 locally; any other
            // value is adopted as is.
            if (json.has("datetime2")) {
                if (!json.isNull("datetime2")) {
                    long datetime2 = json.getLong("datetime2");
                    if (datetime2 == 0) {
                        datetime2Migration();
                    } else {
                        if (this.datetime2 != datetime2) {
                            this.datetime2 = datetime2;
                        }
                    }
                } else {
                    datetime2Migration();
                }
            } else {
                datetime2Migration();
            }

            // meta is optional in the payload, so the local value is kept when the key is absent.
            if (json.has("meta")) {
                this.meta = json.getString("meta");
            }

        } catch (JSONException e) {
            // A missing key or a value of the wrong type aborts here, leaving the fields assigned
            // before it changed and the rest untouched.
            e.printStackTrace();
        }
    }

    /**
     * Derives datetime2 from the datetime string, then resets minorVersion and stamps modifiedAt
     * with the current time. Called after updateFromJson has copied the server's modifiedAt, so
     * the record ends up newer than the server's copy. Nothing happens while DatetimeUtil's
     * pauseMigration flag is set.
     */
    private void datetime2Migration() {
        if (this.deleted) {
            // これをやると消したはずのデータが復活するので、やらない
            return;
        }
        if (DatetimeUtil.shared().pauseMigration) {
            return;
        }
        this.datetime2 = DatetimeUtil.shared().datetime2FromDatetime(this.datetime);
        this.minorVersion = 0;
        this.modifiedAt = new Date().getTime();
    }

    public static BabyEvent eventFromJson(JSONObject json) {
        BabyEvent event = new BabyEvent();
        // The constructor stamps the current time; without this reset the local stamp would
        // usually beat the server's and updateFromJson would return early with only the ids and
        // versions set.
        event.modifiedAt = 0;
        event.updateFromJson(json);
        return event;
    }

    public String createEventId() {
        int randomId = (int) (Math.random() * Integer.MAX_VALUE);
        // The digits are joined with no separator before hashing: type 29, createdAt 1000 and
        // random 42 hash the text "29100042".
        return Encrypt.md5(String.format("%d%d%d", typeRawValue, createdAt, randomId));
    }

    /**
     * Returns seconds, positive when this event is later; this at 5000 ms and the other at 2000 ms
     * give 3.0.
     */
    public double timeIntervalSinceEvent(BabyEvent event) {
        Date eventDate = event.getEventDate();
        return (this.getEventDate().getTime() - eventDate.getTime()) / 1000.0;
    }

    public Date getEventDate() {
        return new Date(datetime2);
    }

    public boolean isToday() {
        return DateUtil.dateIsToday(getEventDate());
    }

    /**
     * Merges the cached VaccineMeta into the existing meta object under "vaccine" and stores the
     * result; with no cache, meta is only rewritten in normalized form.
     */
    public void composeMeta() {
        JSONObject json = this.currentMetaJsonObject();
        try {
            if (this.vaccineMeta != null) {
                json.put("vaccine", vaccineMeta.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.meta = json.toString();
        Log.d("compose meta", this.meta);
    }

    /**
     * Unparsable meta text is logged and replaced by an empty object, so callers always receive a
     * usable JSONObject.
     */
    private JSONObject currentMetaJsonObject() {
        JSONObject json;
        try {
            json = new JSONObject(this.meta);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Only replaces the cache; meta stays unchanged until composeMeta is called.
     */
    public void updateVaccine(VaccineMeta meta) {
        this.vaccineMeta = meta;
    }

    /**
     * Returns null when meta has no "vaccine" entry.
     */
    public VaccineMeta vaccine() {
        parseMetaIfNeeded();
        return this.vaccineMeta;
    }

    /**
     * Not persisted by Realm; once set, parseMetaIfNeeded returns it without reading meta again.
     */
    @Ignore
    private VaccineMeta vaccineMeta;

    private void parseMetaIfNeeded() {
        if (this.vaccineMeta != null) {
            return;
        }
        Log.d("vaccine", "parse meta");
        JSONObject json = currentMetaJsonObject();
        try {
            if (json.has("vaccine")) {
                this.vaccineMeta = VaccineMeta.parse(json.getJSONObject("vaccine"));
            } else {
                Log.d("vaccine", "not have vaccine");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
