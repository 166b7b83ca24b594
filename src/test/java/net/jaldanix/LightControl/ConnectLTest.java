package net.jaldanix.LightControl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectLTest {
	@Test
	public void connectListsTheUnitsOfTheChainWithTheirLevels() {
		Driver d = new Driver();
		d.start();
		d.connect(Driver.CHAIN_HEAD);
		assertEquals(3, d.rows().size());
		String unit = d.main.getString(R.string.textSwitch) + " ";
		// A unit that is on offers its user level ("User"), one that is off plain ON.
		assertEquals(d.main.getString(R.string.User), Driver.label(d.row(unit + 3), R.id.switch_button1_ON_l));
		assertEquals(d.main.getString(R.string.ON), Driver.label(d.row(unit + 2), R.id.switch_button1_ON_l));
		assertEquals(d.main.getString(R.string.User), Driver.label(d.row(unit + 1), R.id.switch_button1_ON_l));
	}
}
