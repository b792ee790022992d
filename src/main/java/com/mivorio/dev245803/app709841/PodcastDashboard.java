/*
 * Shows the podcast titles from the dashboard_titles array and, on a tap, starts the activity
 * whose class name sits at the same index of dashboard_classes.
 */
package com.mivorio.dev245803.app709841;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen, screen 000: lists the podcasts by title and opens the one tapped.
 */
public class PodcastDashboard extends ActionBarListDashboardActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		final ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.dashboard_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The two arrays are matched by index, so each title needs a class name at the same
		// position; a shorter classes array makes the tap throw.
		final String[] classes = getResources().getStringArray(R.array.dashboard_classes);
		startActivity(new Intent().setClassName(this, classes[position]));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}
}
