/*
 * Stand-in for the app store that sells the Pro upgrade: it answers unpaid; only a test's own call
 * to markPurchased(true) marks the purchase. openProductPage opens the store's page of the app.
 */
package external.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class AppStore {

    private static volatile boolean purchased = false;

    public static boolean isPurchased() {
        return purchased;
    }

    // For tests only
    public static void markPurchased(boolean value) {
        purchased = value;
    }

    public static void openProductPage(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException ex) {
            // No store app on this device
        }
    }
}
