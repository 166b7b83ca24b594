/*
 * Stand-in for the radio's reach to one Bluetooth switch of Switches: not a real device. Each
 * RFCOMM socket it makes is new and knows the switch address it is for.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSwitchDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowRfcommSocket shadow = Shadow.extract(socket);
		shadow.address = device.getAddress();
		return socket;
	}
}
