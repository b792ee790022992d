package com.mivorio.dev245803.app709841;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

/**
 * Base of every screen. onCreate calls the setContentView() hook for the layout, inflates the
 * layout's app_bar and music_controls stubs and makes its toolbar the action bar, with the Up
 * arrow when isParentReachable(). Up finishes a detail screen and brings back the first parent of
 * getParentClassNamesArray() otherwise. Each start is a page view of getActivityTypeForAnalytics().
 */
public abstract class MivorioActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Answers whether a screen's parent can be reached: it is when the first of the screen's parent
	 * class names is a screen of this app. The variant names the UI flavour; this app has only
	 * "material".
	 */
	public static class NavigationChecker {
		public boolean isReachable(MivorioActivity activity, String variant) {
			final String[] parents = activity.getParentClassNamesArray();
			if (! "material".equals(variant) || parents == null || parents.length == 0) {
				return false;
			}
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		inflateStub(R.id.app_bar);
		inflateStub(R.id.music_controls);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				final ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(getThemeColor(R.attr.colorPrimaryDark));
		}
	}

	/** The toolbar's colour and the theme's accent, once the subclass has its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(getThemeColor(R.attr.colorPrimary), getThemeColor(R.attr.colorAccent));
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.trackPageView(getActivityTypeForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHelper.onActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (! isDetailActivity()) {
				final String[] parents = getParentClassNamesArray();
				if (parents != null && parents.length > 0) {
					final Intent intent = new Intent().setClassName(this, parents[0]);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The menu that the subclass has inflated is shown when showMenu is true. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		if (toolbar != null) {
			toolbar.setTitle(titleId);
		}
	}

	private void inflateStub(int id) {
		final View view = findViewById(id);
		if (view instanceof ViewStub) {
			((ViewStub) view).inflate();
		}
	}

	private int getThemeColor(int attr) {
		final TypedArray values = obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, -1);
		} finally {
			values.recycle();
		}
	}

	/** Gives the screen its layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when the screen colours the status bar itself. */
	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	/** A detail screen goes back to the screen it came from on Up. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Gives the toolbar's colour (-1 if there is none) and a highlight colour for the screen. */
	protected abstract void onToolbarSwatchReady(int color, int textColor);
}
