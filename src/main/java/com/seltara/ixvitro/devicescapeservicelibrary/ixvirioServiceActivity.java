package com.seltara.ixvitro.devicescapeservicelibrary;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class ixvirioServiceActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resources2.Layouts.activity_ixvirio_service);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(Resources2.Menus.menu_ixvirio, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();


		// The settings item is consumed here with no further action.
		if (id == Resources2.Ids.action_settings) {
			return true;
		}

		// All other items fall through to the superclass handling.
		return super.onOptionsItemSelected(item);
	}
}
