// Host stand-in: Android's BitmapFactory.decodeFile returns null for a file it can't decode (such as a cached image still being written); Robolectric's throws, and here it returns null too.
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Listed as "shadows=" in robolectric.properties. The lists draw cached thumbnails while
 * ImageCachedDownloader writes them; a row drawn too early gets its image on the next redraw.
 */
@Implements(BitmapFactory.class)
public class ShadowLenientBitmapFactory extends ShadowBitmapFactory {

	@Implementation
	protected static Bitmap decodeFile(String pathName) {
		try {
			return ShadowBitmapFactory.decodeFile(pathName);
		} catch (RuntimeException e) {
			// Every RuntimeException gives null, as Android's decodeFile does for any failure to
			// open or decode.
			return null;
		}
	}

}
