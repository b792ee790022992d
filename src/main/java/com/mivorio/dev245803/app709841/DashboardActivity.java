package com.mivorio.dev245803.app709841;

/**
 * Base of a top-level screen: it has no parent, so no Up arrow.
 */
public abstract class DashboardActivity extends MivorioActivity {
	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
	}
}
