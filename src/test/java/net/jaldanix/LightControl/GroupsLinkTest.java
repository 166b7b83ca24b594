/*
 * Tests groups, hiding units, off-link and relink, About, and a failed connection on the main
 * screen. connect gives a test a Driver joined to the three-unit chain. cmdSelect enters select
 * mode, check sets each row's box, and btnGroup or btnShow applies the choice. The More menu is
 * driven through the popup's listener. The commands sent are read back from Common.g_strTraceLog,
 * which traced polls because group commands go out on a thread of their own.
 */
package net.jaldanix.LightControl;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Space;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsLinkTest {
	private Driver d;

	private void connect() {
		d = new Driver();
		d.start();
		d.connect(Driver.CHAIN_HEAD);
	}

	/** The names of the rows shown; a hidden row is an empty Space. */
	private String names() {
		StringBuilder out = new StringBuilder();
		// A hidden row is a Space with no tv_name_l, so it is skipped rather than read.
		for (View row : d.rows())
			if (!(row instanceof Space))
				out.append(((TextView) row.findViewById(R.id.tv_name_l)).getText()).append('\n');
		return out.toString();
	}

	private CheckBox box(String name) {
		return d.row(name).findViewById(R.id.chkSelect);
	}

	private void check(String name, boolean on) {
		// performClick toggles the box, so clicking only when the state differs lets check be
		// called again safely.
		if (box(name).isChecked() != on)
			box(name).performClick();
		Driver.idle();
	}

	/** Opens the More menu and returns its item with that id. */
	private MenuItem menu(int id) {
		// Each call opens the menu again, so the returned item belongs to the latest popup.
		d.click(R.id.btnMore);
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
	}

	private void pick(int id) {
		MenuItem item = menu(id);
		assertTrue(item.isVisible());
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The item is chosen by calling the popup's listener with it, as a tap on the item would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		Driver.idle();
	}

	@Test
	public void groupOfTwoUnitsTurnsBothOnAndSurvivesReconnect() {
		connect();
		d.click(R.id.cmdSelect);
		// Nothing is checked at this point, so the group holds just the two units checked next.
		d.click(R.id.btnSelectNone);
		check("Switch 1", true);
		check("Switch 2", true);
		d.click(R.id.btnGroup);
		Driver.click(d.row("Group 1"), R.id.switch_button1_ON_l);
		// third and second are the units numbered 1 and 2. The head, unit 3, keeps its starting
		// level of 0x80.
		Driver.until("units 1 and 2 on", () -> d.third.level() == 0xFF && d.second.level() == 0xFF);
		assertEquals(0x80, d.first.level());
		// Units 1 and 2 form a run, so a single command carrying both numbers goes out.
		traced("++ SW=FF,,,,1,2<CR>\n");
		// the group's pad: a drag sends the run of members as one range command
		Driver.click(d.rows().get(0), R.id.btnMore);
		Driver.click(d.rows().get(0), R.id.btnControl);
		// This is the same drag as in ControlTest, so from the user level and tone each member
		// ends at D8 and 66.
		ControlTest.drag(d.view(R.id.layoutTouch), -0.5f, -0.5f);
		Driver.until("the pad's level and tone on units 1 and 2", () -> d.third.level() == 0xD8
				&& d.second.level() == 0xD8 && d.second.tone() == 0x66 && d.third.tone() == 0x66);
		traced("++ SW=D8,66,,,1,2<CR>\n");
		// Back closes the pad before the reconnect.
		d.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.connect(Driver.CHAIN_HEAD);
		// The group is still the first row after the reconnect, so it was stored.
		assertTrue(names().startsWith("Group 1\n"));
		// a member edit left by Cancel leaves the group alone: Select, then Show keeps it
		Driver.click(d.rows().get(0), R.id.btnMore);
		Driver.click(d.rows().get(0), R.id.btnGroup_Select);
		d.click(R.id.btnCancel);
		d.click(R.id.cmdSelect);
		d.click(R.id.btnShow);
		assertEquals("Group 1\nSwitch 1\nSwitch 2\nSwitch 3\n", names());
	}

	/** Waits for the command in the trace log: a group's commands go out on their own thread. */
	private static void traced(String line) {
		Driver.until(line, () -> Common.g_strTraceLog.contains(line));
	}

	/** The step returns within 200 ms: commands paced 200 ms apart do not hold the main thread. */
	private static void assertFast(String step, Runnable run) {
		long start = System.nanoTime();
		run.run();
		// Nanoseconds divided by 1000000 give milliseconds, so 350000000 ns reads as 350 ms and
		// fails.
		long millis = (System.nanoTime() - start) / 1000000;
		assertTrue(step + " took " + millis + " ms", millis < 200);
	}

	@Test
	public void groupsAreRenamedEditedAndDeletedAndShowHidesUnits() {
		connect();
		d.click(R.id.cmdSelect);
		d.click(R.id.btnSelectNone);
		d.click(R.id.btnGroup);
		// Grouping with nothing checked shows a notice. Yes dismisses it, and the boxes can then
		// be checked.
		assertTrue(Driver.dialogText().contains(d.main.getString(R.string.lblNothingSelected)));
		Driver.answer(BUTTON_POSITIVE);
		check("Switch 1", true);
		check("Switch 2", true);
		d.click(R.id.btnGroup);
		// rename
		Driver.click(d.rows().get(0), R.id.btnMore);
		Driver.click(d.rows().get(0), R.id.btnName_Level);
		((EditText) shadowOf(Driver.dialog()).getView()).setText("Hall");
		Driver.answer(BUTTON_POSITIVE);
		// edit members: 1,2 -> 1,3
		Driver.click(d.rows().get(0), R.id.btnGroup_Select);
		// Member edit opens with the current members checked, and btnShow reads Delete in this
		// mode.
		assertTrue(box("Switch 1").isChecked() && box("Switch 2").isChecked() && !box("Switch 3").isChecked());
		assertEquals("Delete", ((TextView) d.view(R.id.btnShow)).getText().toString());
		check("Switch 2", false);
		check("Switch 3", true);
		d.click(R.id.btnGroup);
		// show: unit 3 unchecked is hidden
		d.click(R.id.cmdSelect);
		// In plain select mode, an unchecked unit is hidden when Show is pressed.
		check("Switch 3", false);
		d.click(R.id.btnShow);
		assertEquals("Hall\nSwitch 1\nSwitch 2\n", names());
		// all kept across a reconnect; members 1,3 are two single commands
		d.connect(Driver.CHAIN_HEAD);
		assertEquals("Hall\nSwitch 1\nSwitch 2\n", names());
		View on = d.row("Hall").findViewById(R.id.switch_button1_ON_l);
		// Members 1 and 3 are not a run, so two commands go out with a pause between them. The
		// click must return without waiting out that pause.
		assertFast("ON", () -> on.performClick()); // the pause between the two commands keeps off the screen
		Driver.until("units 1 and 3 on", () -> d.third.level() == 0xFF && d.first.level() == 0xFF);
		assertEquals(0x00, d.second.level());
		traced("++ SW01=FF<CR>\n");
		traced("++ SW03=FF<CR>\n");
		// No range command naming 1,3 is sent.
		assertFalse(Common.g_strTraceLog.contains(",,,,1,3"));
		// and so does Save's
		Driver.click(d.rows().get(0), R.id.btnMore);
		Driver.click(d.rows().get(0), R.id.btnSave_Level);
		// Save's Yes must also return quickly, and then a PW command follows for each member.
		assertFast("Save", () -> Driver.answer(BUTTON_POSITIVE));
		traced("++ PW01=!<CR>\n");
		traced("++ PW03=!<CR>\n");
		Driver.click(d.rows().get(0), R.id.btnMore);
		// select all shows unit 3 again
		d.click(R.id.cmdSelect);
		assertFalse(box("Switch 3").isChecked());
		// Select all checks unit 3 again, and Show brings it back.
		d.click(R.id.btnSelectAll);
		d.click(R.id.btnShow);
		assertEquals("Hall\nSwitch 1\nSwitch 2\nSwitch 3\n", names());
		// delete
		Driver.click(d.rows().get(0), R.id.btnMore);
		Driver.click(d.rows().get(0), R.id.btnGroup_Select);
		// In member edit btnShow reads Delete, so pressing it removes the group.
		d.click(R.id.btnShow);
		assertEquals("Switch 1\nSwitch 2\nSwitch 3\n", names());
		d.connect(Driver.CHAIN_HEAD);
		assertEquals("Switch 1\nSwitch 2\nSwitch 3\n", names());
	}

	/** Expands the row at position, checks its link button's label, taps it and waits for the rebuilt list. */
	private void linkNext(int position, int label, String rows) {
		Driver.click(d.rows().get(position), R.id.btnMore);
		View row = d.rows().get(position);
		// The label shows which action the button takes: offlink_next before the off-link,
		// relink_next once the next link is cut.
		assertEquals(d.main.getString(label), Driver.label(row, R.id.btnRelink_Level));
		Driver.click(row, R.id.btnRelink_Level);
		awaitRows(rows);
	}

	private void awaitRows(String rows) {
		// A rebuild shows a progress dialog, and the rows settle only after it closes.
		assertTrue(Driver.dialog() instanceof ProgressDialog);
		Driver.until(rows, () -> !Driver.dialog().isShowing() && names().equals(rows));
	}

	@Test
	public void offlinkAndRelinkRebuildTheListWithItsGroup() {
		connect();
		d.click(R.id.cmdSelect);
		d.click(R.id.btnGroup);
		String all = "Group 1\nSwitch 1\nSwitch 2\nSwitch 3\n";
		// Row 2 is Switch 2, after Group 1 and Switch 1. Its off-link leaves Switch 1 out of the
		// list.
		linkNext(2, R.string.offlink_next, "Group 1\nSwitch 2\nSwitch 3\n");
		// menu_relink brings the whole chain back.
		pick(R.id.menu_relink);
		awaitRows(all);
		linkNext(2, R.string.offlink_next, "Group 1\nSwitch 2\nSwitch 3\n");
		// Switch 2 is now at row 1, and its button reads relink_next, which restores every row.
		linkNext(1, R.string.relink_next, all);
	}

	private static TextView find(View view, String text) {
		// Searches depth-first and returns the first text view, this one or one below it, whose
		// text contains the given string, or null.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aboutShowsVersionsAndThreeTapsOpenTheTraceLog() {
		connect();
		// The trace log item stays hidden until developer mode is on.
		assertFalse(menu(R.id.menu_tracelog).isVisible());
		pick(R.id.menu_about);
		String about = Driver.dialogText();
		assertTrue(about, about.contains("Version: 1.0\n\nFirmware: L1.07\n\nCopyright (C) Jaldanix"));
		TextView text = find(Driver.dialog().getWindow().getDecorView(), "Firmware");
		// Three taps on the firmware text turn developer mode on.
		for (int i = 0; i < 3; i++)
			text.performClick();
		assertEquals("Developer Mode is on", ShadowToast.getTextOfLatestToast());
		Driver.answer(BUTTON_POSITIVE);
		pick(R.id.menu_tracelog);
		String log = Driver.dialogText();
		// The log holds the query sent on connecting and the reply line read back.
		assertTrue(log, log.contains("++ SW=?<CR><CR>\n") && log.contains("--- 03/80,FF"));
		// The negative button clears the log.
		Driver.answer(BUTTON_NEGATIVE);
		assertEquals("", Common.g_strTraceLog);
	}

	@Test
	public void connectFailsOnAPoweredOffSwitch() {
		d = new Driver();
		d.start();
		d.choose(Driver.CHAIN_HEAD);
		// Powered off after being chosen but before Connect, so the address is known yet the link
		// fails.
		d.first.power(false);
		d.click(R.id.cmdConnect);
		String failed = d.main.getString(R.string.msgCanNoConnect);
		// Driver.text ends each text view's line with \n, hence the appended newline.
		Driver.until("cannot connect", () -> Driver.text(d.view(R.id.txtWelcome)).equals(failed + "\n"));
		assertTrue(d.rows().isEmpty());
	}
}
