/*
 * A manual driver run as a JUnit test, with no assertions. start prints the launcher, then for
 * each comma-separated word of the press property it taps the first matching view, trying showing
 * dialogs before the activity. It then settles the main looper, builds any activity that was
 * started, and prints again. tap and text walk the view tree in the same way: only visible views
 * count, list rows are built from the adapter, and TextViews are matched or printed in brackets.
 * Other tests reuse text to read dialogs and rows as one string.
 */
package tw.valnolix.bus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.valnolix.bus.activity.LauncherActivity;

/**
 * Starts the app in its host: Robolectric opens the launcher and prints what the screen shows.
 * -Dpress="台北市,307" then taps, in turn, the button, list row or dialog item whose text starts
 * with each word ("menu:idName" picks a menu item) and prints each screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(activity);
        // An unset property gives "", and "".split(",") yields one empty word, which is skipped.
        for (String word : System.getProperty("press", "").split(",")) {
            if (word.isEmpty())
                continue;
            System.out.println("\n>> " + word);
            if (word.startsWith("menu:")) {
                // The id name follows the five-character prefix; an unknown name resolves to 0.
                int id = activity.getResources().getIdentifier(word.substring(5), "id", activity.getPackageName());
                shadowOf(activity).clickMenuItem(id);
            } else {
                boolean tapped = false;
                for (Dialog dialog : ShadowDialog.getShownDialogs())
                    tapped = tapped || (dialog.isShowing() && tap(dialog.getWindow().getDecorView(), word));
                if (!(tapped || tap(activity.getWindow().getDecorView(), word)))
                    System.out.println("(nothing shows " + word + ")");
            }
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only an intent with a component is followed, and the new activity is the one later
            // words act on.
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
            }
            print(activity);
        }
    }

    // lets background loads finish and runs what they post
    static void settle() throws InterruptedException {
        // A fixed 15 rounds of 100 ms, about 1.5 s, with no early exit.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean tap(View view, String word) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // Rows are matched on the bracketed form text() builds, so the row's first visible
                // text must begin with word.
                if (text(row).trim().startsWith("[" + word)) {
                    list.performItemClick(row, i, i);
                    return true;
                }
            }
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().startsWith(word)) {
            // Returns performClick's result, which is false when the view has no click listener;
            // the search ends here either way.
            return view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i), word))
                    return true;
        }
        return false;
    }

    static String text(View view) {
        // Invisible views add nothing, so a GONE keyboard or button leaves no trace in the output.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            StringBuilder rows = new StringBuilder();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                rows.append("\n  - ").append(text(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
            return rows.toString();
        }
        if (view instanceof TextView)
            return " [" + ((TextView) view).getText() + "]";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(text(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        System.out.println(text(activity.getWindow().getDecorView()));
        // Dismissed dialogs stay recorded by ShadowDialog, so only those still showing are
        // printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                System.out.println("== dialog:" + text(dialog.getWindow().getDecorView()));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
    }
}
