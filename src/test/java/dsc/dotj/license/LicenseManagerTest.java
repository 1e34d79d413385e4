package dsc.dotj.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import dsc.dotj.license.LicenseManager.RegInfo;

import java.util.Calendar;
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
		assertNotEquals("chen@company.example", node().get("mail", null));

		assertFalse(manager.verify());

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
}
