/*
 * Holds one analytics tracker for the whole app, created the first time it is asked for.
 */
package tw.valnolix.bus.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

	private Tracker tracker;

	// 取得預設的 Analytics Tracker
	public synchronized Tracker getDefaultTracker() {
		// synchronized makes sure only one tracker is created, even when several threads ask for
		// it at the same time.
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		return tracker;
	}
}
