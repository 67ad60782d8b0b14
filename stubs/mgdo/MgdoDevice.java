/*
 * Stand-in for the MGDO device, the Wi-Fi controller wired to a garage door: a plain program that
 * serves the app's protocol on loopback so that the app can be tried on this machine. It is not the
 * device's firmware, and its door is a flag that a pulse flips after a short travel.
 *
 * Start: java stubs/mgdo/MgdoDevice.java PORT AESKEY
 */
package mgdo;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MgdoDevice {

	/** How long the door moves after a pulse before it stands open or closed. */
	public static final long TRAVEL_MILLIS = 4000;

	private static final int AES = 6;

	/** IP, netmask, gateway, SSID, WEP key, WPA passphrase, AES key, security type, DHCP: the order `get` reports. */
	private final String[] settings = {"192.168.1.45", "255.255.255.0", "192.168.1.1", "HomeNetwork", "", "", "", "4", "0"};
	private final ServerSocket server = new ServerSocket();
	private final SecureRandom random = new SecureRandom();
	private boolean doorOpen;
	private long movingUntil;

	public MgdoDevice(int port, String aesKey) throws IOException {
		settings[AES] = aesKey;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread accepter = new Thread(this::accept, "mgdo-accept");
		accepter.setDaemon(true);
		accepter.start();
	}

	public static void main(String[] args) throws Exception {
		MgdoDevice device = new MgdoDevice(Integer.parseInt(args[0]), args[1]);
		System.out.println("MGDO stand-in on 127.0.0.1:" + device.port() + ", door closed");
		Thread.currentThread().join();
	}

	public int port() {
		return server.getLocalPort();
	}

	public synchronized String setting(int field) {
		return settings[field];
	}

	public void stop() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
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
				} else {
					reply = doorCommand(decrypt(line.toString()), number);
					number = null;
				}
				out.write(reply.getBytes(US_ASCII));
				line.setLength(0);
			}
		} catch (IOException closed) {
			// the app closed the connection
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
