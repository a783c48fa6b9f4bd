/*
 * Appends the stop's city_,name entry to the myStops preference unless that exact entry is already
 * present, and shows the toast either way.
 */
package tw.valnolix.bus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Arrays;

import tw.valnolix.bus.model.Stop;

/**
 * 常用站牌：prefs "myStops" holds "city_,name" entries joined by "_|" (MyStop reads it).
 */
public class FavoriteStops {

    public static void add(Context context, Stop stop) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String entry = stop.city + "_," + stop.name;
        String saved = prefs.getString("myStops", "");
        // 已加入過的站牌不重複加入
        if (!Arrays.asList(saved.split("_\\|")).contains(entry)) {
            prefs.edit().putString("myStops", saved.length() == 0 ? entry : saved + "_|" + entry).apply();
        }
        Toast.makeText(context, "已加入常用站牌：" + stop.name, Toast.LENGTH_SHORT).show();
    }
}
