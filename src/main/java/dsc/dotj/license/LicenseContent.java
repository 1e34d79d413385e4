/*
 * Holds a license's mail, serial number, start time and user as plain mutable fields with getters
 * and setters, each seeded with sample values. The protected constructor limits direct creation to
 * this package and subclasses.
 */
package dsc.dotj.license;

import java.util.Calendar;

public class LicenseContent {
	private String mail = "jdoe@company.example";
	private String serialNumber = "1-2-3-4-5";
	/**
	 * Taken when the object is built, so each instance starts at its own creation moment until
	 * setStartTime replaces it.
	 */
	private Calendar startTime = Calendar.getInstance();
	private String user = "jdoe";

	protected LicenseContent() {
	}

	public String getMail() {
		return mail;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public String getUser() {
		return user;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
