/*
 * Main-screen activity that sets up crash reporting, Firebase, the toolbar, the rating prompt and
 * a satisfaction survey, and keeps its state as flags and counters in the default
 * SharedPreferences. onCreate writes InstallDay and increments LaunchTimes, and later code reads
 * them: bindButtons uses LaunchTimes to decide whether to show the survey, and
 * shouldShowInterstitial uses InstallDay to skip ads during the first three days. Callers pass
 * button rows to bindButtons. copyRawDatabase copies the bundled route database when the stored
 * version is older, then runs checkForUpdates, which asks UpdateChecker at most once every three
 * days.
 */
package tw.valnolix.bus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tw.valnolix.bus.R;
import tw.valnolix.bus.app.MyApplication;
import tw.valnolix.bus.app.ThemeDialog;
import tw.valnolix.bus.app.UpdateChecker;
import tw.valnolix.bus.util.AnalyticsHelper;
import tw.valnolix.bus.data.AppDataHelper;
import tw.valnolix.bus.fcm.NotificationViewer;

public class MainActivity extends BaseActivity {

    /**
     * Counts calls to shouldShowInterstitial in this activity instance only; it is not saved, so
     * it starts again at 0 whenever the activity is recreated.
     */
    int interstitialCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts before anything else, so crashes later in onCreate are reported.
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);

        // Firebase Anaytics
        FirebaseAnalytics.getInstance(this);

        // The layout must be set before findViewById looks up the toolbar and buttons.
        setContentView(R.layout.activity_main_view);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // 找不到 InstallDay，表示全新安裝
        final boolean firstlyInstallDay = prefs.getInt("InstallDay", -1) == -1;

        // firstlyInstallDay is read before InstallDay is written below; otherwise every launch
        // would look like an existing install.
        if (!firstlyInstallDay) {
            if (prefs.getBoolean("ShouldRemoveFirebaseInstanceId", true)) {
                // 刪除舊的 Instance ID（含 Token），只執行一次
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on its own thread because deleteInstanceId is a blocking call.
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The flag is cleared after the try/catch, so a failed deletion is not
                        // tried again on a later launch.
                        prefs.edit()
                                .putBoolean("ShouldRemoveFirebaseInstanceId", false)
                                .apply();
                    }
                }).start();
            }
        } else {
            // 全新安裝不需要執行 new Thread(...)
            prefs.edit().putBoolean("ShouldRemoveFirebaseInstanceId", false).apply();
        }

        // 如果沒有設定深淺色佈景主題
        if (prefs.getInt("theme", -1) == -1) {
            // A stored value of -1 means no theme has been chosen yet, so the dialog appears on
            // each launch until the key is set.
            ThemeDialog dialog = new ThemeDialog(this);
            dialog.show();
        }

        //設定Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); //載入Toolbar

        // 只清除一次評分狀態
        if (prefs.getBoolean("SouldClearRateState65", true)) {
            AppRate.with(this).clearAgreeShowDialog();

            // commit writes synchronously, so the flag is saved before the rating setup later in
            // onCreate runs.
            prefs.edit().putBoolean("SouldClearRateState65", false).commit();
        }

        Time time = new Time();
        time.setToNow();

        if (prefs.getInt("InstallDay", -1) == -1) {
            // yearDay is the zero-based day of the year (0–365); for example, an install on
            // January 1 stores 0. This value is read again in shouldShowInterstitial.
            prefs.edit().putInt("InstallDay", time.yearDay).commit();
        }

        // 安裝新 DB 前是否為舊使用者
        if (prefs.getInt("currentRouteDB", -1) == -1) {
            // currentRouteDB is set only after copyRawDatabase copies a database, so a missing key
            // marks a user with no route database yet.
            prefs.edit().putBoolean("NewUserAfter64", true) .commit();
        }

        // 記錄每次開啟次數，滿 15 次才顯示意見調查
        int launchTimes = prefs.getInt("LaunchTimes", 0);
        // Stores the count including this launch; for example, the stored 14 becomes 15 on the
        // fifteenth launch.
        prefs.edit().putInt("LaunchTimes", launchTimes + 1).apply();

        // Firebase Cloud Messaging：印出 Token
        if (isPlayServicesAvailable()) {
            Log.i("推播系統", "FCM Token：" + FirebaseInstanceId.getInstance().getToken());
        } else {
            Log.i("推播系統", "尚未安裝Google Play Services");
        }

        // FCM：使用者在狀態列點了通知後開啟 App 時，顯示通知內容
        if (getIntent().getExtras() != null && getIntent().getExtras().get("google.message_id") != null) {
            // The google.message_id extra is present when the app is opened by tapping a push
            // notification, so its data is in this intent's extras.
            showNotificationDialog();
        }

        // 設定評分提醒
        setupRateDialog();
    }

    /**
     * Each row must be {button view id (Integer), top drawable id (Integer), label (String), click
     * listener}. A row with another type or fewer than four entries throws at the cast or the
     * index.
     */
    protected void bindButtons(Object[][] layouts) {
        for (Object[] layout: layouts) {
            Drawable d = ResourcesCompat.getDrawable(getResources(), (Integer) layout[1], null);
            // setCompoundDrawables draws a drawable only within its bounds, so without these
            // bounds the icon would not appear.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            Button btn = (Button) findViewById((Integer) layout[0]);
            btn.setText((String) layout[2]);
            btn.setCompoundDrawables(null, d, null, null);
            btn.setOnClickListener((View.OnClickListener) layout[3]);
        }

        // 意見調查按鈕
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Button rateButton = (Button) findViewById(R.id.btnRate);

        // 滿 15 次才顯示意見調查
        if (prefs.getInt("LaunchTimes", 0) >= 15 && prefs.getInt("Satisfaction67", -1) == -1) {
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                    ab.setTitle("請問您對於公車通的滿意度？");
                    // The list has no buttons and cannot be cancelled, so the user must pick an
                    // option to close it.
                    ab.setCancelable(false);
                    ab.setItems(R.array.rateOptions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            rateButton.setVisibility(View.GONE);
                            // which is the index of the chosen entry in rateOptions. Storing it
                            // makes the condition above false, so the button stays hidden on later
                            // launches.
                            prefs.edit().putInt("Satisfaction67", which).apply();
                            // The first two options (indices 0 and 1) set ShouldPromptRate67 to
                            // true; all others set it to false.
                            if (which <= 1) {
                                prefs.edit().putBoolean("ShouldPromptRate67", true).apply();
                            } else {
                                prefs.edit().putBoolean("ShouldPromptRate67", false).apply();
                            }
                            String[] rateOptions = getResources().getStringArray(R.array.rateOptions);
                            // Sends the text of the chosen option, not its index, as the event
                            // label.
                            AnalyticsHelper.sendEvent(MainActivity.this, "意見調查", "滿意度(2.4.0)",
                                    rateOptions[which]);
                        }
                    });
                    ab.show();
                }
            });
        } else {
            rateButton.setVisibility(View.GONE);
        }
    }

    // 從 raw 資源複製路線資料庫
    public void copyRawDatabase(final int rawDataBaseId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to 0, so a missing key is lower than any bundled version and triggers a copy.
        int currentRouteDB = prefs.getInt("currentRouteDB", 0);

        // The string resource must hold a decimal integer. Parsing happens outside the try, so a
        // bad value would throw out of this method.
        int raw = Integer.valueOf(getString(R.string.includedRouteDB));

        //檢查路線資料庫版本（用來更新路線）
        if (currentRouteDB < raw) {

            try {
                // 複製資料庫
                File dbFile = this.getDatabasePath(AppDataHelper.getRouteDatabaseName(this) + ".db");
                File checkDirectory = dbFile.getParentFile();
                if (!checkDirectory.exists()) {
                    // mkdir creates only the last directory level, so this works only if the
                    // parent of the databases directory exists.
                    checkDirectory.mkdir();
                }
                // Opening the stream truncates any existing database file, and the loop then
                // overwrites it.
                FileOutputStream fileOutputStream = new FileOutputStream(dbFile);

                final int MAX_BUFFER_SIZE = 1024 * 8;
                byte[] buffer = new byte[MAX_BUFFER_SIZE];
                int length;

                InputStream is = getResources().openRawResource(rawDataBaseId);
                // read returns -1 at the end of the stream, so the loop stops there.
                while ((length = is.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                    fileOutputStream.flush();
                }

                try {
                    is.close();
                    fileOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                // 標明已更新的資料庫版本
                prefs.edit().putInt("currentRouteDB", raw).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //每 3 天檢查一次更新
        checkForUpdates();
    }

    // 使用者點擊推播通知開啟 App 時，顯示通知詳情
    void showNotificationDialog() {
        // 印出通知包含哪些資料
        Bundle bundle = getIntent().getExtras();
        // Builds a "key->value" line for each extra, for the log only. The caller has already
        // checked that the extras are not null.
        String msg = "";
        for (String key: bundle.keySet()) {
            msg += key + "->" + bundle.get(key) + "\n";
        }
        Log.i("推播系統", "使用者點擊通知：" + msg);

        final String title = bundle.getString("title");
        final String detail = bundle.getString("detail");
        final String url = bundle.getString("url");

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setCancelable(false);
        ab.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsHelper.sendEvent(MainActivity.this,
                        "推播系統", "使用者不看詳情", title);
            }
        });

        ab.setTitle(title);
        ab.setMessage(detail);

        // With no url the dialog has only the close button; title and detail may be null if the
        // message did not include them.
        if (url != null) {
            ab.setPositiveButton("查看詳情", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsHelper.sendEvent(MainActivity.this,
                            "推播系統", "使用者查看詳情", title);

                    Intent showDetailIntent = new Intent(MainActivity.this, NotificationViewer.class);
                    showDetailIntent.putExtra("title", title);
                    showDetailIntent.putExtra("url", url);
                    startActivity(showDetailIntent);
                }
            });
        }

        ab.show();
    }

    // 控制插頁式廣告顯示邏輯
    // 30 分鐘只顯示一次（上次顯示至現在時間）MS / 1000 / 60 = 分鐘
    // 安裝當天起算的前三天不顯示
    protected boolean shouldShowInterstitial() {
        // Increments before the checks, so the first call sees a count of 1.
        interstitialCount++;

        Time currentTime = new Time();
        currentTime.setToNow();
        long nowInMs = System.currentTimeMillis();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        long lastShown = prefs.getLong("InterstitialAdLastShownMs", -1);

        // A lastShown of -1 (never shown) plus 30 minutes is far in the past, so it passes. With
        // InstallDay 100, days 100 to 102 return false. This method only reads
        // InterstitialAdLastShownMs and never writes it.
        if (lastShown + 30 * 60 * 1000 >= nowInMs ||
                prefs.getInt("InstallDay", -1) == currentTime.yearDay ||
                prefs.getInt("InstallDay", -1) + 1 == currentTime.yearDay ||
                prefs.getInt("InstallDay", -1) + 2 == currentTime.yearDay) {
            return false;
        }

        // When OldUser is set, the first call in this activity instance returns false and later
        // calls may return true.
        if (prefs.getBoolean("OldUser", false)) {
            // 舊使用者，第二次起才顯示廣告
            if (interstitialCount < 2) {
                return false;
            }
        }
        return true;
    }

    // 檢查更新
    public void checkForUpdates() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Time time = new Time();
        time.setToNow();
        int checkDay = prefs.getInt("checkDay", 0);
        // checkDay holds the day of the last check plus 3. For example, a check on day 362 stores
        // 365; on day 1 of the next year, 365 > 4, so it resets to 0 and a check runs.
        if (checkDay > time.yearDay + 3) {
            // checkDay 超過今天三天以上（例如跨年）時重設
            checkDay = 0;
        }
        // 每 3 天檢查一次更新
        if (time.yearDay >= checkDay ||
                (checkDay > 364 && time.yearDay + 3 < checkDay)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("checkDay", time.yearDay + 3);
            editor.apply();

            // The false argument distinguishes this scheduled check from the menu's manual check,
            // which passes true.
            new UpdateChecker(this).checkForUpdate(false);
        }
    }

    //檢查Google Play Services
    private boolean isPlayServicesAvailable() {
        int response = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS (missing, outdated or disabled services) counts as
        // unavailable.
        if (response != ConnectionResult.SUCCESS) {
            Log.i("MainActivity", "No Google Play Service");
            return false;
        }
        return true;
    }

    // 設定評分提醒
    void setupRateDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The prompt requires at least 15 launches and 30 days since install, and it repeats no
        // sooner than every 2 days.
        AppRate.with(this).setLaunchTimes(15).setInstallDays(30).setRemindInterval(2)
                .setShowLaterButton(false).setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int which) {
                Tracker mTracker = ((MyApplication) getApplication()).getDefaultTracker();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("評分").setAction("同意評分").build());
                    // AppRateState stores 1 for agree, 2 for remind later and 3 for decline. Other
                    // button values store nothing.
                    prefs.edit().putInt("AppRateState", 1).apply();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("評分").setAction("稍後提醒").build());
                    prefs.edit().putInt("AppRateState", 2).apply();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("評分").setAction("拒絕評分").build());
                    prefs.edit().putInt("AppRateState", 3).apply();
                }
            }
        }).monitor();

        // 次數及天數已滿時顯示評分提醒
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //載入Toolbar的選單
        getMenuInflater().inflate(R.menu.menu_main_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.changeTheme) {
            ThemeDialog dialog = new ThemeDialog(this);
            dialog.show();
            return true;
        } else if (id == R.id.openFbPage) {
            try {
                // getPackageInfo throws if that package is not installed, so control goes to the
                // catch and opens the web page instead. The catch also covers the first
                // startActivity failing.
                this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage")));
            }

            AnalyticsHelper.sendEvent(this, "行銷", "開啟FB專頁", "從主畫面");

            return true;

        } else if (id == R.id.checkUpdate) {
            new UpdateChecker(this).checkForUpdate(true);
            return true;
        } else if (id == R.id.privacyPolicy) {
            WebView webView = new WebView(this);
            String url = "http://app.example/privacy_policy.htm";
            webView.loadUrl(url);
            // Settings are changed after loadUrl, so they apply to later loads made by this
            // WebView.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            // A WebViewClient keeps link clicks inside this WebView instead of passing them to
            // another app.
            webView.setWebViewClient(new WebViewClient());

            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setView(webView);
            ab.setCancelable(true);
            ab.setNegativeButton("關閉", null);
            ab.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
