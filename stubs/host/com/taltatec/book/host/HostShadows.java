/*
 * Host part of running the app under Robolectric (not app code): Robolectric's own shadows replace
 * TabHost and ActivityGroup with versions that start no child activity, and on SDK 35
 * LocalActivityManager asks a package-manager method Robolectric lacks. These shadows let the real
 * framework classes run, so MainActivity, BooksInfo and Chat host their tabs as on a device.
 * Registered for every test and the start in robolectric.properties.
 */
package com.taltatec.book.host;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
