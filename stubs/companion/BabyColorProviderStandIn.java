/*
 * STAND-IN, not the real provider: replaces the companion app's baby colour ContentProvider
 * (authority "com.piyolog.babycolor.provider"), which SettingManager.loadBabyColors queries but
 * which cannot be installed here. call("get_baby_color", "baby_color_<babyId>", null) answers a
 * Bundle with int "baby_color", or null for an unknown key. Runs/tests fill the colours with put()
 * and register it under Robolectric:
 *   Robolectric.buildContentProvider(BabyColorProviderStandIn.class).create(BabyColorProviderStandIn.AUTHORITY);
 */
package companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BabyColorProviderStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.piyolog.babycolor.provider";
    public static final String METHOD = "get_baby_color";
    private static final Map<String, Integer> COLORS = new ConcurrentHashMap<>();

    /** key is the full "baby_color_<babyId>" the app asks for. */
    public static void put(String key, int color) { COLORS.put(key, color); }
    public static void putBaby(String babyId, int color) { put("baby_color_" + babyId, color); }
    public static void clear() { COLORS.clear(); }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Integer color = METHOD.equals(method) && arg != null ? COLORS.get(arg) : null;
        if (color == null) return null;
        Bundle b = new Bundle();
        b.putInt("baby_color", color);
        return b;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
