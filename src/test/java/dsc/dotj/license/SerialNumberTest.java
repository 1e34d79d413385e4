/*
 * Checks that SerialNumber reads numeric fields from a dashed serial, that toSN rebuilds the same
 * string from those fields, and that two altered serials are rejected.
 */
package dsc.dotj.license;

import static org.junit.Assert.assertEquals;

import dsc.dotj.license.exception.InvalidSerialNumberException;

import org.junit.Test;

public class SerialNumberTest {

	@Test
	public void parsesFields() throws Exception {
		SerialNumber sn = new SerialNumber("5489-0565-0275-2016-1592");
		assertEquals(5489, sn.getVersion());
		assertEquals(565, sn.getCompany());
		assertEquals(275, sn.getUserAmount());
		// No group in the serial reads 40, so the day amount is derived, not copied from a group.
		assertEquals(40, sn.getDayAmount());
	}

	@Test
	public void madeSerialMatchesParsedOne() {
		SerialNumber made = new SerialNumber();
		made.setVersion(5489);
		made.setCompany(565);
		made.setUserAmount(275);
		made.setDayAmount(40);
		assertEquals("5489-0565-0275-2016-1592", made.toSN());
	}

	@Test(expected = InvalidSerialNumberException.class)
	public void wrongCheckCodeThrows() throws Exception {
		new SerialNumber("5489-0565-0275-2016-1593");
	}

	@Test(expected = InvalidSerialNumberException.class)
	public void dayFieldBefore1976Throws() throws Exception {
		new SerialNumber("0001-0001-0001-1975-0000");
	}
}
