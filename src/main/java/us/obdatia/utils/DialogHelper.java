/*
 * Shows a two-button confirmation dialog in one static call, for any screen that needs a yes-or-no
 * answer.
 */
package us.obdatia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

	/**
	 * Shows a two-button dialog: okText with okListener, cancelText with cancelListener.
	 */
	public static void Confirm(Context ctx, CharSequence title, CharSequence message,
			CharSequence okText, DialogInterface.OnClickListener okListener,
			CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
		// Creation and showing happen in one chain, so the caller gets no reference to the dialog
		// to dismiss it later.
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.create()
				.show();
	}
}
