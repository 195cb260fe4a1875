/*
 * Holds one process-wide language code, starting as gb, with helpers that check a code against a
 * fixed list and map en to gb.
 */
package it.norrimex.thomann.utils;

public final class ThomannLanguage {

	/**
	 * The field is static, so every caller in the process shares this one value.
	 */
	private static String language = "gb";

	public static String getLanguage() {
		return language;
	}

	public static void setLanguage(String lang) {
		language = lang;
	}

	/**
	 * Comparisons are case-sensitive, and a null code returns false.
	 */
	public static boolean isSupported(String lang) {
		return "de".equals(lang) || "gb".equals(lang) || "fr".equals(lang) || "es".equals(lang) || "at".equals(lang) || "it".equals(lang) || "dk".equals(lang) ||
			"se".equals(lang) || "fi".equals(lang) || "nl".equals(lang) || "be".equals(lang) || "lu".equals(lang) || "pt".equals(lang) || "ie".equals(lang) ||
			"gr".equals(lang) || "pl".equals(lang) || "gz".equals(lang) || "ro".equals(lang) || "en".equals(lang);
	}

	/*
	 * "en" should be "gb" as language
	 */
	public static String fixLang(String lang) {
		return "en".equals(lang) ? "gb" : lang;
	}

	private ThomannLanguage() {
	}

}
