/*
 * Exercises LicenseManager against the user Preferences node that holds its registration, and
 * removes that node before each test. A registration stored past its term must fail verification,
 * be disabled, and still load back intact. removeLicense must delete the node. register is pointed
 * with setPort at either a one-shot server thread that answers FAIL or a closed port, and must
 * return false in both cases.
 */
package dsc.dotj.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import dsc.dotj.license.LicenseManager.RegInfo;
import dsc.dotj.license.exception.InvalidSerialNumberException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Test;

public class LicenseManagerTest {

	private static final String SN = "5489-0565-0275-2016-1592";

	private static Preferences node() {
		return Preferences.userRoot().node(LicenseManager.NODE_LICENSE);
	}

	/** stores a registration created 41 days ago, one day past the serial's 40 */
	private static Calendar storeExpired(LicenseManager manager) {
		Calendar create = Calendar.getInstance();
		create.add(Calendar.DATE, -41);
		RegInfo info = manager.getInfo();
		info.setSerialNumber(SN);
		info.setUsername("陳大文");
		info.setMail("chen@company.example");
		info.setEnabled(true);
		info.setCreate(create);
		info.store();
		return create;
	}

	@Before
	public void clearPreferences() throws Exception {
		// Removing the node gives every test an empty starting state, so a registration stored by
		// one test cannot make another verify.
		node().removeNode();
	}

	@Test
	public void unregisteredDoesNotVerify() {
		assertFalse(new LicenseManager().verify());
	}

	@Test
	public void expiredRegistrationIsDisabled() throws Exception {
		LicenseManager manager = new LicenseManager();
		Calendar create = storeExpired(manager);
		// The mail read straight from the node differs from the value set, so stored fields are
		// not kept as plain text.
		assertNotEquals("chen@company.example", node().get("mail", null));

		assertFalse(manager.verify());

		// A fresh RegInfo on the same node checks what verify left stored: the fields decode back,
		// and the create date comes back cut to midnight.
		RegInfo loaded = new RegInfo(node());
		loaded.load();
		assertEquals("陳大文", loaded.getUsername());
		assertEquals("chen@company.example", loaded.getMail());
		assertEquals(SN, loaded.getSerialNumber());
		assertEquals(DateUtils.truncate(create.getTime(), Calendar.DATE),
				loaded.getCreate().getTime());
		assertFalse(loaded.isEnabled());
	}

	@Test
	public void removeLicenseDropsRegistration() throws Exception {
		LicenseManager manager = new LicenseManager();
		storeExpired(manager);

		manager.removeLicense();
		assertFalse(Preferences.userRoot().nodeExists(LicenseManager.NODE_LICENSE));
		assertFalse(new LicenseManager().verify());
	}

	@Test(timeout = 10000)
	public void refusedRegistrationIsNotStored() throws Exception {
		// Port 0 lets the system choose a free port, which setPort then passes to the manager.
		final ServerSocket peer = new ServerSocket(0);
		final List<String> request = new ArrayList<String>();
		Thread server = new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = peer.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(
							socket.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						request.add(line);
						// Reading stops at END so the thread can answer FAIL without waiting for
						// the client to close its side.
						if ("END".equals(line))
							break;
					}
					new PrintWriter(socket.getOutputStream(), true).println("FAIL");
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.start();

		LicenseManager manager = new LicenseManager();
		manager.setPort(peer.getLocalPort());
		assertFalse(manager.register(SN, "testName", "testName@company.example"));
		// Joining before the asserts makes sure the thread has finished filling the request list.
		server.join();
		peer.close();

		// The first four request lines must arrive in this order, and the list must end with END.
		assertEquals(Arrays.asList("cmd=reg", "username=testName",
				"mail=testName@company.example", "sn=" + SN), request.subList(0, 4));
		assertEquals("END", request.get(request.size() - 1));
		assertFalse(manager.verify());
	}

	@Test(expected = InvalidSerialNumberException.class)
	public void registerChecksSerialLocally() throws Exception {
		new LicenseManager().register("5489-0565-0275-2016-1593", "testName",
				"testName@company.example");
	}

	@Test
	public void registerWithoutServerFails() throws Exception {
		// Closing the socket at once leaves a port with no listener, so the connection fails and
		// register must return false rather than throw.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		LicenseManager manager = new LicenseManager();
		manager.setPort(closed.getLocalPort());
		assertFalse(manager.register(SN, "testName", "testName@company.example"));
	}
}
