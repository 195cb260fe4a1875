/*
 * Sends a Product with a two-image album through an Android Parcel and checks that every field
 * comes back. It also checks that the stored url has dropped its ?sid=abc query while the full url
 * is built on the gb shop.
 */
package it.norrimex.thomann.listviewobjects;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

	@Test
	public void productAndAlbumSurviveAParcelAndTheUrlLosesItsSessionId() {
		Product sent = new Product("Harp", "harp.htm?sid=abc", "10.00", "Strings", "red", "//i/t.png", "//i/m.png", 7,
				Arrays.asList(new ProductAlbumImage("//i/1t.png", "//i/1.png"), new ProductAlbumImage("//i/2t.png", "//i/2.png")));
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		// The read must start from position 0; without the rewind, createFromParcel would read
		// from the end of the data just written.
		parcel.setDataPosition(0);
		Product p = Product.CREATOR.createFromParcel(parcel);

		assertEquals(Arrays.asList("Harp", "10.00", "Strings", "red", "//i/t.png", "//i/m.png"),
				Arrays.asList(p.getName(), p.getPrice(), p.getDescription(), p.getDisp(), p.getImg(), p.getMainimage()));
		// The id is compared as an int, so the getter's boxed value is unboxed first.
		assertEquals(7, (int) p.getThomannID());
		assertEquals(2, p.getAlbum().size());
		// Checking the second album entry shows the order survives as well as the count.
		assertEquals("//i/2t.png", p.getAlbum().get(1).getThumburl());
		assertEquals("//i/2.png", p.getAlbum().get(1).getFullurl());
		assertEquals("harp.htm", p.getUrl());
		assertEquals("http://www.thomann.de/gb/harp.htm", p.getFullUrl());
	}

}
