/*
 * Stand-in for the phone's Bluetooth radio as it reaches the stand-in switches of Switches: not
 * a real radio. A scan reports the switches in range and powered; the paired ones are the bonded
 * devices.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class ShadowRadio extends ShadowBluetoothAdapter {
	/** Bumped by every start and cancel, so the broadcasts of an older scan are dropped. */
	private static int scan = 0;

	@RealObject
	private BluetoothAdapter adapter;

	/**
	 * Posts, on the main looper and one after the other, DISCOVERY_STARTED, one FOUND for each
	 * switch in range and powered, then DISCOVERY_FINISHED.
	 */
	@Implementation
	@Override
	protected boolean startDiscovery() {
		super.startDiscovery();
		final int id = ++scan;
		final Deque<Intent> broadcasts = new ArrayDeque<Intent>();
		broadcasts.add(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		for (Switches.Unit unit : Switches.reachable())
			broadcasts.add(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device(unit)));
		broadcasts.add(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				if (id != scan || broadcasts.isEmpty())
					return;
				Intent next = broadcasts.poll();
				if (next.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
					ShadowRadio.super.cancelDiscovery();
				RuntimeEnvironment.getApplication().sendBroadcast(next);
				main.post(this);
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean cancelDiscovery() {
		scan++;
		return super.cancelDiscovery();
	}

	@Implementation
	@Override
	protected Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		for (Switches.Unit unit : Switches.paired())
			bonded.add(device(unit));
		return bonded;
	}

	private BluetoothDevice device(Switches.Unit unit) {
		BluetoothDevice device = adapter.getRemoteDevice(unit.address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(unit.name);
		shadow.setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.MISC));
		shadow.setBondState(unit.paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
		return device;
	}
}
