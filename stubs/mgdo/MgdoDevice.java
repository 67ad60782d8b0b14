/*
 * Stand-in for the MGDO device, the Wi-Fi controller wired to a garage door: a plain program that
 * serves the app's protocol on loopback so that the app can be tried on this machine. It is not the
 * device's firmware, and its door is a flag that a pulse flips after a short travel. The door side
 * and the setup side share one set of settings, so the AES key that setup stores is the door's key.
 * It also sends its UDP heartbeat to port 55555 on loopback each second.
 *
 * Start: java stubs/mgdo/MgdoDevice.java PORT AESKEY [SSID,CHANNEL,RSSI,SECURITY ...]
 * (the networks that `scan` reports)
 */
package mgdo;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MgdoDevice {

	/** How long the door moves after a pulse before it stands open or closed. */
	public static final long TRAVEL_MILLIS = 4000;

	private static final int AES = 6;

	/** IP, netmask, gateway, SSID, WEP key, WPA passphrase, AES key, security type, DHCP: the order `get` reports. */
	private final String[] settings = {"192.168.1.45", "255.255.255.0", "192.168.1.1", "HomeNetwork", "", "", "", "4", "0"};
	private final ServerSocket server = new ServerSocket();
	private final Thread acceptor = new Thread(this::accept, "mgdo");
	private final SecureRandom random = new SecureRandom();
	private final String[] networks;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private boolean commandMode;
	private boolean doorOpen;
	private long movingUntil;

	public MgdoDevice(int port, String aesKey, String... networks) throws IOException {
		settings[AES] = aesKey;
		this.networks = networks;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		for (Thread thread : new Thread[] {acceptor, new Thread(this::heartbeat, "mgdo")}) {
			thread.setDaemon(true);
			thread.start();
		}
	}

	public static void main(String[] args) throws Exception {
		MgdoDevice device = new MgdoDevice(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("MGDO stand-in on 127.0.0.1:" + device.port() + ", door closed");
		Thread.currentThread().join();
	}

	public int port() {
		return server.getLocalPort();
	}

	public synchronized String setting(int field) {
		return settings[field];
	}

	/** Switches the device off: its connections end with it, and its port is free on return. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		for (Socket connection : connections) {
			connection.close();
		}
		acceptor.join(); // a close during accept() lets the port go only when accept() returns
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				connections.add(socket);
				new Thread(() -> serve(socket), "mgdo-connection").start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	/** One connection: the greeting, then a reply to each line that ends in \r or \n. */
	private void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			out.write("*HELLO*".getBytes(US_ASCII));
			String number = null;
			StringBuilder line = new StringBuilder();
			for (int c = in.read(); c != -1; c = in.read()) {
				if (c != '\r' && c != '\n') {
					line.append((char) c);
					continue;
				}
				if (line.length() == 0) {
					continue;
				}
				String reply;
				if (line.toString().equals("KEYKEYKEYKEYKEYKEY")) {
					number = String.valueOf(100000 + random.nextInt(900000));
					reply = "!!!,KEY," + number + ",\r\n";
				} else if ((reply = setupCommand(line.toString())) == null) {
					reply = doorCommand(decrypt(line.toString()), number);
					number = null;
				}
				out.write(reply.getBytes(US_ASCII));
				line.setLength(0);
			}
		} catch (IOException closed) {
			// the app closed the connection
		} finally {
			connections.remove(socket);
		}
	}

	/** The setup commands, or null for a line that is none of them. Spaces come as '$'. */
	private synchronized String setupCommand(String line) {
		String[] words = line.split(",", -1);
		int field = List.of("setssid", "setwep", "setwpa", "setaes", "setsecurity", "setdhcp").indexOf(words[0]);
		if (field >= 0 && words.length == 2) {
			settings[3 + field] = words[1].replace('$', ' ');
			return "AOK\r\n";
		}
		switch (words[0]) {
			case "get":
				return "+++,CONFIG," + String.join(",", settings) + ",END\r\n";
			case "set":
				if (words.length != settings.length + 1) {
					return "ERROR\r\n";
				}
				for (int i = 0; i < settings.length; i++) {
					settings[i] = words[i + 1].replace('$', ' ');
				}
				return "GOT_CONFIG_OK_END\r\n";
			case "$$$":
				commandMode = true;
				return "CMD\r\n";
			case "exit":
				commandMode = false;
				return "EXIT\r\n";
			case "scan":
				return commandMode ? scanReply() : "ERROR\r\n";
			default:
				return null;
		}
	}

	/** An echo line, the count, a line of nine fields a network (channel, rssi, security type, ..., SSID), a closing line. */
	private String scanReply() {
		StringBuilder reply = new StringBuilder("scan\r\nSCAN:Found " + networks.length + "\r\n");
		for (int i = 0; i < networks.length; i++) {
			String[] network = networks[i].split(",");
			reply.append(String.format("%02d,%s,%s,%s,0,0,0,00:06:66:00:00:%02x,%s\r\n",
					i + 1, network[1], network[2], network[3], i + 1, network[0]));
		}
		return reply.append("END:\r\n").toString();
	}

	/** Each second: MAC (bytes 0-5), channel, RSSI, TCP port (8-9, big-endian), SSID (32-59), name (60-66). */
	private void heartbeat() {
		try (DatagramSocket socket = new DatagramSocket()) {
			while (!server.isClosed()) {
				byte[] packet = new byte[67];
				System.arraycopy(new byte[] {0x00, 0x06, 0x66, 0x00, 0x00, 0x01, 6, 50, (byte) (port() >> 8), (byte) port()}, 0, packet, 0, 10);
				byte[] text = String.format("%-28.28s%-7.7s", setting(3), "MGDO").getBytes(US_ASCII);
				System.arraycopy(text, 0, packet, 32, text.length);
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 55555));
				Thread.sleep(1000);
			}
		} catch (IOException | InterruptedException stopped) {
			// the device is off
		}
	}

	private synchronized String decrypt(String hex) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(settings[AES].getBytes(US_ASCII), "AES"));
			return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), US_ASCII);
		} catch (GeneralSecurityException | IllegalArgumentException notOurs) {
			return null;
		}
	}

	/** A decrypted command is taken only with the number this connection handed out last. */
	private synchronized String doorCommand(String command, String number) {
		long now = System.currentTimeMillis();
		if (command == null || number == null) {
			return "ERROR\r\n";
		}
		if (command.equals("PULSE R1," + number + "\0")) {
			doorOpen = !doorOpen;
			movingUntil = now + TRAVEL_MILLIS;
			return "OKOKOK\r\n";
		}
		if (command.equals("STATUS," + number + "\0")) {
			return now < movingUntil ? "OPENN-CLOSEN\r\n" : doorOpen ? "OPENY-CLOSEN\r\n" : "OPENN-CLOSEY\r\n";
		}
		return "ERROR\r\n";
	}
}
