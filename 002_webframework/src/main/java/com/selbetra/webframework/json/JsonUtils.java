/*
 * Builds JSON text by string concatenation. Each jsonXxxProperty helper renders one "name" :value
 * pair, escaping the name through jsonStringEscape, and adds a trailing comma unless last is true.
 * addPropertyToObject then splices such a pair in front of an existing object's members, either
 * into a new String or in place in a StringBuffer. jsonStringEscape delegates to org.json's
 * JSONObject.quote and drops the enclosing quotes that quote adds.
 */
package com.selbetra.webframework.json;

import org.json.JSONObject;

public class JsonUtils
{
	/**
	 * Inserts property right after the first '{', with a comma unless the object is empty; property
	 * must already be a complete name:value pair such as the output of jsonStringProperty. Any text
	 * before that '{' is dropped from the result. A null json yields a new object holding only
	 * property.
	 */
	public static String addPropertyToObject(String json, String property) throws InvalidJsonObject
	{
		if(json != null)
		{
			int idx = json.indexOf("{");
			if(idx != -1)
			{
				String rest = json.substring(idx + 1);
				// Example: json "{\"a\":1}" with property "\"b\" :2" gives "{\"b\" :2,\"a\":1}",
				// while json "{ }" gives "{\"b\" :2 }".
				return "{"+ property + (rest.trim().startsWith("}") ? "" : ",") + rest;
			}
			else
			{
				throw new InvalidJsonObject("Not a json object : " + json);
			}
		}
		else
		{
			return "{" + property + "}";
		}
	}
	
	/**
	 * Mutates and returns the caller's buffer rather than a copy, and keeps any text before the
	 * '{', unlike the String variant; a null buffer yields a new one holding {property}.
	 */
	public static StringBuffer addPropertyToObject(StringBuffer json, String property) throws InvalidJsonObject
	{
		if(json != null)
		{
			int idx = json.indexOf("{");
			if(idx != -1)
			{
				// The emptiness test reads the buffer before the insert, so it sees the object's
				// original members.
				json.insert(idx + 1, property + (json.substring(idx + 1).trim().startsWith("}") ? "" : ","));
				return json;
			}
			else
			{
				throw new InvalidJsonObject("Not a json object : " + json);
			}
		}
		else
		{
			json = new StringBuffer().append(property);
			json.insert(0, "{");
			json.append("}");
			return json;
		}
	}

	/**
	 * value is inserted verbatim, neither quoted nor checked, so the caller must pass valid
	 * numeric text.
	 */
	public static String jsonNumericProperty(String name, String value, boolean last)
	{
		String json = "\"" + jsonStringEscape(name) + "\" :" + value ;
		if(!last)
			json = json + ",";
		return json;
	}
	
	public static String jsonStringProperty(String name, String value, boolean last)
	{
		// A null value makes jsonStringEscape return null, which concatenation renders as the
		// quoted text "null".
		String json= "\"" + jsonStringEscape(name) + "\" :\"" + jsonStringEscape(value) + "\"";
		if(!last)
			json = json + ",";
		return json;
	}
	
	public static String jsonBooleanProperty(String name, boolean value, boolean last)
	{
		String json= "\"" + jsonStringEscape(name) + "\" :" + value + "";
		if(!last)
			json = json + ",";
		return json;
	}
	
	public static String jsonStringEscape(String str)
	{
		return jsonStringEscape(str, true);
	}
	
	public static String jsonStringEscape(String str, boolean escapeNewLines)
	{
		if(str == null)
			return null;
		String ret = JSONObject.quote(str);
		int len = ret.length();
		// quote always wraps its result in double quotes, so removing the first and last
		// characters leaves only the escaped body; for example, a"b becomes a\"b.
		return ret.substring(1, len - 1);
	}
	
	/**
	 * Demo that prints a sample containing newlines and quotes, before and after escaping.
	 */
	public static void main(String[] args)
	{
		String input = "Hello " + '\n' + " new line " + "\r\n new line 2 with quotes ' abcd' " ;
		String escapedStr = jsonStringEscape(input);
		System.out.println("Input = " + input);
		System.out.println("Json Escaped Input = " + escapedStr);
	}
}
