// Host stand-in: on SDK 35 Robolectric's package manager can't serve PackageMonitor's registration, which ShareActionProvider.setShareIntent starts; here it does nothing.
package host;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Listed as "shadows=" in robolectric.properties. No package events reach the share menu's
 * activity chooser under Robolectric, so nothing is lost.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}

	/**
	 * Never throws, whereas Android's unregister throws IllegalStateException when not registered.
	 */
	@Implementation
	protected void unregister() {
	}

}
