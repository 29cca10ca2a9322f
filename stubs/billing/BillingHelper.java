package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the Play billing service (in-app purchases), which is not rebuilt. It holds only
 * the calls AdHelper makes and answers as a device without billing: every call reports failure with
 * the message below, so nothing is ever listed, owned or bought.
 */
public class BillingHelper {
    public static final String UNAVAILABLE = "Billing service unavailable on this device";

    public interface Listener<T> {
        void onFinished(boolean success, String message, T value);
    }

    /**
     * An in-app product: its id, its display price and whether the user owns it.
     */
    public static class Item {
        public final String id;
        public final String price;
        public final boolean owned;

        public Item(String id, String price, boolean owned) {
            this.id = id;
            this.price = price;
            this.owned = owned;
        }
    }

    public BillingHelper(Context context) {
    }

    public void startSetup(Listener<Void> listener) {
        listener.onFinished(false, UNAVAILABLE, null);
    }

    public void queryItems(Listener<List<Item>> listener) {
        listener.onFinished(false, UNAVAILABLE, null);
    }

    public void purchase(Activity activity, String id, int requestCode, Listener<Void> listener) {
        listener.onFinished(false, UNAVAILABLE, null);
    }

    /**
     * Returns whether the result belonged to a purchase flow; none is ever started here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
