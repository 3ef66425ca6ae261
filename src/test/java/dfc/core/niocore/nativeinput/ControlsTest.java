/*
 * Tests the native-input controls Label and EditText. Their views follow the enabled, visible,
 * label, text and multiline setters. Each control lays out as a TableRow whose first child spans
 * two columns. EditText applies an optional minimum and maximum length. onScreen adds the row to a
 * table on the UI thread and returns Host.screen, whose text joins the shown views with |.
 */
package dfc.core.niocore.nativeinput;

import static org.junit.Assert.*;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalrorel.game.dragonslore.launcher.Host;
import com.jalrorel.game.dragonslore.launcher.SandboxRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.LooperMode;

// The test thread is not the UI thread here: it calls the controls as the engine's thread does
@RunWith(SandboxRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ControlsTest {
    // Lays the control's row out in a table on screen and gives what the screen shows
    static String onScreen(Activity a, Control c) {
        TableRow row = Host.onUi(() -> {
            TableLayout table = new TableLayout(a);
            TableRow r = c.toTableRow();
            table.addView(r);
            a.setContentView(table);
            return r;
        });
        // In every control checked here, the row's first child spans two columns.
        assertEquals(2, ((TableRow.LayoutParams) row.getChildAt(0).getLayoutParams()).span);
        return Host.screen();
    }

    @Test
    public void label() {
        Activity a = Host.start().get();
        // With both flags false, the control starts with a disabled view that is GONE, so it takes
        // no space.
        Label label = new Label(1, "Name", false, false);
        TextView view = (TextView) label.toView();
        assertEquals("Name", view.getText().toString());
        assertFalse(view.isEnabled());
        assertEquals(View.GONE, view.getVisibility());
        // The setters change the view returned earlier, so it does not need to be fetched again.
        label.setLabel("Hero");
        label.setEnabled(true);
        label.setVisible(true);
        assertTrue(view.isEnabled());
        assertEquals("TableLayout | Hero", onScreen(a, label));
    }

    @Test
    public void editText() {
        Activity a = Host.start().get();
        EditText edit = new EditText(2, "Nick", false, false);
        assertEquals("Nick", edit.labelView.getText().toString());
        assertFalse(edit.editView.isEnabled() || edit.labelView.isEnabled());
        assertEquals(View.GONE, edit.editView.getVisibility());
        // Single-line is the default; setMultiline adds the multi-line input flag.
        assertEquals(0, edit.editView.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setMultiline(true);
        assertTrue((edit.editView.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        edit.setText("Arin");
        assertEquals("Arin", edit.getText());
        edit.setLabel("Name");
        edit.setVisible(true);
        assertEquals(View.VISIBLE, edit.labelView.getVisibility());
        edit.setEnabled(true);
        // Enabling makes the edit view focusable. Disabling below removes both focusable flags, so
        // a disabled field takes focus neither by key nor by touch.
        assertTrue(edit.editView.isFocusable() && edit.labelView.isEnabled());
        assertEquals("TableLayout | Name | Arin", onScreen(a, edit));
        edit.setFocus();
        // hasFocus is read on the UI thread, where setFocus takes effect.
        assertTrue(Host.onUi(() -> edit.editView.hasFocus()));
        edit.setEnabled(false);
        assertFalse(edit.editView.isFocusable() || edit.editView.isFocusableInTouchMode());
    }

    @Test
    public void lengthRules() {
        Host.start();
        EditText edit = new EditText(3);
        // no minimum set: even empty text is enough; no maximum set: no text is too long
        assertTrue(edit.isMinLengthReached());
        assertFalse(edit.isMaxLengthExeeded());
        edit.setText("Arinbjorn");
        assertFalse(edit.isMaxLengthExeeded());
        edit.setMinLength(2);
        edit.setMaxLength(3);
        String[] texts = {"ab", "abc", "abcd"};
        // With a minimum of 2 and a maximum of 3: the minimum counts as reached only above 2
        // characters, so ab fails and abc passes. The maximum counts as exceeded only from 4
        // characters, which abcd does.
        boolean[][] expected = {{false, false}, {true, false}, {true, true}};
        for (int i = 0; i < 3; i++) {
            edit.setText(texts[i]);
            assertEquals(expected[i][0], edit.isMinLengthReached());
            assertEquals(expected[i][1], edit.isMaxLengthExeeded());
        }
    }
}
