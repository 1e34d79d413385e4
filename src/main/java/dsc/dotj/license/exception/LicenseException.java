/*
 * Root of the license exceptions. It extends commons-lang NestableException, so a cause can be
 * wrapped.
 */
package dsc.dotj.license.exception;

import org.apache.commons.lang.exception.NestableException;

public class LicenseException extends NestableException {
}
