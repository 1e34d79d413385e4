/*
 * Registers a serial number with a license server over TCP and keeps the result in a per-user
 * Preferences node, then checks it locally on later runs. register validates the serial,
 * sendMsgToServer exchanges one line-based message, and doRegister stores the RegInfo fields only
 * after the server answers OK. verify rereads the node through RegInfo.load and passes only when
 * the stored record is enabled and its creation day plus the serial's day count has not passed.
 * The manager and its RegInfo share one Preferences node whose path is NODE_LICENSE.
 */
package dsc.dotj.license;

import dsc.common.lang.EncryptUtil;
import dsc.dotj.license.exception.InvalidSerialNumberException;
import dsc.dotj.license.exception.LicenseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class LicenseManager {

	/**
	 * Preferences path shared by the constructor and removeLicense, so both touch the same stored
	 * record.
	 */
	static final String NODE_LICENSE = "/dsc/dotj/license";

	private static final Logger logger = Logger.getLogger(LicenseManager.class);

	/**
	 * Sample run that registers against the default host and port, then verifies twice to show
	 * that a second load reads the same stored record.
	 */
	public static void main(String[] args) {
		LicenseManager manager = new LicenseManager();
		try {
			manager.register("5489-0565-0275-2016-1592", "testName", "testName@company.example");
			manager.verify();
			manager.verify();
		} catch (LicenseException e) {
			e.printStackTrace();
		}
	}

	private RegInfo info;
	private int port;
	private String serverHost;

	/**
	 * Load failures are swallowed so a manager can be built before any registration exists. If the
	 * stored date fails to parse, the strings read before it stay set while create and enabled
	 * keep their initial values.
	 */
	public LicenseManager() {
		info = new RegInfo(Preferences.userRoot().node(
				LicenseManager.NODE_LICENSE));
		port = 2001;
		serverHost = "localhost";

		try {
			info.load();
		} catch (Exception e) {
		}
	}

	public RegInfo getInfo() {
		return info;
	}

	public int getPort() {
		return port;
	}

	public String getServerHost() {
		return serverHost;
	}

	public boolean register(String sn, String username, String mail)
			throws LicenseException {
		// Builds a SerialNumber only for its validation, so a bad day field or check code throws
		// InvalidSerialNumberException before any network traffic. A non-numeric group throws
		// NumberFormatException instead.
		new SerialNumber(sn); // test for serial

		return doRegister(sn, username, mail);
	}

	public void removeLicense() throws BackingStoreException {
		Preferences perfs = Preferences.userRoot().node(NODE_LICENSE);
		perfs.removeNode();
	}

	public void setInfo(RegInfo info) {
		this.info = info;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	/**
	 * Reloads on each call so changes written to the node since construction are seen, and an
	 * unparsable stored date counts as a failed check.
	 */
	public boolean verify() {
		try {
			info.load();
		} catch (ParseException e) {
			return false;
		}
		return info.verify();
	}

	/**
	 * The fields are changed only when the server replies OK. The creation time is the moment of
	 * registration, which is where RegInfo.isExpiration starts counting days.
	 */
	protected boolean doRegister(String sn, String username, String mail) {
		if (sendMsgToServer("reg", sn, username, mail)) {
			// 註冊成功
			info.setCreate(Calendar.getInstance());
			info.setEnabled(true);
			info.setUsername(username);
			info.setMail(mail);
			info.setSerialNumber(sn);

			info.store();

			System.out.println("[" + username + "]註冊成功");
			return true;
		} else {
			System.out.println("[" + username + "]註冊失敗");
			return false;
		}
	}

	/**
	 * Sends cmd, username, mail, sn, ip and hostName as key=value lines, then a bare local address
	 * line and END, and reads a single reply line. Only OK gives true; FAIL, any other text or a
	 * missing reply gives false.
	 */
	private boolean sendMsgToServer(String cmd, String sn, String username,
			String mail) {

		try {
			InetAddress addr = InetAddress.getByName(serverHost);

			Socket socket = new Socket();

			SocketAddress saddr = new InetSocketAddress(addr, port);
			// Waits at most 3000 ms for the connection; a refused or timed-out connect reaches the
			// outer IOException handler, which names the host and port.
			socket.connect(saddr, 3000);

			try {
				// test for serial
				new SerialNumber(sn);

				// writer and reader

				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));

				PrintWriter out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);

				out.println("cmd=" + cmd);
				out.println("username=" + username);
				out.println("mail=" + mail);
				out.println("sn=" + sn);
				out.println("ip=" + InetAddress.getLocalHost().getHostAddress());
				out.println("hostName="
						+ InetAddress.getLocalHost().getHostName());

				out.println(InetAddress.getLocalHost().getHostAddress());
				out.println("END");
				if (logger.isDebugEnabled())
					logger.info("SEND MSG END!");

				String str = in.readLine();
				if (logger.isDebugEnabled())
					logger.info("get msg from server :" + str);

				if ("OK".equals(str)) {
					return true;
				} else if ("FAIL".equals(str)) {
					return false;
				} else {
					System.err.println("!!!未收到server的回應訊息!");
					return false;
				}

			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (InvalidSerialNumberException e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closes the socket on every path through the inner block, including the early
				// returns.
				socket.close();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			System.err.println("註冊失敗，可能是license server沒打開License Server "
					+ "[" + this.getServerHost() + ":" + this.getPort() + "]");
			return false;
		}

	}

	/**
	 * In-memory copy of one registration bound to a Preferences node. load and store use the same
	 * keys (sn, username, mail, create, enabled), and each value passes through EncryptUtil on the
	 * way in and out.
	 */
	public static class RegInfo {

		private Calendar create = Calendar.getInstance();
		private boolean enabled;
		private String mail;

		private Preferences perfs;

		private String serialNumber;

		private String username;

		public RegInfo(Preferences perfs) {
			this.perfs = perfs;
		}

		public Calendar getCreate() {
			return create;
		}

		public String getMail() {
			return mail;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public String getUsername() {
			return username;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Adds the serial's day count to the creation date and reports expiry once that point is
		 * before now. For example, with dayAmount 40 the license lapses 40 days after create. A
		 * serial that fails validation counts as expired.
		 */
		public boolean isExpiration() {
			Calendar expiration = Calendar.getInstance();

			expiration.setTime(create.getTime());

			try {
				SerialNumber sn = new SerialNumber(serialNumber);
				expiration.add(Calendar.DATE, 0 + sn.getDayAmount());

				Calendar today = Calendar.getInstance();
				return expiration.before(today);
			} catch (InvalidSerialNumberException e) {
				// an invalid serial number counts as expired
				return true;
			}
		}

		/**
		 * Absent keys fall back to the given defaults before decoding. The date is read with the
		 * same yyyy/MM/dd pattern store writes, so create is always midnight of the stored day.
		 */
		public void load() throws ParseException {
			serialNumber = EncryptUtil.decodeString(perfs.get("sn", ""));
			username = EncryptUtil.decodeString(perfs.get("username", ""));
			mail = EncryptUtil.decodeString(perfs.get("mail", ""));

			String dateString = EncryptUtil.decodeString(perfs.get("create",
					"1999/1/1"));

			Date createDate = DateUtils.parseDate(dateString,
					new String[] { "yyyy/MM/dd" });
			create = Calendar.getInstance();
			create.setTime(createDate);
			enabled = Boolean.parseBoolean(EncryptUtil.decodeString(perfs.get(
					"enabled", "false")));
		}

		public void setCreate(Calendar create) {
			this.create = create;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void setMail(String mail) {
			this.mail = mail;
		}

		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public void store() {
			perfs.put("enabled", EncryptUtil.encodeString(Boolean
					.toString(enabled)));
			perfs.put("username", EncryptUtil.encodeString(username));
			perfs.put("mail", EncryptUtil.encodeString(mail));
			perfs.put("sn", EncryptUtil.encodeString(serialNumber));

			// Only the day is kept, so the time of day from doRegister is lost on the next load.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			String format = fmt.format(create.getTime());
			perfs.put("create", EncryptUtil.encodeString(format));
		}

		/**
		 * The asserts run only when assertions are enabled. On expiry the node's enabled key is
		 * set to false, but the in-memory field is left alone, so the result here still depends on
		 * the isExpiration check.
		 */
		public boolean verify() {
			assert StringUtils.isNotBlank(serialNumber) : "serail number is null, please do register again";
			assert StringUtils.isNotBlank(username) : "username is null, please do register again";
			assert StringUtils.isNotBlank(mail) : "mail is null, please do register again";

			if (isExpiration()) {
				// expired
				perfs.putBoolean("enabled", false);
			}

			return isEnabled() && !isExpiration();
		}
	}
}
