package dsc.common.lang;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * keeps stored strings from reading as plain text: Base64 of their UTF-8 bytes
 */
public class EncryptUtil {

	public static String decodeString(String str) {
		// Inverse of encodeString; both sides must use UTF-8, or non-ASCII text such as a Chinese
		// name comes back changed.
		return StringUtils.newStringUtf8(Base64.decodeBase64(str));
	}

	public static String encodeString(String str) {
		return Base64.encodeBase64String(StringUtils.getBytesUtf8(str));
	}
}
