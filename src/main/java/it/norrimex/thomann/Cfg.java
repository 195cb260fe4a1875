package it.norrimex.thomann;

final public class Cfg {
	/**
	 * Private constructor: this class only holds constants.
	 */
	private Cfg() {
		//Final class
	}
	
	public static final String PREFS_NAME = "mainAppPrefs";
	/**
	 * Query strings are appended directly to this base.
	 */
	public static final String API_URL = "http://api.shopapp.example/thomann/";
}
