/*
 * The start: does the host's part around the app, with the stand-in switches of Switches (not
 * real devices). It sets up the switches in range, turns the radio on, gives the grants a user
 * gives, starts the launcher activity through the launcher intent and prints the visible text of
 * the screen it shows. Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Switches.reset();
		Switches.Unit first = Switches.addL("BTSwitch1L", "20:15:03:10:00:03", true).number(3).level(0x80, 0xFF);
		Switches.Unit second = Switches.addL("BTSwitch1L", "20:15:03:10:00:02", true).number(2).level(0x00, 0x80);
		Switches.Unit third = Switches.addL("BTSwitch1L", "20:15:03:10:00:01", true).number(1).level(0x40, 0x00);
		Switches.link(first, second);
		Switches.link(second, third);
		Switches.addL("BTSwitch1L", "20:15:03:10:00:04", true).number(1);
		Switches.addX("BTSwitch2", "20:15:03:20:00:01", true, 2);

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main =
				(Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		String screen = text(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			screen += "-- dialog --\n" + text(dialog.getWindow().getDecorView());
		System.out.print(screen);
	}

	/** The visible text below view, one line per text view. */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
