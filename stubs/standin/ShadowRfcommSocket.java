/*
 * Stand-in for an RFCOMM (SPP) link to a Bluetooth switch of Switches: not a real link. A
 * connect to a switch in range and powered joins the socket's streams to that switch's
 * Firmware; to any other address it fails.
 */
package standin;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {
	String address;

	@Implementation
	@Override
	protected void connect() throws IOException {
		Switches.Unit unit = Switches.reachable(address);
		if (unit == null)
			throw new IOException("no switch answers at " + address);
		super.connect();
		new Firmware(unit, getOutputStreamSink(), getInputStreamFeeder()).start();
	}
}
