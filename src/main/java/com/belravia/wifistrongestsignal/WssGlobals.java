package com.belravia.wifistrongestsignal;

public class WssGlobals {

	/**
	 * Tag and on/off switch for log output. LOG is off.
	 */
	final static String LOG_TAG = "WSS"; //Some constant for logger
	final static boolean LOG = false; //Enable log
}
