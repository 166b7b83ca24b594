package net.jaldanix.LightControl;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectLTest {
	@Test
	public void connectListsTheUnitsOfTheChainWithTheirLevels() {
		Driver d = new Driver();
		d.first.level(0xFF, 0x00);
		d.start();
		d.connect(Driver.CHAIN_HEAD);
		assertEquals(3, d.rows().size());
		String unit = d.main.getString(R.string.textSwitch) + " ";
		// A unit that is on offers its user level ("User"), one that is off plain ON.
		assertEquals(d.main.getString(R.string.User), Driver.label(d.row(unit + 3), R.id.switch_button1_ON_l));
		assertEquals(d.main.getString(R.string.ON), Driver.label(d.row(unit + 2), R.id.switch_button1_ON_l));
		assertEquals(d.main.getString(R.string.User), Driver.label(d.row(unit + 1), R.id.switch_button1_ON_l));
		// The SW reply's levels in percent: 0xFF 100 %, 0x00 0 %, 0x40 25 %.
		assertEquals("100%", level(d, unit + 3));
		assertEquals("0%", level(d, unit + 2));
		assertEquals("25%", level(d, unit + 1));
		// The switch drops the link: the app's reader comes to the end of its stream and stops quietly.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			d.first.power(false);
			Driver.idleFor(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", crashes.toString());
	}

	private static String level(Driver d, String name) {
		return ((TextView) d.row(name).findViewById(R.id.seekBar1textView_l)).getText().toString();
	}
}
