/*
 * A LicenseException subtype that adds no fields or methods, so callers can catch it apart from
 * other license errors.
 */
package dsc.dotj.license.exception;

public class UnregisteredException extends LicenseException {

}
