/*
 * Raised for a bad day field or check code. It extends LicenseException, so register's callers can
 * catch either.
 */
package dsc.dotj.license.exception;

public class InvalidSerialNumberException extends LicenseException {

}
