/*
 * Stand-in for the Bluetooth light switches and the radio that reaches them: not the real
 * devices. It holds the switches in range of the phone, lets a test or the start set them up,
 * and reads back what the app changed on them. Firmware answers their commands; ShadowRadio,
 * ShadowSwitchDevice and ShadowRfcommSocket join them to Robolectric's Bluetooth.
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Switches {
	private static final Map<String, Unit> inRange = new LinkedHashMap<String, Unit>();
	/** Bumped by reset, so the firmware threads of an earlier setup stop. */
	static volatile int generation = 0;

	private Switches() {
	}

	/** One switch: a type L unit, or a type X switch with numbered ports. */
	public static final class Unit {
		final String name;
		final String address;
		final boolean typeL;
		boolean paired;
		boolean powered = true;
		int number = 1;
		int level;
		int tone;
		String id;
		String version = "L1.07";
		String link;
		boolean linked;
		final boolean[] ports;
		/** The switch's ends of its open RFCOMM links, closed when it is powered off. */
		final List<Closeable> links = new ArrayList<Closeable>();

		Unit(String name, String address, boolean paired, boolean typeL, int ports) {
			this.name = name;
			this.address = address;
			this.paired = paired;
			this.typeL = typeL;
			this.ports = new boolean[ports];
			this.id = address.replace(":", "").substring(6) + ",";
		}

		public Unit number(int n) {
			synchronized (Switches.class) {
				number = n;
			}
			return this;
		}

		public Unit power(boolean on) {
			synchronized (Switches.class) {
				powered = on;
				if (!on) {
					for (Closeable link : links)
						try {
							link.close();
						} catch (IOException e) {
							// already closed
						}
					links.clear();
				}
			}
			return this;
		}

		public Unit level(int level, int tone) {
			synchronized (Switches.class) {
				this.level = level;
				this.tone = tone;
			}
			return this;
		}

		public int number() {
			synchronized (Switches.class) {
				return number;
			}
		}

		public int level() {
			synchronized (Switches.class) {
				return level;
			}
		}

		public int tone() {
			synchronized (Switches.class) {
				return tone;
			}
		}

		/** The name part of the ID text ("code,name"); "" while none is stored. */
		public String name() {
			synchronized (Switches.class) {
				int comma = id.indexOf(',');
				return comma < 0 ? "" : id.substring(comma + 1);
			}
		}

		public boolean port(int n) {
			synchronized (Switches.class) {
				return ports[n - 1];
			}
		}

		public String address() {
			return address;
		}

		boolean reachable() {
			return powered && inRange.get(address) == this;
		}
	}

	public static synchronized void reset() {
		inRange.clear();
		generation++;
	}

	public static synchronized Unit addL(String name, String address, boolean paired) {
		Unit unit = new Unit(name, address, paired, true, 0);
		inRange.put(address, unit);
		return unit;
	}

	public static synchronized Unit addX(String name, String address, boolean paired, int ports) {
		Unit unit = new Unit(name, address, paired, false, ports);
		inRange.put(address, unit);
		return unit;
	}

	/** Links unit from to unit to, as its next unit down the chain. */
	public static synchronized void link(Unit from, Unit to) {
		from.link = to.address;
		from.linked = true;
	}

	/** The units in range that answer a scan, in the order they were set up. */
	static synchronized List<Unit> reachable() {
		List<Unit> list = new ArrayList<Unit>();
		for (Unit unit : inRange.values())
			if (unit.powered)
				list.add(unit);
		return list;
	}

	static synchronized List<Unit> paired() {
		List<Unit> list = new ArrayList<Unit>();
		for (Unit unit : inRange.values())
			if (unit.paired)
				list.add(unit);
		return list;
	}

	static synchronized Unit reachable(String address) {
		Unit unit = inRange.get(address);
		return unit != null && unit.powered ? unit : null;
	}

	/**
	 * The chain that starts at head: head, its next unit and so on, for units in range and
	 * powered. Unless every link is followed, the chain stops after a unit that is not linked.
	 */
	static synchronized List<Unit> chain(Unit head, boolean everyLink) {
		List<Unit> chain = new ArrayList<Unit>();
		for (Unit unit = head; unit != null && unit.reachable() && !chain.contains(unit);
				unit = unit.link == null ? null : inRange.get(unit.link)) {
			chain.add(unit);
			if (!everyLink && !unit.linked)
				break;
		}
		return chain;
	}
}
