/*
 * Reads this build's settings from resources: the app type, home region, route database name and
 * server address. Each one is looked up again on every call.
 */
package tw.valnolix.bus.data;

import android.content.Context;

import tw.valnolix.bus.R;

/**
 * 程式設定：read from res/values/config.xml.
 */
public class AppDataHelper {

    // 1：全區版（RouteQuery 提供所有選單）
    public static int getAppType(Context context) {
        return context.getResources().getInteger(R.integer.app_type);
    }

    // 預設地區
    public static int getRegion(Context context) {
        return context.getResources().getInteger(R.integer.home_region);
    }

    // 路線資料庫檔名，不含 .db
    public static String getRouteDatabaseName(Context context) {
        return context.getString(R.string.route_db_name);
    }

    // 公車動態及更新伺服器位址
    public static String getServerUrl(Context context) {
        // Callers append paths that start with a slash, such as /version, to this value.
        return context.getString(R.string.server_url);
    }
}
