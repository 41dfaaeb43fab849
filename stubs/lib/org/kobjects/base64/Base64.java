/*
 * Stand-in for org.kobjects.base64.Base64 (kobjects, not served by any registry reached here):
 * only the two members that CommonXML calls, handed on to java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
