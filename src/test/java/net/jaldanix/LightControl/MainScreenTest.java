/*
 * Tests start-up, discovery, first-time connection, nicknames, auto-connect and the landscape top
 * bar of the main screen. Each test builds a Driver and adjusts the radio, permissions,
 * SharedPreferences or Switches before start, then drives dialogs and buttons. Robolectric only
 * records the activities the main screen starts. find and wizard therefore build them from the
 * recorded intents, and their results are handed back with receiveResult. prefs reads the
 * preference file in which the app keeps nicknames, verified addresses and settings.
 */
package net.jaldanix.LightControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import standin.Switches;

/** Jobs 1, 2, 3, 11, 13 and 14: start, find, first-time connection, nickname, auto-connect, top bar. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * No Driver switch uses this address, so it appears only in tests that add it.
	 */
	static final String NEW = "20:15:03:30:00:01";
	static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
	/**
	 * Set by find, because receiveResult needs the intent the main screen started discovery with.
	 */
	IntentForResult request;

	@Test
	public void startWithTheRadioOffTurnsItOnAndOffersFind() {
		Driver d = new Driver();
		// The radio is switched off after Driver turned it on but before start, so start finds it
		// off.
		Driver.radio(false);
		d.start();
		assertTrue(Driver.dialogText().contains(d.main.getString(R.string.msgBTisOff2)));
		Driver.answer(AlertDialog.BUTTON_POSITIVE);
		// Yes turns the adapter on and then offers Find. Yes again starts discovery.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(Driver.dialogText().contains(d.main.getString(R.string.lblFindMsg)));
		Driver.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity_Discovery.class.getName(), started(d));
	}

	@Test
	public void startWithTheRadioLeftOffOrNoLocationPermission() {
		Driver off = new Driver();
		Driver.radio(false);
		off.start();
		Driver.answer(AlertDialog.BUTTON_NEGATIVE);
		// No leaves the radio off: the welcome text reports it and Find is disabled.
		assertEquals(off.main.getString(R.string.msgBTisOff1), text(off.main, R.id.txtWelcome));
		assertFalse(off.view(R.id.cmdFind).isEnabled());

		Driver d = new Driver();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
		d.start();
		String why = d.main.getString(R.string.RequestLocationPrivilege);
		// The permission dialog is searched for among all shown dialogs, because the Find offer
		// came after it and is the latest.
		Dialog ask = ShadowDialog.getShownDialogs().stream()
				.filter(x -> Driver.text(x.getWindow().getDecorView()).contains(why)).findFirst().get();
		Driver.answer(AlertDialog.BUTTON_POSITIVE); // Find? Yes
		assertTrue(Driver.dialogText().contains(d.main.getString(R.string.NoLocationPrivilege)));
		// Find without the permission explains why and starts nothing.
		assertNull(shadowOf(d.main).getNextStartedActivityForResult());
		((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.idle();
		// Yes on the permission dialog requests both location permissions.
		assertEquals(LOCATION.length, shadowOf(d.main).getLastRequestedPermission().requestedPermissions.length);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
		// new int[2] holds two zeros, which is PackageManager.PERMISSION_GRANTED for each
		// permission.
		d.main.onRequestPermissionsResult(0, LOCATION, new int[2]); // both granted (0)
		d.click(R.id.cmdFind);
		assertEquals(Activity_Discovery.class.getName(), started(d));
	}

	@Test
	public void findListsTheSwitchesAndHandsThePickedOneToTheMainScreen() {
		Driver d = new Driver();
		// Slot 0 names FREE_UNIT Porch, so that switch's row shows the nickname instead of its
		// name.
		prefs().edit().putString("Nickname0", "Porch").putString("Address0", Driver.FREE_UNIT).commit();
		Switches.addL("BTSwitch4L", NEW, false);
		Switches.addX("Phone", "20:15:03:30:00:02", true, 1);
		d.start();
		Activity_Discovery discovery = find(d);
		ListView list = discovery.findViewById(R.id.ListView01);
		// Six of the seven switches are listed: Driver's five, NEW and Phone, with Phone left out
		// as the discovery test also shows.
		assertEquals(6, list.getAdapter().getCount());
		View porch = list.getAdapter().getView(3, null, list), fresh = list.getAdapter().getView(5, null, list);
		assertEquals("Porch\n" + Driver.FREE_UNIT + "\n", Driver.text(porch));
		assertEquals("BTSwitch4L\n" + NEW + "\n", Driver.text(fresh));
		assertEquals(View.VISIBLE, porch.findViewById(R.id.imgOK).getVisibility());
		assertEquals(View.GONE, fresh.findViewById(R.id.imgOK).getVisibility());
		// A real touch rather than performItemClick, so the list's own click handling runs.
		tap(list, 5);
		Driver.until("the row picked", discovery::isFinishing);
		Intent picked = shadowOf(discovery).getResultIntent();
		// The 4 ports and type L come from the name BTSwitch4L.
		assertEquals(4, picked.getIntExtra("BTSWITCH-p4", 0));
		assertEquals("L", picked.getStringExtra("BTSWITCH-p5"));
		shadowOf(d.main).receiveResult(request.intent, shadowOf(discovery).getResultCode(), picked);
		// Before connecting, the header shows the name with the address in brackets.
		assertEquals("BTSwitch4L(" + NEW + ")", text(d.main, R.id.txtSwitchName));
		assertTrue(d.view(R.id.cmdConnect).isEnabled());
	}

	@Test
	public void discoveryTakesPortsAndTypeFromTheNameRescansAndGoesBack() {
		Driver d = new Driver();
		Switches.reset();
		String[] names = {"BTSwitch", "BTSwitch_1L", "BTSwitch4L", "BTSwitch12X", "BTSwitch2", "BTSwitchh",
				"AesoPower01", "BTSPP", "My ISSC_SPP", "BTSwitch_2", "Phone"};
		// Each switch is added as a one-port X switch, so the ports and type in the list come from
		// the name alone.
		for (int i = 0; i < names.length; i++)
			Switches.addX(names[i], "20:15:03:40:00:" + (10 + i), false, 1);
		d.start();
		Activity_Discovery discovery = find(d);
		// For example, BTSwitch4L gives 4L, a bare BTSwitch gives 2X, BTSwitchh gives 1X and
		// AesoPower01 gives 1L. Phone is not listed.
		assertEquals("BTSwitch 2X, BTSwitch_1L 1L, BTSwitch4L 4L, BTSwitch12X 12X, BTSwitch2 2X, BTSwitchh 1X, "
				+ "AesoPower01 1L, BTSPP 2X, My ISSC_SPP 2X, BTSwitch_2 1X, ", items(discovery));
		Switches.reset();
		Switches.addL("BTSwitch1L", NEW, true);
		// The refresh replaces the list with what the new scan finds.
		discovery.findViewById(R.id.btn_refresh).performClick();
		Driver.until("the new scan", () -> shows(discovery, R.string.msgRefresh));
		assertEquals("BTSwitch1L 1L, ", items(discovery));
		discovery.findViewById(R.id.linearBack).performClick();
		Driver.until("closed", discovery::isFinishing);
	}

	@Test
	public void firstTimeConnectionVerifiesNamesAndConnects() {
		Driver d = new Driver();
		Switches.Unit unit = Switches.addL("AesoPower01", NEW, false); // type L by its name
		Intent ask = askToConnect(d);
		// The main screen is paused and stopped while the wizard is in front, and it is restarted
		// before it receives the result.
		d.controller.pause().stop();
		Settings_Wizard_First_Time_Connection w = wizard(ask);
		// The unit is off before Next, so the first scan misses it and the wizard moves to the
		// turn-on page.
		unit.power(false);
		next(w);
		Driver.until("turn-on page", () -> shows(w, R.string.lbl_swftc_turn_on));
		unit.power(true);
		// Powered back on, the turn-on scan finds the unit and the name page follows.
		next(w);
		Driver.until("name page", () -> w.findViewById(R.id.wiz_page_3).isShown());
		((EditText) w.findViewById(R.id.edit_name)).setText("Hall");
		next(w);
		assertTrue(shows(w, R.string.lbl_swftc_bye_ok));
		next(w);
		assertTrue(w.isFinishing());
		d.controller.restart();
		shadowOf(d.main).receiveResult(ask, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		d.controller.resume();
		// Once the result is handed back, the main screen connects by itself, and the lone unit
		// makes one row.
		Driver.until("connected", () -> d.rows().size() == 1);
		assertEquals("Hall", text(d.main, R.id.txtSwitchName));
		// Each verified address is stored followed by a comma.
		assertEquals(NEW + ",", prefs().getString("ADDRESS_VERIFIED", ""));
		assertEquals("Hall", prefs().getString("Nickname0", ""));
	}

	@Test
	public void firstTimeConnectionFailsOrIsSkippedAndLeavesTheSwitchUnverified() {
		Driver d = new Driver();
		Switches.Unit unit = Switches.addL("BTSwitch1L", NEW, false);
		Intent ask = askToConnect(d);
		Settings_Wizard_First_Time_Connection on = wizard(ask);
		// The unit is left on, so the first scan still sees it and the wizard fails with
		// RESULT_FIRST_USER.
		next(on); // the turn-off scan still finds it
		Driver.until("failed", () -> shows(on, R.string.lbl_swftc_bye_failed));
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(on).getResultCode());
		unit.power(false);
		Settings_Wizard_First_Time_Connection off = wizard(ask);
		next(off);
		Driver.until("turn-on page", () -> shows(off, R.string.lbl_swftc_turn_on));
		next(off); // the turn-on scan misses it
		Driver.until("failed", () -> shows(off, R.string.lbl_swftc_bye_failed));
		Settings_Wizard_First_Time_Connection cancel = wizard(ask);
		cancel.findViewById(R.id.btn_next).performClick();
		// Cancelling during the wait bypasses the wizard. nTimerCount must stop changing, which
		// shows no timer keeps ticking afterwards.
		cancel.findViewById(R.id.btn_Other).performClick(); // Cancel while the scan waits
		Driver.idle();
		assertTrue(shows(cancel, R.string.lbl_swftc_bye_bypass));
		int ticks = cancel.nTimerCount;
		Driver.idleFor(1500);
		assertEquals("the wait's progress stops", ticks, cancel.nTimerCount);
		Settings_Wizard_First_Time_Connection skip = wizard(ask);
		// Other on the first page goes straight to the bypass page.
		skip.findViewById(R.id.btn_Other).performClick();
		assertTrue(shows(skip, R.string.lbl_swftc_bye_bypass));
		shadowOf(d.main).receiveResult(ask, shadowOf(skip).getResultCode(), shadowOf(skip).getResultIntent());
		// A skipped wizard stores no verification, so Connect starts the wizard again.
		assertEquals("", prefs().getString("ADDRESS_VERIFIED", ""));
		d.click(R.id.cmdConnect);
		assertEquals(Settings_Wizard_First_Time_Connection.class.getName(), started(d));
	}

	@Test
	public void nicknameFromTheMoreMenuIsShownStoredAndKept() {
		Driver d = new Driver();
		d.start();
		d.connect(Driver.CHAIN_HEAD);
		name(d, "Hall");
		assertEquals("Hall", text(d.main, R.id.txtSwitchName));
		assertEquals("Hall", prefs().getString("Nickname0", ""));
		// recreate yields a new activity, so d.main is replaced. The stored nickname and
		// auto-connect bring the header and the rows back.
		d.controller.recreate();
		d.main = d.controller.get();
		Driver.until("connected again", () -> !d.rows().isEmpty());
		assertEquals("Hall", text(d.main, R.id.txtSwitchName));
	}

	@Test
	public void nicknameTableReusesTheOldestSlotAndAnEmptyNameClearsIt() {
		Driver d = new Driver();
		SharedPreferences.Editor full = prefs().edit();
		// All 100 slots are used, and slot 37 alone gets the earliest LastUpdate, which makes it
		// the oldest.
		for (int i = 0; i < 100; i++)
			full.putString("Nickname" + i, "N" + i).putString("Address" + i, "A" + i)
					.putString("LastUpdate" + i, i == 37 ? "2019-12-31 23:59:59" : "2020-01-0" + (1 + i % 9) + " 00:00:00");
		full.commit();
		d.start();
		d.connect(Driver.CHAIN_HEAD);
		// A switch without a slot takes the oldest slot, 37.
		name(d, "Hall");
		assertEquals("Hall", prefs().getString("Nickname37", ""));
		assertEquals(Driver.CHAIN_HEAD, prefs().getString("Address37", ""));
		name(d, "Hall 2"); // the same switch keeps its slot
		assertEquals("Hall 2", prefs().getString("Nickname37", ""));
		assertEquals("N0", prefs().getString("Nickname0", ""));
		// An empty name clears slot 37, and the header falls back to the default form.
		name(d, "");
		assertEquals("BTSwitch (" + Driver.CHAIN_HEAD + ")", text(d.main, R.id.txtSwitchName));
		assertEquals("", prefs().getString("Nickname37", "") + prefs().getString("Address37", ""));
	}

	@Test
	public void autoConnectIsKeptAndConnectsAVerifiedSwitchOnStart() {
		Driver d = new Driver();
		// Written before start, and it must survive the restarts below.
		prefs().edit().putString("user_defined_value", "1,40,85").commit(); // unit 1's user tone and level
		d.start();
		// Auto-connect is checked on a first start.
		assertTrue(((CheckBox) d.view(R.id.chkAutoConnect)).isChecked());
		d.connect(Driver.CHAIN_HEAD);
		d.click(R.id.chkAutoConnect);
		// After unchecking and restarting, the setting is kept and no connection starts.
		restart(d);
		assertFalse(((CheckBox) d.view(R.id.chkAutoConnect)).isChecked());
		assertTrue(d.view(R.id.cmdConnect).isEnabled()); // waits for a click
		d.click(R.id.chkAutoConnect);
		restart(d);
		assertTrue(((CheckBox) d.view(R.id.chkAutoConnect)).isChecked());
		// After checking again and restarting, the last switch connects with no click.
		Driver.until("connected with no click", () -> d.rows().size() == 3);
		// kept through the restarts, connected or not
		assertTrue(prefs().getString("user_defined_value", "").contains("1,40,85"));
	}

	@Test
	public void landscapeTopBarFoldsAndUnfolds() {
		// The qualifiers are set before start, so the activity is created in landscape.
		RuntimeEnvironment.setQualifiers("+land");
		Driver d = new Driver();
		d.start();
		View top = d.view(R.id.layoutTop), expand = d.view(R.id.btnExpend);
		// btnExpend shows only in landscape, and in portrait the bar is always open.
		assertEquals(View.VISIBLE, expand.getVisibility());
		d.click(R.id.btnExpend);
		assertEquals(View.GONE, top.getVisibility());
		rotate(d, "+port");
		assertEquals(View.GONE, expand.getVisibility());
		assertEquals(View.VISIBLE, top.getVisibility());
		rotate(d, "+land"); // the fold is kept
		// Back in landscape, the fold set earlier is restored.
		assertEquals(View.GONE, top.getVisibility());
		d.click(R.id.btnExpend);
		assertEquals(View.VISIBLE, top.getVisibility());
	}

	static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("LightControl_Pref", 0);
	}

	static boolean shows(Activity a, int string) {
		return Driver.text(a.getWindow().getDecorView()).contains(a.getString(string));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String started(Driver d) {
		// Throws if nothing was started, which fails the test.
		return shadowOf(d.main).getNextStartedActivityForResult().intent.getComponent().getClassName();
	}

	/** Find, then the discovery screen the main screen asks for, until its scan has finished. */
	Activity_Discovery find(Driver d) {
		d.click(R.id.cmdFind);
		request = shadowOf(d.main).getNextStartedActivityForResult();
		Activity_Discovery discovery = Robolectric.buildActivity(Activity_Discovery.class, request.intent).setup().get();
		// msgRefresh shows once the scan has finished.
		Driver.until("the scan", () -> shows(discovery, R.string.msgRefresh));
		return discovery;
	}

	/** A finger's tap on the row at position, scrolled to and laid out. */
	static void tap(ListView list, int position) {
		// setSelection scrolls the row among the laid-out children. A child index counts from the
		// first visible position.
		list.setSelection(position); // scrolled to it
		Driver.until("the row laid out", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The tap lands at the row's centre, in the list's coordinates.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String items(Activity_Discovery discovery) {
		ListAdapter adapter = ((ListView) discovery.findViewById(R.id.ListView01)).getAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			Item_File item = (Item_File) adapter.getItem(i);
			// Each entry is the name, a space, the ports and the type, then a comma, as in
			// "BTSwitch4L 4L, ".
			out.append(item.getname()).append(' ').append(item.getport()).append(item.gettype()).append(", ");
		}
		return out.toString();
	}

	/** Chooses the switch NEW and taps Connect: the intent for the first-time wizard. */
	static Intent askToConnect(Driver d) {
		d.start();
		d.choose(NEW);
		d.click(R.id.cmdConnect);
		// NEW is not verified, so Connect starts the first-time wizard instead of connecting.
		return shadowOf(d.main).getNextStartedActivityForResult().intent;
	}

	static Settings_Wizard_First_Time_Connection wizard(Intent ask) {
		return Robolectric.buildActivity(Settings_Wizard_First_Time_Connection.class, ask).setup().get();
	}

	static void next(Activity wizard) {
		wizard.findViewById(R.id.btn_next).performClick();
		Driver.idle();
	}

	/** More menu, Name, the nickname typed in, Yes. */
	static void name(Driver d, String nickname) {
		d.click(R.id.btnMore);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = menu.getMenu().findItem(R.id.menu_name);
		assertTrue(item.isVisible());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
		((EditText) shadowOf(Driver.dialog()).getView()).setText(nickname);
		Driver.answer(AlertDialog.BUTTON_POSITIVE);
	}

	static void restart(Driver d) {
		// Destroyed and started again through the launcher, as a fresh launch would be.
		d.controller.pause().stop().destroy();
		d.start();
	}

	static void rotate(Driver d, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		d.controller.configurationChange();
		// The instance is the same, so the activity handles the change itself instead of being
		// recreated, and its views and the fold stay.
		assertTrue(d.controller.get() == d.main);
	}
}
