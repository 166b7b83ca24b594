/*
 * Stand-in for the firmware of a Bluetooth light switch: not the real device. One thread serves
 * one RFCOMM connection: it reads the app's text commands, each ending in "\r", acts on the
 * switches held by Switches and writes each reply in one write ending in "\r".
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

final class Firmware extends Thread {
	private final Switches.Unit self;
	private final InputStream in;
	private final OutputStream out;
	private final int generation;

	Firmware(Switches.Unit self, InputStream in, OutputStream out) {
		this.self = self;
		this.in = in;
		this.out = out;
		this.generation = Switches.generation;
		synchronized (Switches.class) {
			self.links.add(out);
		}
		setDaemon(true);
	}

	@Override
	public void run() {
		StringBuilder line = new StringBuilder();
		while (generation == Switches.generation) {
			int c;
			try {
				c = in.read();
			} catch (IOException e) {
				// The app writes from short-lived threads: "Write end dead" or "Pipe broken" only
				// means the last writer ended. Keep listening.
				pause();
				continue;
			}
			if (c < 0)
				return; // the app closed its stream
			if (c != '\r') {
				line.append((char) c);
				continue;
			}
			if (line.length() == 0)
				continue; // a query ends in "\r\r"
			String reply;
			synchronized (Switches.class) {
				reply = self.typeL ? answerL(line.toString()) : answerX(line.toString());
			}
			line.setLength(0);
			if (reply == null)
				continue;
			try {
				out.write((reply + "\r").getBytes());
				out.flush();
			} catch (IOException e) {
				return; // the app closed its side
			}
		}
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Type X: "SWn=?" answers the port's state, "SWn=0xFF" and "SWn=0x00" switch it. */
	private String answerX(String command) {
		int eq = command.indexOf('=');
		if (!command.startsWith("SW") || eq < 3)
			return null;
		int port;
		try {
			port = Integer.parseInt(command.substring(2, eq));
		} catch (NumberFormatException e) {
			return null;
		}
		if (port < 1 || port > self.ports.length)
			return null;
		String value = command.substring(eq + 1);
		if (value.equals("?"))
			return self.ports[port - 1] ? "0xFF" : "0x00";
		if (value.equals("0xFF") || value.equals("0x00"))
			self.ports[port - 1] = value.equals("0xFF");
		return null;
	}

	/** Type L: the commands of a chain of numbered units, from the unit connected to. */
	private String answerL(String command) {
		int eq = command.indexOf('=');
		if (eq < 2)
			return null;
		String op = command.substring(0, 2);
		String number = command.substring(2, eq);
		String value = command.substring(eq + 1);
		List<Switches.Unit> chain = Switches.chain(self, false);
		Switches.Unit unit = null;
		if (!number.isEmpty()) {
			unit = find(chain, number);
			if (unit == null)
				return null;
		}
		try {
			if (op.equals("SW"))
				return sw(chain, unit, value);
			if (op.equals("ID") && unit != null) {
				if (value.equals("?"))
					return hex2(unit.number) + "/" + unit.id;
				unit.id = value;
				return null;
			}
			if (op.equals("VE") && unit != null && value.equals("?"))
				return hex2(unit.number) + "/" + unit.version;
			if (op.equals("LK"))
				return lk(unit, value);
			if (op.equals("BL") && unit != null) {
				String[] fields = value.split(",");
				unit.number = Integer.parseInt(fields[0], 16);
				if (fields.length > 1)
					unit.link = fields[1].matches("0{12}") ? null : fields[1].replaceAll("(..)(?!$)", "$1:");
				return hex2(unit.number) + "/BL";
			}
		} catch (RuntimeException e) {
			return null; // a malformed command gets no answer
		}
		return null; // PW (save) and anything else: accepted, no answer
	}

	private String sw(List<Switches.Unit> chain, Switches.Unit unit, String value) {
		if (value.equals("?")) {
			if (unit != null)
				return state(unit);
			StringBuilder all = new StringBuilder();
			for (Switches.Unit u : chain)
				all.append(all.length() == 0 ? "" : ";").append(state(u));
			return all.toString();
		}
		String[] fields = value.split(",", -1);
		int level = Integer.parseInt(fields[0], 16);
		Integer tone = fields.length > 1 && !fields[1].isEmpty() ? Integer.parseInt(fields[1], 16) : null;
		if (unit != null) {
			set(unit, level, tone);
			return null;
		}
		int first = 0, last = Integer.MAX_VALUE;
		if (fields.length >= 6) {
			first = Integer.parseInt(fields[4], 16);
			last = Integer.parseInt(fields[5], 16);
		}
		for (Switches.Unit u : chain)
			if (u.number >= first && u.number <= last)
				set(u, level, tone);
		return null;
	}

	private String lk(Switches.Unit unit, String value) {
		boolean on = value.equals("1");
		if (unit != null)
			unit.linked = on;
		else
			for (Switches.Unit u : Switches.chain(self, true))
				u.linked = on;
		StringBuilder reply = new StringBuilder();
		for (Switches.Unit u : Switches.chain(self, false))
			reply.append(reply.length() == 0 ? "" : ";").append(hex2(u.number)).append(u.linked ? "/1" : "/0");
		return reply.toString();
	}

	private static void set(Switches.Unit unit, int level, Integer tone) {
		unit.level = level;
		if (tone != null)
			unit.tone = tone;
	}

	private static Switches.Unit find(List<Switches.Unit> chain, String number) {
		int n;
		try {
			n = Integer.parseInt(number, 16);
		} catch (NumberFormatException e) {
			return null;
		}
		for (Switches.Unit u : chain)
			if (u.number == n)
				return u;
		return null;
	}

	private static String state(Switches.Unit unit) {
		return hex2(unit.number) + "/" + hex2(unit.level) + "," + hex2(unit.tone);
	}

	private static String hex2(int n) {
		return String.format("%02X", n);
	}
}
