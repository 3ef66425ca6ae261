/*
 * Builds an alert with a title, one of two messages chosen by signatureFailed, and two buttons.
 * Buy opens this package's market: page before closing. Both buttons dismiss the dialog and finish
 * the activity, so the context passed in must be an Activity.
 */
package dfc.core.niocore.defence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import dfc.core.niocore.Consts;
import dfc.core.niocore.StringManager;

/**
 * Tells the player that the full game must be bought, or that this copy is not genuine. Buy opens
 * the game's store page; either button closes the game.
 */
public class BuyDialog {
	private final Context context;
	private final AlertDialog dialog;

	public BuyDialog(final Context context, StringManager strings, boolean signatureFailed) {
		this.context = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(strings.getResource(new String(Consts.kBuyTitleId)));
		builder.setMessage(strings.getResource(new String(
				signatureFailed ? Consts.kSignatureFailedId : Consts.kBuyMessageId)));
		// Back and outside touches do not close it, so the player has to press one of the two
		// buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(strings.getResource(new String(Consts.kBuyId)),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName()));
				// Starts the store page in a task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				close(dlg);
			}
		});
		builder.setNegativeButton(strings.getResource(new String(Consts.kExitId)),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				close(dlg);
			}
		});
		dialog = builder.create();
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Dismisses first, then finishes the activity held as the context.
	 */
	private void close(DialogInterface dlg) {
		dlg.dismiss();
		((Activity) context).finish();
	}
}
