/*
 * Parses and builds five-group serial strings made of version, company, user amount, day count and
 * check code. The fourth group stores the day count offset by 1976, and the fifth is the integer
 * quarter of the sum of the other four values. Parsing rejects a day count below zero or a check
 * code that does not match, and toSN rebuilds the string with each group zero-padded to four
 * digits.
 */
package dsc.dotj.license;

import dsc.dotj.license.exception.InvalidSerialNumberException;

import java.util.Formatter;

import org.apache.commons.lang.StringUtils;

/**
 * serial number format: xxxx-xxxx-xxxx-xxxx-xxxx (version-company-user amount-days amount + 1976-check code)
 */
public class SerialNumber {

	private int company;
	private int dayAmount;
	private int userAmount;

	private int version;

	public SerialNumber() {

	}

	/**
	 * Worked example: 0001-0002-0003-1980-0002 gives dayAmount 1980 - 1976 = 4, and (1 + 2 + 3 +
	 * 4) / 4 = 2 matches the check code. Integer division drops the remainder, so several sums
	 * share one code.
	 */
	public SerialNumber(String sn) throws InvalidSerialNumberException {
		String[] tokens = StringUtils.split(sn, "-");
		version = Integer.parseInt(tokens[0]);
		company = Integer.parseInt(tokens[1]);
		userAmount = Integer.parseInt(tokens[2]);
		dayAmount = Integer.parseInt(tokens[3]) - 1976;

		if (dayAmount < 0)
			throw new InvalidSerialNumberException();

		int check = Integer.parseInt(tokens[4]);

		if (check != (version + company + userAmount + dayAmount) / 4)
			throw new InvalidSerialNumberException();
	}

	public int getCompany() {
		return company;
	}

	public int getDayAmount() {
		return dayAmount;
	}

	public int getUserAmount() {
		return userAmount;
	}

	public int getVersion() {
		return version;
	}

	public void setCompany(int company) {
		this.company = company;
	}

	public void setDayAmount(int dayAmount) {
		this.dayAmount = dayAmount;
	}

	public void setUserAmount(int userAmount) {
		this.userAmount = userAmount;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String toSN() {
		int checkcode = getCheckCode();

		String result = new Formatter().format("%04d-%04d-%04d-%04d-%04d",
				getVersion(), getCompany(), getUserAmount(), 1976 + getDayAmount(),
				checkcode).toString();

		// Checked only with assertions enabled. A value above 9999 widens its group and breaks the
		// 24-character length.
		assert result.length() == 24 : "expect match xxxx-xxxx-xxxx-xxxx but was "
				+ result;

		return result;
	}

	@Override
	public String toString() {
		return toSN();
	}

	private int getCheckCode() {
		int checkcode = getVersion() + getCompany() + getDayAmount()
				+ getUserAmount();

		return checkcode / 4;
	}
}
