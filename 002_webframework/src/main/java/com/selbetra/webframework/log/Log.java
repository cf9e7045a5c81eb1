package com.selbetra.webframework.log;

/**
 * A named logger. Every level, debug included, is printed to standard output with its level and
 * the logger's name.
 */
public class Log {
	
	String name = null;
	
	Log(String name){
		this.name = name;
	}
	
	public static Log getLogger(String name){
		return new Log(name);
	}
	
	public void debug(String message){
		print("DEBUG", message);
	}
	
	public void info(String message){
		print("INFO", message);
	}
	
	public void warn(String message){
		print("WARN", message);
	}
	
	public void error(String message){
		print("ERROR", message);
	}
	
	void print(String level, String message){
		System.out.println(level + " [" + name + "] " + message);
	}
}
