package com.belravia.wifistrongestsignal;

//Helpers for logging
public class FLog {
	/**
	 * Logging stub that ignores its arguments. Callers still build the strings they pass.
	 */
	static public void i(String... msgList)
	{
	}
}
