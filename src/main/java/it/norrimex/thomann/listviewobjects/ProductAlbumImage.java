/*
 * Holds a thumbnail URL and a full-size image URL for one album picture, and can be sent through a
 * Parcel. The Parcel constructor reads the two strings in the order writeToParcel writes them.
 * CREATOR is what Product's readTypedList uses to rebuild its album.
 */
package it.norrimex.thomann.listviewobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductAlbumImage implements Parcelable {

	private String thumburl;
	private String fullurl;
	
	/**
	 * Order must stay thumbnail first, then full URL, to match writeToParcel.
	 */
	public ProductAlbumImage(Parcel parcel) {
		this.thumburl = parcel.readString();
		this.fullurl = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(thumburl);
		dest.writeString(fullurl);
	}
	
	public static final Parcelable.Creator<ProductAlbumImage> CREATOR = new Parcelable.Creator<ProductAlbumImage>() {
		public ProductAlbumImage createFromParcel(Parcel source) { return new ProductAlbumImage(source); }
		public ProductAlbumImage[] newArray(int size) { return new ProductAlbumImage[size]; }
	};
	
	public ProductAlbumImage(String thumburl, String fullurl) {
		super();
		this.thumburl = thumburl;
		this.fullurl = fullurl;
	}

	public String getThumburl() {
		return thumburl;
	}

	public void setThumburl(String thumburl) {
		this.thumburl = thumburl;
	}

	public String getFullurl() {
		return fullurl;
	}

	public void setFullurl(String fullurl) {
		this.fullurl = fullurl;
	}

}
