/*
 * Shows a pushed notification: the intent's title extra becomes the screen title, and its url
 * extra, if present, is loaded into the WebView, with an up button in the toolbar.
 */
package tw.valnolix.bus.fcm;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tw.valnolix.bus.R;
import tw.valnolix.bus.activity.BaseActivity;

/**
 * 推播通知詳情
 */
public class NotificationViewer extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_viewer);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		setTitle(getIntent().getStringExtra("title"));

		WebView webView = (WebView) findViewById(R.id.webView);
		// 連結在本頁開啟
		webView.setWebViewClient(new WebViewClient());
		// Without a url extra the WebView stays blank.
		String url = getIntent().getStringExtra("url");
		if (url != null)
			webView.loadUrl(url);
	}
}
