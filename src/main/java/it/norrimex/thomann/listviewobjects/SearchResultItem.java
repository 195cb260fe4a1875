/*
 * Holds one search result exactly as given to its constructor; the getters hand back name, url and
 * type unchanged, so only the type code decides how the url is read.
 */
package it.norrimex.thomann.listviewobjects;

/**
 * One live search result. The type is the API's one-letter code (P, W, C or H), and the url is
 * what that type opens: a product url, a category id or the search term.
 */
public class SearchResultItem {

	private String name;
	private String url;
	private String type;
	private int num;

	public SearchResultItem(String name, String url, String type, int num) {
		this.name = name;
		this.url = url;
		this.type = type;
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getType() {
		return type;
	}

}
