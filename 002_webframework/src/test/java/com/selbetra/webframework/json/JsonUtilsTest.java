/*
 * Checks JsonUtils by parsing its output with org.json where only the content matters, and by
 * exact strings where the text before or around the object matters. The sample that main prints is
 * captured from standard output and checked for its escaped text.
 */
package com.selbetra.webframework.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;

/** JsonUtils builds JSON properties, adds them to an object and escapes strings. */
public class JsonUtilsTest {

	@Test
	public void propertiesAreBuiltAndAddedToAnObject() throws Exception {
		// The value holds quotes and a newline; JSONObject reads them back unchanged only if
		// jsonStringProperty escaped them.
		String json = JsonUtils.addPropertyToObject("{\"x\" :0}", JsonUtils.jsonStringProperty("s", "say \"hi\"\n", true));
		json = JsonUtils.addPropertyToObject(json, JsonUtils.jsonNumericProperty("n", "5", true));
		StringBuffer buffer = JsonUtils.addPropertyToObject(new StringBuffer(json), JsonUtils.jsonBooleanProperty("b", true, true));
		JSONObject object = new JSONObject(buffer.toString());
		assertEquals("say \"hi\"\n", object.getString("s"));
		assertEquals(5, object.getInt("n"));
		assertEquals(true, object.getBoolean("b"));
		assertEquals(0, object.getInt("x"));
		// A null object string is handled as an empty object, so the result is the property alone
		// inside braces.
		assertEquals("{\"n\" :5}", JsonUtils.addPropertyToObject((String) null, JsonUtils.jsonNumericProperty("n", "5", true)));
	}

	@Test
	public void textBeforeTheObjectIsDroppedOnlyFromStrings() throws Exception {
		// From a String the text before the opening brace is dropped, while the StringBuffer form
		// on the next line keeps "x = "; an array is refused with InvalidJsonObject.
		assertEquals("{\"a\" :1}", JsonUtils.addPropertyToObject("x = {}", JsonUtils.jsonNumericProperty("a", "1", true)));
		assertEquals("x = {\"a\" :1}", JsonUtils.addPropertyToObject(new StringBuffer("x = {}"), "\"a\" :1").toString());
		try {
			JsonUtils.addPropertyToObject("[]", "\"a\" :1");
			fail("not an object");
		} catch (InvalidJsonObject e) {
		}
	}

	@Test
	public void mainPrintsAnEscapedSample() {
		assertNull(JsonUtils.jsonStringEscape(null));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The second argument turns on autoflush, and the old stream is put back in finally, so a
		// throwing main cannot leave standard output captured for later tests.
		System.setOut(new PrintStream(printed, true));
		try {
			JsonUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains(
				"Json Escaped Input = Hello \\n new line \\r\\n new line 2 with quotes ' abcd' "));
	}
}
