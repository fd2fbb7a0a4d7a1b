package com.pelvelia;

/**
 * Filled in by Launcher at startup; null until then.
 */
public class Version {

	// The program name
	public static String NAME;
	// This is the release number
	public static String NUMBER;
	// This is the build number
	public static String BUILD;

}
