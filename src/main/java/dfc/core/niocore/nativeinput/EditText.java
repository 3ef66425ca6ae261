/*
 * Wraps an Android edit field and a label TextView as one form control. Every change to either
 * view is posted to the UI thread with runOnUiThread. The calling thread then polls needWait every
 * 5 ms until the posted runnable clears it, so each setter returns only after the view has
 * changed. toTableRow stacks the label above the field in one row that spans two columns. The
 * length limits are only stored here and are tested against the current text when asked.
 */
package dfc.core.niocore.nativeinput;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import dfc.core.niocore.Natives;

public class EditText extends Control {
	/**
	 * Volatile because createEditText assigns these on the UI thread while other threads read
	 * them, for example in getText.
	 */
	protected volatile android.widget.EditText editView;
	protected volatile TextView labelView;
	private volatile boolean multiline;

	/**
	 * A limit of -1 means no limit; isMaxLengthExeeded checks for this value explicitly.
	 */
	private final static int NO_LENGTH_LIMIT = -1;
	private volatile int minLength = NO_LENGTH_LIMIT;
	private volatile int maxLength = NO_LENGTH_LIMIT;

	public EditText(int id) {
		this(id, "");
	}

	public EditText(int id, String label) {
		this(id, label, true);
	}

	public EditText(int id, String label, boolean enabled) {
		this(id, label, enabled, true);
	}

	public EditText(final int id, final String label, final boolean enabled, final boolean visible) {
		super(id, label, enabled, visible);
		// The flag is raised before the runnable is posted, so the wait loop below cannot finish
		// before the views exist.
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				createEditText(id, label, enabled, visible);				
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
		// Runs only after the views exist, because setMultiline posts work that touches editView.
		this.setMultiline(false);
	}

	@Override
	public void setLabel(final String label) {
		super.setLabel(label);
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				labelView.setText(label);				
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
				editView.setEnabled(enabled);				
				labelView.setEnabled(enabled);
				// A disabled field also stops taking focus, whether by touch or by keys.
				editView.setFocusable(enabled);
				editView.setFocusableInTouchMode(enabled);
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
				// GONE also frees the layout space, so a hidden control leaves no gap in the
				// table.
				editView.setVisibility(visible ? View.VISIBLE : View.GONE);
				labelView.setVisibility(visible ? View.VISIBLE : View.GONE);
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
		final LinearLayout linearLayout = new LinearLayout(super.getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		labelView.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.addView(labelView);
		// The field fills the width of the column under its label.
		linearLayout.addView(editView , new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		row.addView(linearLayout);

		// Let the label and edit field span both table columns
		TableRow.LayoutParams params = (TableRow.LayoutParams)linearLayout.getLayoutParams();
		// The cast holds because row.addView gave linearLayout the default TableRow.LayoutParams;
		// span 2 plus MATCH_PARENT lets it cover both columns.
		params.weight = 1.0f;
		params.span = 2;
		params.width = TableRow.LayoutParams.MATCH_PARENT;
		params.height = TableRow.LayoutParams.WRAP_CONTENT;
		linearLayout.setLayoutParams(params); 
		return row;
	}

	@Override
	public View toView() {
		return this.toTableRow();
	}

	@Override
	public void setFocus() {
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				editView.requestFocusFromTouch();
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	public void setMultiline(final boolean multiline) {
		this.multiline = multiline;
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				// Single-line mode is the inverse of multiline: false gives one line, true allows
				// wrapping.
				editView.setSingleLine(!multiline);	
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	public boolean isMultiline() {
		return multiline;
	}

	public void setText(final String text) {
		this.needWait = true;
		Natives.gameAppCtrl.context.runOnUiThread(new Runnable() {
			public void run() {
				editView.setText(text);
				needWait = false;
			}
		});
		while (this.needWait) {
			SystemClock.sleep(5);
		}
	}

	public String getText() {
		// Reads the view directly from the calling thread, without going through runOnUiThread.
		return editView.getText().toString();
	}

	public void setMinLength(int length) {
		minLength = length;
	}

	public int getMinLength() {
		return minLength;
	}

	public boolean isMinLengthReached() {
		// The comparison is strict. With a minimum of 3, three characters give false and four give
		// true. The default of -1 makes even empty text count as reached.
		return getText().length() > minLength;
	}

	public void setMaxLength(int length) {
		maxLength = length;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isMaxLengthExeeded() {
		// With a limit of 5, six characters give true. With -1, the result is always false.
		return maxLength != NO_LENGTH_LIMIT && getText().length() > maxLength;
	}

	private void createEditText(int id, String label, boolean enabled, boolean visible) {
		editView = new android.widget.EditText(context);
		editView.setEnabled(enabled);
		editView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// Limits the field to one line until setMultiline changes its line mode.
		editView.setMaxLines(1);
		labelView = new TextView(context);
		labelView.setText(label);
		labelView.setEnabled(enabled);
		labelView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
