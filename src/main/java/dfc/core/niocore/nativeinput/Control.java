/*
 * Base of the engine's form controls. The label and the enabled and visible flags are kept in
 * volatile fields, so a write from the engine's thread is seen by the UI thread that builds the
 * views, and the reverse. The Context is taken once, from the app controller, when the control is
 * built.
 */
package dfc.core.niocore.nativeinput;

import android.content.Context;
import android.view.View;
import android.widget.TableRow;

import dfc.core.niocore.Natives;

/**
 * A control of the engine's forms. Subclasses build their views on the UI thread and wait for
 * them through needWait.
 */
public abstract class Control {
	protected final Context context;
	protected volatile boolean needWait = false;
	private volatile String label;
	private volatile boolean enabled;
	private volatile boolean visible;

	/**
	 * Natives.gameAppCtrl must already be set when any control is constructed, since its context
	 * is read here.
	 */
	public Control(int id, String label, boolean enabled, boolean visible) {
		this.label = label;
		this.enabled = enabled;
		this.visible = visible;
		this.context = Natives.gameAppCtrl.context;
	}

	public Context getContext() {
		return context;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public abstract TableRow toTableRow();

	public abstract View toView();

	public abstract void setFocus();
}
