/*
 * A Product with every field null; ProductAdapter recognises it by type and draws a loading row in
 * its place.
 */
package it.norrimex.thomann.listviewobjects;

public class ProductLoadingPlaceHolder extends Product {

	public ProductLoadingPlaceHolder() {
		super(null,null,null,null,null,null,null,null,null);
	}
}
