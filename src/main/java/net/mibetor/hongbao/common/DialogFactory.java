/*
 * Builds the two dialogs the screens use: a waiting dialog that the caller shows and dismisses,
 * and a titled message with one 确定 button, shown at once.
 */
package net.mibetor.hongbao.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogFactory {
	/** The waiting dialog shown while a request runs. */
	public static Dialog creatRequestDialog(Context context, String tip) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(tip);
		// Back cannot close it; only the caller's dismiss does.
		dialog.setCancelable(false);
		return dialog;
	}

	public static void ToastDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).create().show();
	}
}
