/*
 * Tests the main screen's switch controls against the units that Driver sets up in Switches. Each
 * test builds a fresh Driver, starts Activity_Main and connects to the chain head or to the X
 * switch. It then clicks row buttons, All On/Off or the touch pad. Driver.until waits for the
 * unit's level, tone or port state to change, because commands reach the units on other threads.
 * GroupsLinkTest reuses drag, and hexRules checks Common's hex conversions directly.
 */
package net.jaldanix.LightControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	static String sw(Driver d, int n) {
		// A row's name is the textSwitch string, a space and the unit number, so the unit numbered
		// 2 is found as that string plus " 2". Driver.row matches it against the first line of the
		// row's text.
		return d.main.getString(R.string.textSwitch) + " " + n;
	}

	/** Drags on the pad from its middle by (dx, dy) parts of its size, once it is laid out. */
	static void drag(View pad, float dx, float dy) {
		// Width and height stay zero until layout has run, so an earlier drag would put both
		// points at 0,0.
		Driver.until("the pad laid out", () -> pad.getWidth() > 0 && pad.getHeight() > 0);
		float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event lands dx widths and dy heights from the middle, so dx -0.5 ends on the left
		// edge. Only a down and an up are sent, 100 ms apart, with no move events between them.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP,
				x + dx * pad.getWidth(), y + dy * pad.getHeight(), 0));
		Driver.idle();
	}

	@Test
	public void typeXListsEachPortAndSwitchesItOnAndOff() {
		Driver d = new Driver();
		d.start();
		d.connect(Driver.X_SWITCH);
		assertEquals(2, d.rows().size());
		Driver.click(d.row(sw(d, 2)), R.id.switch_button1_ON_x);
		// The switch changes the port on its own thread, so the state is polled rather than
		// asserted straight after the click.
		Driver.until("port 2 on", () -> d.x.port(2));
		assertFalse(d.x.port(1));
		// Connecting again reads each port's state from the switch.
		d.connect(Driver.X_SWITCH);
		// On reconnect, port 1 reads back as 0 (off) and port 2 as 100 (on), which is the state
		// the first click left.
		assertEquals(0, Common.lstSwitchItem.get(0).getSwitchProcess_UI());
		assertEquals(100, Common.lstSwitchItem.get(1).getSwitchProcess_UI());
		Driver.click(d.row(sw(d, 2)), R.id.switch_button1_OFF_x);
		Driver.until("port 2 off", () -> !d.x.port(2));
		d.click(R.id.cmdAllOn);
		Driver.until("all ports on", () -> d.x.port(1) && d.x.port(2));
		d.click(R.id.cmdAllOff);
		Driver.until("all ports off", () -> !d.x.port(1) && !d.x.port(2));
	}

	@Test
	public void rowButtonsAndAllOnOffReachTheUnits() {
		Driver d = new Driver();
		d.start();
		d.connect(Driver.CHAIN_HEAD);
		Driver.click(d.row(sw(d, 1)), R.id.switch_button1_Warm_l);
		// third is the chain unit numbered 1. Each preset sets both bytes: Warm gives 0x7F/0x00,
		// Full gives 0xFE/0xE5 and White gives 0xCC/0xFF.
		Driver.until("warm", () -> d.third.level() == 0x7F && d.third.tone() == 0x00);
		Driver.click(d.row(sw(d, 1)), R.id.switch_button1_Full_l);
		Driver.until("full", () -> d.third.level() == 0xFE && d.third.tone() == 0xE5);
		Driver.click(d.row(sw(d, 1)), R.id.switch_button1_White_l);
		Driver.until("white", () -> d.third.level() == 0xCC && d.third.tone() == 0xFF);
		Driver.click(d.row(sw(d, 1)), R.id.switch_button1_OFF_l);
		Driver.until("off", () -> d.third.level() == 0);
		// ON on a unit that is on restores the user level and tone: 25 %, 100 % while none is stored.
		Driver.click(d.row(sw(d, 3)), R.id.switch_button1_ON_l);
		// first started at level 0x80, so it counts as on. 0x3F is about 25 % of 0xFE, and 0xFE is
		// the byte for 100 %.
		Driver.until("on at user level", () -> d.first.level() == 0x3F && d.first.tone() == 0xFE);
		// A unit that is off goes fully on.
		Driver.click(d.row(sw(d, 2)), R.id.switch_button1_ON_l);
		Driver.until("unit 2 on", () -> d.second.level() == 0xFF);
		d.click(R.id.cmdAllOff);
		Driver.until("all off", () -> d.first.level() + d.second.level() + d.third.level() == 0);
		d.click(R.id.cmdAllOn);
		Driver.until("all on", () -> d.first.level() == 0xFF && d.second.level() == 0xFF
				&& d.third.level() == 0xFF);
		// All On's answer, gathered for 2.25 s at most, shows the levels the units report, and
		// undoes no command sent after it.
		Driver.until("every row at 100 %", () -> Common.lstSwitchItem.stream()
				.allMatch(item -> item.getSwitchProcess_UI() == 100));
		// Off is clicked straight after On, inside On's gathering window. Waiting 3000 ms outlasts
		// the 2.25 s window, so a late On reply that overwrote the rows would leave 100 here.
		d.click(R.id.cmdAllOn);
		d.click(R.id.cmdAllOff);
		Driver.idleFor(3000);
		for (Item_Switch item : Common.lstSwitchItem)
			assertEquals(0, item.getSwitchProcess_UI());
	}

	@Test
	public void padDragSetsLevelAndToneAndBackClosesIt() {
		Driver d = new Driver();
		d.start();
		d.connect(Driver.CHAIN_HEAD);
		Driver.click(d.row(sw(d, 1)), R.id.btnMore);
		// An expanded row hides its name on a narrow screen: unit 1 is the first row.
		Driver.click(d.rows().get(0), R.id.btnControl);
		// Control swaps the main layout for the full-screen pad, which the two visibility checks
		// confirm.
		View pad = d.view(R.id.layoutTouch);
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertEquals(View.GONE, d.view(R.id.layoutMain).getVisibility());
		// From user level 25 / tone 100: half the width left and half the height up -> tone 40, level 85.
		drag(pad, -0.5f, -0.5f);
		// 0x66 is 102, which is 40 % of 0xFF. 0xD8 is 216, about 85 % of 0xFE. The pad writes to
		// the unit whose row opened it.
		Driver.until("level and tone", () -> d.third.level() == 0xD8 && d.third.tone() == 0x66);
		assertTrue(d.screen().contains("85%\n"));
		// Back closes the pad and shows the main layout again, rather than leaving the activity.
		d.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, pad.getVisibility());
		assertEquals(View.VISIBLE, d.view(R.id.layoutMain).getVisibility());
	}

	@Test
	public void renameSendsTheNameToTheUnitAndShowsIt() {
		Driver d = new Driver();
		d.start();
		d.connect(Driver.CHAIN_HEAD);
		Driver.click(d.row(sw(d, 2)), R.id.btnMore);
		// The row is taken by index because expanding it hides its name, so Driver.row could not
		// find it.
		Driver.click(d.rows().get(1), R.id.btnName_Level);
		((EditText) shadowOf(Driver.dialog()).getView()).setText("Desk");
		Driver.answer(AlertDialog.BUTTON_POSITIVE);
		Driver.until("the name on the unit", () -> d.second.name().equals("Desk"));
		// Collapsing the row shows its name again, so d.row can find it under the new name. d.row
		// throws AssertionError when no row starts with that name.
		Driver.click(d.rows().get(1), R.id.btnMore);
		d.row("Desk");
		// The name comes back from the switch on the next connection.
		d.connect(Driver.CHAIN_HEAD);
		d.row("Desk");
	}

	@Test
	public void overlayPadSendsUnitAndGroupMessagesToItsCaller() {
		Driver d = new Driver();
		d.start();
		List<Message> sent = new ArrayList<Message>();
		// Message.obtain(m) keeps a copy, because the looper recycles the original once the
		// callback returns.
		Handler handler = new Handler(Looper.getMainLooper(), m -> sent.add(Message.obtain(m)));
		WindowManager wm = (WindowManager) d.main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl windows = Shadow.extract(wm);
		// The overlay adds a window of its own, so comparing the window count before and after
		// shows that Show adds it and Hide removes it.
		int before = windows.getViews().size();
		x_LevelControl_2D overlay = new x_LevelControl_2D(d.main, handler);
		overlay.Show(3, false);
		assertEquals(before + 1, windows.getViews().size());
		// The overlay's window is the first one added after the count, at index before.
		drag(windows.getViews().get(before).findViewById(R.id.layoutTouch), 0.5f, -0.25f);
		overlay.Hide();
		assertEquals(before, windows.getViews().size());
		overlay.Show(5, true);
		drag(windows.getViews().get(before).findViewById(R.id.layoutTouch), 0.25f, -0.5f);
		overlay.Hide();
		Driver.until("two messages", () -> sent.size() == 2);
		// Show with false yields what 31 and Show with true yields what 47. The first obj field is
		// the number passed to Show. Swapping the drag's sizes, 0.5/0.25 against 0.25/0.5, swaps
		// the other two fields: 60,30 against 30,60.
		assertEquals(31, sent.get(0).what);
		assertEquals("3,60,30", sent.get(0).obj);
		assertEquals(47, sent.get(1).what);
		assertEquals("5,30,60", sent.get(1).obj);
	}

	@Test
	public void hexRules() {
		// Percent to a two-digit byte: 100 gives FE, 50 gives 7F, and 0 gives 01 rather than 00.
		// The one-argument form adds the 0x prefix.
		assertEquals("01", Common.hexTrans(0, false));
		assertEquals("FE", Common.hexTrans(100, false));
		assertEquals("7F", Common.hexTrans(50, false));
		assertEquals("02", Common.hexTrans(1, false));
		assertEquals("0xFE", Common.hexTrans(100));
		// hex2 pads to two digits but does not clamp, so 256 gives three digits.
		assertEquals("0A", Common.hex2(10));
		assertEquals("FF", Common.hex2(255));
		assertEquals("100", Common.hex2(256));
	}
}
