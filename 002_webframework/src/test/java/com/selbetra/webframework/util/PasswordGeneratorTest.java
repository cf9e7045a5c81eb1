/*
 * Asks for passwords of a short and a long length, expecting only digits and exactly the length
 * asked.
 */
package com.selbetra.webframework.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PasswordGenerator gives random numeric passwords. */
public class PasswordGeneratorTest {

	@Test
	public void passwordsAreNumericDigitsOfTheLengthAsked() {
		PasswordGenerator generator = new PasswordGenerator();
		for (int maxLength : new int[] { 4, 20 }) {
			String password = generator.generatePassword(maxLength);
			assertTrue(password, password.matches("[0-9]+") && password.length() == maxLength);
		}
	}
}
