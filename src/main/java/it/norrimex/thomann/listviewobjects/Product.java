/*
 * Holds one product: name, url, price, description, availability code, image URLs, a numeric id
 * and a list of album images. It can be sent through a Parcel: writeToParcel writes the fields and
 * the Parcel constructor reads them back in the same order, and CREATOR connects the two. getUrl
 * cuts a session parameter out of the stored url, and getFullUrl builds the absolute product
 * address from that result and the current language.
 */
package it.norrimex.thomann.listviewobjects;

import android.os.Parcel;
import android.os.Parcelable;

import it.norrimex.thomann.utils.ThomannLanguage;

import java.util.ArrayList;
import java.util.List;

public class Product implements Parcelable {

	private String name;
	private String url;
	private String price;
	private String description;
	private String disp;
	private String img;
	private String mainimage;
	private Integer thomannid;
	private List<ProductAlbumImage> album = new ArrayList<ProductAlbumImage>();

	/**
	 * Read order must mirror writeToParcel field for field, because a Parcel has no field names;
	 * changing one requires changing the other.
	 */
	public Product(Parcel parcel) {
		name = parcel.readString();
		url = parcel.readString();
		price = parcel.readString();
		description = parcel.readString();
		disp = parcel.readString();
		img = parcel.readString();
		mainimage = parcel.readString();
		thomannid = parcel.readInt();
		// Fills the list created by the field initializer, using ProductAlbumImage's CREATOR for
		// each entry.
		parcel.readTypedList(album, ProductAlbumImage.CREATOR);
	}

	public Product(String name, String url, String price, String description,
			String disp, String img, String mainimage, Integer thomannid,
			List<ProductAlbumImage> album) {
		super();
		this.name = name;
		this.url = url;
		this.price = price;
		this.description = description;
		this.disp = disp;
		this.img = img;
		this.mainimage = mainimage;
		this.thomannid = thomannid;
		this.album = album;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(price);
		dest.writeString(description);
		dest.writeString(disp);
		dest.writeString(img);
		dest.writeString(mainimage);
		dest.writeInt(thomannid); 
		dest.writeTypedList(album);  		
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		public Product createFromParcel(Parcel source) { return new Product(source); }
		public Product[] newArray(int size) { return new Product[size]; }
	};


	public String getDescription() {
		return description;
	}

	public String getDisp() {
		return disp;
	}

	public String getImg() {
		return img;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public String getUrl() {
		// strip the session id and a trailing '?' from the stored url
		if(url != null) { 
			// Overwrites the field itself, so later calls and parcelling see the trimmed value.
			// Example: "item.html?sid=abc" becomes "item.html?" here and "item.html" on the next
			// line.
			if(url.contains("sid=")) url = url.substring(0,url.indexOf("sid="));
			if(url.endsWith("?")) url = url.substring(0, url.length()-1);
		}
		return url;
	}

	public String getFullUrl() {
		// Joins the fixed site root, the language code and the trimmed url with slashes; for code
		// L and url item.html the path ends in /L/item.html.
		return "http://www.thomann.de/"+ThomannLanguage.getLanguage()+"/"+getUrl();
	}

	public List<ProductAlbumImage> getAlbum() {
		// Returns the list the object holds, so changes made by the caller affect this product.
		return album;
	}

	public String getMainimage() {
		return mainimage;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisp(String disp) {
		this.disp = disp;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMainimage(String mainimage) {
		this.mainimage = mainimage;
	}

	public void setAlbum(List<ProductAlbumImage> album) {
		this.album = album;
	}

	public Integer getThomannID() {
		return thomannid;
	}

	public void setThomannID(Integer thomannid) {
		this.thomannid = thomannid;
	}



}
