/*
 * Reports whether any donation item is owned, lists the items with prices, starts a donation
 * purchase and builds the ad banner. hasDonation and donate both go through setup first, which
 * asks the BillingHelper to start once per AdHelper and caches the answer in initialized and
 * initializedMessage. Each call fills a fresh result object and hands it to the callback at the
 * step that ends it: a failed setup, or the query or purchase answering.
 */
package org.cydelin.devicelog;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.devicelog.common.Action;

import ads.AdView;
import billing.BillingHelper;

/**
 * Donations through in-app billing, and the ad banner. Callbacks may run on any thread.
 */
public class AdHelper {
    /**
     * Request code passed with the activity to purchase for every donation.
     */
    private static final int donateRequestCode = 1001;

    public static class GetItemsResultItem {
        public final String name;
        public final String price;

        public GetItemsResultItem(String name, String price) {
            this.name = name;
            this.price = price;
        }
    }

    /**
     * Filled by hasDonation: queried and items are set only once setup succeeded, and items stays
     * null unless the query succeeded.
     */
    public static class HasDonationResult {
        public boolean hasDonation;
        public boolean iabInitialized;
        public String iabInitializedMessage;
        public boolean queried;
        public String iabMessage;
        public List<GetItemsResultItem> items;
    }

    /**
     * Filled by donate; donated and iabMessage keep their defaults when setup failed.
     */
    public static class DonateResult {
        public boolean donated;
        public boolean iabInitialized;
        public String iabInitializedMessage;
        public String iabMessage;
    }

    private final BillingHelper helper;
    // null until the billing setup has answered
    private Boolean initialized;
    /**
     * Message of the setup answer, copied into every later result of this instance.
     */
    private String initializedMessage;

    private AdHelper(Context context) {
        helper = new BillingHelper(context);
    }

    /**
     * Builds a new AdHelper on each call, so only the returned instance keeps the setup answer.
     */
    public static AdHelper get(Context context) {
        return new AdHelper(context.getApplicationContext());
    }

    public BillingHelper getHelper() {
        return helper;
    }

    /**
     * Runs then at once when an answer is cached; otherwise it stores the answer before running
     * then, so then reads the stored answer.
     */
    private void setup(Runnable then) {
        if (initialized != null) {
            then.run();
            return;
        }
        helper.startSetup((success, message, value) -> {
            initialized = success;
            initializedMessage = message;
            then.run();
        });
    }

    public void hasDonation(Action<HasDonationResult> callback) {
        HasDonationResult result = new HasDonationResult();
        setup(() -> {
            result.iabInitialized = initialized;
            result.iabInitializedMessage = initializedMessage;
            if (!initialized) {
                callback.run(result);
                return;
            }
            helper.queryItems((success, message, items) -> {
                result.queried = success;
                result.iabMessage = message;
                if (success) {
                    result.items = new ArrayList<>();
                    for (BillingHelper.Item item : items) {
                        result.items.add(new GetItemsResultItem(item.id, item.price));
                        // Any owned item makes hasDonation true, e.g. owned false, true, false
                        // gives true.
                        result.hasDonation |= item.owned;
                    }
                }
                callback.run(result);
            });
        });
    }

    public void donate(String item, Action<DonateResult> callback, Activity activity) {
        DonateResult result = new DonateResult();
        setup(() -> {
            result.iabInitialized = initialized;
            result.iabInitializedMessage = initializedMessage;
            if (!initialized) {
                callback.run(result);
                return;
            }
            // The donation counts as made when the purchase callback reports success.
            helper.purchase(activity, item, donateRequestCode, (success, message, value) -> {
                result.donated = success;
                result.iabMessage = message;
                callback.run(result);
            });
        });
    }

    public static View getAdView(Context context) {
        return new AdView(context);
    }
}
