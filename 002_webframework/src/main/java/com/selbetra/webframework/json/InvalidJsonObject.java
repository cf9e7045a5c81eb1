/*
 * Checked exception that JsonUtils throws when the text it is given contains no '{'.
 */
package com.selbetra.webframework.json;

public class InvalidJsonObject extends Exception
{
	public InvalidJsonObject(String msg)
	{
		super(msg);
	}
}
