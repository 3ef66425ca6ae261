/*
 * Shows a single TextView as a form control. Its constructor and each setter post the view change
 * to the UI thread, then spin in 5 ms sleeps on needWait until the change is done. toTableRow
 * places the text alone in a row that spans both table columns, while toView returns the bare
 * TextView.
 */
package dfc.core.niocore.nativeinput;

import android.os.SystemClock;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import dfc.core.niocore.Natives;

public class Label extends Control {
	/**
	 * Volatile because it is created on the UI thread but used from the calling thread.
	 */
	private volatile TextView textView;

	public Label(int id) {
		this(id, "");
	}

	public Label(int id, String label) {
		this(id, label, true);
	}

	public Label(int id, String label, boolean enabled) {
		this(id, label, enabled, true);
	}

	public Label(final int id, final String label, final boolean enabled, final boolean visible) {
		super(id, label, enabled, visible);
		// Set before posting, so the loop cannot see a stale false and return before textView
		// exists.
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				createLabel();
				// Enabled and visible state are applied after createLabel has set the text.
				textView.setEnabled(enabled);
				textView.setVisibility(visible ? View.VISIBLE : View.GONE);
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	@Override
	public void setLabel(final String label) {
		super.setLabel(label);
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				textView.setText(label);				
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				textView.setEnabled(enabled);
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				textView.setVisibility(visible ? View.VISIBLE : View.GONE);
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	@Override
	public TableRow toTableRow() {
		final TableRow row = new TableRow(super.getContext());
		row.addView(textView);

		// Let the label span both table columns
		TableRow.LayoutParams params = (TableRow.LayoutParams)textView.getLayoutParams();
		params.weight = 1.0f;
		params.span = 2;
		params.width = TableRow.LayoutParams.MATCH_PARENT;
		params.height = TableRow.LayoutParams.WRAP_CONTENT;
		textView.setLayoutParams(params); 
		return row;
	}

	@Override
	public View toView() {
		// Returns the view without a row wrapper, for containers that are not tables.
		return textView;
	}

	@Override
	public void setFocus() {
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				textView.requestFocusFromTouch();	
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	private void createLabel() {
		textView = new TextView(context);
		// Takes the text from getLabel() rather than a parameter, relying on the superclass
		// constructor having already run.
		textView.setText(super.getLabel());
	}
}
