/*
 * Holds one category's page id, label and image url, set only by the constructor and read back
 * unchanged through the three getters.
 */
package it.norrimex.thomann.listviewobjects;

/**
 * A category row of CatalogDatabase. The page is the category id that "?c=" takes, and the
 * image url may be null.
 */
public class Category {

	private String page;
	private String label;
	private String img;

	public Category(String page, String label, String img) {
		this.page = page;
		this.label = label;
		this.img = img;
	}

	public String getPage() {
		return page;
	}

	public String getLabel() {
		return label;
	}

	public String getImg() {
		return img;
	}

}
