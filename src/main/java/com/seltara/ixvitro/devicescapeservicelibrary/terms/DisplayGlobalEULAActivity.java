package com.seltara.ixvitro.devicescapeservicelibrary.terms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.seltara.ixvitro.devicescapeservicelibrary.Resources2;

/**
 * Shows the global licence agreement (the library's default_tos text) until the user closes it.
 * Started by class (AboutExtraWiFi) and by the name in global_eula_class (HotspotSettings).
 */
public class DisplayGlobalEULAActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resources2.Layouts.global_eula);
		WebView web = (WebView) findViewById(Resources2.Ids.eula_webview);
		web.loadData(getString(Resources2.Strings.default_tos), "text/html; charset=utf-8", "utf-8");
		findViewById(Resources2.Ids.eula_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
