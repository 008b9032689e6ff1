/*
 * Holds one stored baby: ids, nickname, sex kept as a raw int, birthday packed as yyyyMMdd, and
 * the list of its events. composeVaccineDic builds per-group vaccination histories and
 * nextVaccineEvent finds the next booked vaccination. Both skip deleted events and events without
 * vaccine meta. The colour is not a field of the record; it is read from shared preferences by
 * babyId. babyFromJson and updateFromJson fill the fields from a server JSON object, in which only
 * baby_id must be present.
 */
package jp.co.mivavio.vaccine.realm;

import android.content.Context;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.mivavio.vaccine.AppController;
import jp.co.mivavio.vaccine.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Baby extends RealmObject {
    @Required
    private String userId;
    @Required
    private String babyId;
    @Required
    private String nickname;
    private int sexRawValue;
    // yyyyMMdd, 0 when not set
    private int birthday;
    private long createdAt;
    private boolean deleted;
    private RealmList<BabyEvent> events;

    public Baby() {
        super();
        this.userId = "";
        this.babyId = "";
        this.nickname = "";
        this.sexRawValue = SexType.UNDEFINED.rawValue();
        this.birthday = 0;
        this.createdAt = new Date().getTime();
        this.deleted = false;
        this.events = new RealmList<>();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public SexType getSex() {
        // The raw int goes through SexType.valueOf, so a value written straight from JSON is
        // mapped the same way.
        return SexType.valueOf(sexRawValue);
    }

    public void setSex(SexType sex) {
        this.sexRawValue = sex.rawValue();
    }

    public int getBirthday() {
        return birthday;
    }

    public void setBirthday(int birthday) {
        this.birthday = birthday;
    }

    /**
     * The start of the birthday, or null when no birthday is set.
     */
    public Date getBirthdayDate() {
        if (birthday == 0) {
            return null;
        }
        // For example, 20240510 becomes 10 May 2024 at 00:00 in the device's time zone.
        return DateUtil.dateFromNumber(birthday);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public RealmList<BabyEvent> getEvents() {
        return events;
    }

    public void appendEvent(BabyEvent event) {
        events.add(event);
    }

    /**
     * The colour SettingManager.loadBabyColors stored as an int under "baby_color_<babyId>";
     * DEFAULT when nothing is stored or there is no context.
     */
    public BabyColor getBabyColor(Context context) {
        // Without a context, the application instance from AppController is used. If that is also
        // null, the default colour is returned.
        Context con = context != null ? context : AppController.getInstance();
        if (con == null) {
            return BabyColor.DEFAULT;
        }
        int value = con.getSharedPreferences(AppController.PREF_NAME, Context.MODE_PRIVATE)
                .getInt(AppController.PREF_KEY_BABY_COLOR_PREFIX + babyId, BabyColor.DEFAULT.getValue());
        return BabyColor.valueOf(value);
    }

    /**
     * For every given group, the non-deleted events whose vaccine meta lists that group, oldest
     * first. Every group gets a list, empty when it has no events.
     */
    public HashMap<VaccineGroup, List<BabyEvent>> composeVaccineDic(List<VaccineGroup> groups) {
        // Keeps only live vaccination events, so the per-group loops below never see a null
        // vaccine().
        List<BabyEvent> sorted = new ArrayList<>();
        for (BabyEvent event : events) {
            if (!event.getDeleted() && event.vaccine() != null) {
                sorted.add(event);
            }
        }
        Collections.sort(sorted, new Comparator<BabyEvent>() {
            @Override
            public int compare(BabyEvent a, BabyEvent b) {
                // Orders by date and time first. Events at the same moment then come out in the
                // order they were created.
                int result = Long.compare(a.getDatetime2(), b.getDatetime2());
                return result != 0 ? result : Long.compare(a.getCreatedAt(), b.getCreatedAt());
            }
        });

        HashMap<VaccineGroup, List<BabyEvent>> dic = new HashMap<>();
        for (VaccineGroup group : groups) {
            List<BabyEvent> list = new ArrayList<>();
            // The break adds an event at most once per group, even if several of its vaccinations
            // name that group. An event that covers several groups appears in each of those
            // groups' lists.
            for (BabyEvent event : sorted) {
                for (Vaccination vaccination : event.vaccine().getVaccinations()) {
                    if (vaccination.getGroup().equals(group)) {
                        list.add(event);
                        break;
                    }
                }
            }
            dic.put(group, list);
        }
        return dic;
    }

    /**
     * The earliest booked (not done) and not deleted vaccination from the start of today on, or
     * null when there is none.
     */
    public BabyEvent nextVaccineEvent() {
        // The cut-off is 00:00 today, not the current time, so bookings earlier today still count.
        long from = DateUtil.startOfDay(new Date()).getTime();
        BabyEvent next = null;
        for (BabyEvent event : events) {
            VaccineMeta meta = event.vaccine();
            if (event.getDeleted() || meta == null || meta.getDone() || event.getDatetime2() < from) {
                continue;
            }
            // Only a strictly earlier event replaces the current pick, so of two events at the
            // same time the first in the list is kept.
            if (next == null || event.getDatetime2() < next.getDatetime2()) {
                next = event;
            }
        }
        return next;
    }

    // API
    public static Baby babyFromJson(JSONObject json) {
        Baby baby = new Baby();
        baby.updateFromJson(json);
        return baby;
    }

    /**
     * Keys missing from the JSON (or null) leave the current value as it is.
     */
    public void updateFromJson(JSONObject json) {
        try {
            // getString throws when baby_id is missing, before any field is changed. The exception
            // is printed and the record is left as it was.
            this.babyId = json.getString("baby_id");
            if (json.has("user_id") && !json.isNull("user_id")) {
                this.userId = json.getString("user_id");
            }
            if (json.has("nickname") && !json.isNull("nickname")) {
                this.nickname = json.getString("nickname");
            }
            if (json.has("birthday") && !json.isNull("birthday")) {
                // The value is taken as an int already in yyyyMMdd form.
                this.birthday = json.getInt("birthday");
            }
            if (json.has("sex") && !json.isNull("sex")) {
                this.sexRawValue = json.getInt("sex");
            }
            if (json.has("created_at") && !json.isNull("created_at")) {
                this.createdAt = json.getLong("created_at");
            }
            if (json.has("deleted") && !json.isNull("deleted")) {
                this.deleted = json.getBoolean("deleted");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
