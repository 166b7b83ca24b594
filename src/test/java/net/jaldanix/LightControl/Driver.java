package net.jaldanix.LightControl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.Start;
import standin.Switches;

/**
 * Drives the app as a user and Android would, against the stand-in switches: the launcher
 * activity, the screens it starts, and the results handed back.
 */
final class Driver {
	static final String CHAIN_HEAD = "20:15:03:10:00:03";
	static final String FREE_UNIT = "20:15:03:10:00:04";
	static final String X_SWITCH = "20:15:03:20:00:01";

	Switches.Unit first, second, third, free, x;
	ActivityController<Activity_Main> controller;
	Activity_Main main;

	/** The switches of the start: a chain of three L units, a free L unit and a two-port X switch. */
	Driver() {
		Common.lstSwitchItem.clear();
		Common.g_bTraceMode = false;
		Common.g_strFirmwareVersion = "(n/a)";
		Switches.reset();
		first = Switches.addL("BTSwitch1L", CHAIN_HEAD, true).number(3).level(0x80, 0xFF);
		second = Switches.addL("BTSwitch1L", "20:15:03:10:00:02", true).number(2).level(0x00, 0x80);
		third = Switches.addL("BTSwitch1L", "20:15:03:10:00:01", true).number(1).level(0x40, 0x00);
		Switches.link(first, second);
		Switches.link(second, third);
		free = Switches.addL("BTSwitch1L", FREE_UNIT, true).number(1);
		x = Switches.addX("BTSwitch2", X_SWITCH, true, 2);
		radio(true);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	static void radio(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	/** Starts Activity_Main through the launcher intent. */
	Activity_Main start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Activity_Main.class, launcher).setup();
		main = controller.get();
		idle();
		return main;
	}

	/** Runs what is due on the main looper, letting a little time pass. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Idles for that many real milliseconds, while the app's threads and the switches work. */
	static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		until(millis + " ms", () -> System.currentTimeMillis() >= end);
	}

	/** Idles until the condition holds, while the app's threads and the switches work. */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogText() {
		AlertDialog dialog = dialog();
		return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The visible text below view, one line per text view. */
	static String text(View view) {
		return Start.text(view);
	}

	String screen() {
		return text(main.getWindow().getDecorView());
	}

	<T extends View> T view(int id) {
		return main.findViewById(id);
	}

	void click(int id) {
		((View) view(id)).performClick();
		idle();
	}

	/** The rows the switch list shows now. */
	List<View> rows() {
		ListView list = view(R.id.lv_btList);
		ListAdapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<View>();
		if (adapter != null && list.getVisibility() == View.VISIBLE)
			for (int i = 0; i < adapter.getCount(); i++)
				rows.add(adapter.getView(i, null, list));
		return rows;
	}

	/** The row whose name is name. */
	View row(String name) {
		for (View row : rows())
			if (text(row).startsWith(name + "\n"))
				return row;
		throw new AssertionError("no row " + name + " in " + rows().size() + " rows");
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	/** Find, then the switch at address in the discovery list, handed back to the main screen. */
	void choose(String address) {
		click(R.id.cmdFind);
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		Activity_Discovery discovery =
				Robolectric.buildActivity(Activity_Discovery.class, request.intent).setup().get();
		ListView list = discovery.findViewById(R.id.ListView01);
		until("the switch in the discovery list", () -> position(list, address) >= 0);
		int position = position(list, address);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
		shadowOf(main).receiveResult(request.intent, shadowOf(discovery).getResultCode(),
				shadowOf(discovery).getResultIntent());
		idle();
	}

	static int position(ListView list, String address) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			if (((Item_File) adapter.getItem(i)).getmac().equals(address))
				return i;
		return -1;
	}

	/** Chooses the switch at address and connects, until its list shows. */
	void connect(String address) {
		choose(address);
		click(R.id.cmdConnect);
		until("connected", () -> ((TextView) view(R.id.txtWelcome)).getText().toString()
				.equals(main.getString(R.string.msgConnected)) && !rows().isEmpty());
	}

	static String label(View row, int id) {
		return ((Button) row.findViewById(id)).getText().toString();
	}
}
