/*
 * Sets up billing for Start and the tests. install builds the BillingService for the app and makes
 * the package manager resolve the billing bind intent to a store service entry. It binds that
 * intent to the BillingService and returns it, so callers can chain addSku. It also registers
 * BuyActivity, so the purchase screen the app starts can be resolved.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Shadows;

import stubs.BillingService;
import stubs.BuyActivity;

/**
 * Installs the billing stand-in (stubs.BillingService) the way an installed Play Store would be
 * found: the package manager resolves the billing bind intent, and binding to it yields the
 * stand-in.
 */
public final class PlayStore {
	/**
	 * The resolve info and the bind mapping are both keyed on an intent with this action and
	 * package. An intent the app binds with must carry the same two values to reach the
	 * BillingService.
	 */
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private PlayStore() {
	}

	public static BillingService install(Application app) {
		BillingService service = new BillingService(app);
		Intent bind = new Intent(BIND_ACTION).setPackage(PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PACKAGE;
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PACKAGE, info.serviceInfo.name), service);
		// the purchase screen of the store
		Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, BuyActivity.class));
		return service;
	}
}
