package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * An error dialog: a title, a message and the detail that tells what failed, with an OK button.
 * The listeners may be null.
 */
public final class ErrorInfoDialog {
	private final AlertDialog.Builder builder;

	public ErrorInfoDialog(Context context, String title, String message, String detail,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message + "\n\n" + detail)
				.setPositiveButton(android.R.string.ok, okListener)
				.setOnCancelListener(cancelListener);
	}

	public void show() {
		builder.show();
	}
}
