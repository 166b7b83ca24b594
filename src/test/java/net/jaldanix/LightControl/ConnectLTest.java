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
		android.view.View first = d.row(d.main.getString(R.string.textSwitch) + " 3");
		assertEquals("50%", ((android.widget.TextView) first.findViewById(R.id.seekBar1textView_l)).getText().toString());
	}
}
