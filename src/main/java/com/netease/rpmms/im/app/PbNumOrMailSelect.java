/*
 * Two static checks on phone numbers. Strip the prefix before testing, because IsMobileNumber
 * rejects a leading "+".
 */
package com.netease.rpmms.im.app;

/**
 * Checks on the numbers that a contact's actions pick from.
 */
public class PbNumOrMailSelect {
	public static class PhoneNumberCheck {
		/** Drops a leading "+86", China's country code. */
		public static String RemovePlus86(String number) {
			if (number != null && number.startsWith("+86")) {
				// E.g. "+8613800000000" becomes "13800000000"; null and other numbers come back
				// unchanged.
				return number.substring(3);
			}
			return number;
		}

		/** A Chinese mobile number: 11 digits starting with 13 to 19. */
		public static boolean IsMobileNumber(String number) {
			// matches needs the whole string to fit the pattern, so a number with spaces or dashes
			// fails.
			return number != null && number.matches("1[3-9][0-9]{9}");
		}
	}
}
