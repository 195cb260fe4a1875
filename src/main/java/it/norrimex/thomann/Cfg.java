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
	 * Query strings are appended directly to this base. The system property thomann.api.url
	 * points it at another server.
	 */
	public static final String API_URL = System.getProperty("thomann.api.url", "http://api.shopapp.example/thomann/");
}
