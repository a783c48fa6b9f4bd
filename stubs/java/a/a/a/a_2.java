// Stand-in for the rating-prompt library (obfuscated names are the API the app calls): counts
// launches, remembers the install time and the user's answer in its own preferences file, and
// asks the user to rate the app once enough launches and days have passed.
package a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class a_2 {
    private static final String PREFS = "rate_prompt";
    private static final String KEY_INSTALL_TIME = "install_time";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_ANSWERED = "answered";
    private static final String KEY_LATER_TIME = "later_time";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static a_2 instance;

    private Context context;
    private int launchesNeeded = 10;
    private int installDaysNeeded = 10;
    private int laterDays = 1;
    private boolean showLater = true;
    private e_2 listener;

    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        // Follow the latest application, so a new one (as in each test) reads its own file.
        Context app = context.getApplicationContext();
        instance.context = app != null ? app : context;
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public a_2 b(int launches) {
        launchesNeeded = launches;
        return this;
    }

    public a_2 a(int days) {
        installDaysNeeded = days;
        return this;
    }

    public a_2 c(int days) {
        laterDays = days;
        return this;
    }

    public a_2 a(boolean showLaterButton) {
        showLater = showLaterButton;
        return this;
    }

    public a_2 a(e_2 listener) {
        this.listener = listener;
        return this;
    }

    public void b() {
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_INSTALL_TIME, 0) == 0) {
            editor.putLong(KEY_INSTALL_TIME, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        editor.apply();
    }

    public void a() {
        prefs().edit().remove(KEY_ANSWERED).remove(KEY_LATER_TIME).apply();
    }

    public static void a(Activity activity) {
        a_2 prompt = a((Context) activity);
        if (!activity.isFinishing() && prompt.shouldShow()) {
            prompt.show(activity);
        }
    }

    private boolean shouldShow() {
        SharedPreferences prefs = prefs();
        long now = System.currentTimeMillis();
        long installTime = prefs.getLong(KEY_INSTALL_TIME, now);
        long laterTime = prefs.getLong(KEY_LATER_TIME, 0);
        return prefs.getInt(KEY_LAUNCHES, 0) >= launchesNeeded
                && now - installTime >= installDaysNeeded * DAY
                && !prefs.getBoolean(KEY_ANSWERED, false)
                && (laterTime == 0 || now - laterTime >= laterDays * DAY);
    }

    private void show(final Activity activity) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = prefs();
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    prefs.edit().putLong(KEY_LATER_TIME, System.currentTimeMillis()).apply();
                } else {
                    prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                }
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openStore(activity);
                }
                if (listener != null) {
                    listener.a(which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("給我們評分")
                .setMessage("如果您喜歡這個程式，請花一點時間給我們評分，謝謝您的支持！")
                .setPositiveButton("立即評分", onClick)
                .setNegativeButton("不了，謝謝", onClick);
        if (showLater) {
            builder.setNeutralButton("稍後提醒", onClick);
        }
        builder.create().show();
    }

    private static void openStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No store on this device: nothing to open.
        }
    }
}
