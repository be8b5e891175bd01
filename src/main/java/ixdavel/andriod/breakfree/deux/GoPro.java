/*
 * Shows the stored price at once, then connects to Play Billing, queries the in-app item and, when
 * it is found, keeps its details, caches its price on SpaceApplication and shows it. The buy
 * button starts the purchase flow with those details, or shows a toast while they are still
 * missing. Purchase results come back to onPurchasesUpdated, which makes the user pro through
 * SpaceEngine and closes the screen; the billing connection ends in onDestroy.
 */
package ixdavel.andriod.breakfree.deux;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade screen: the in-app item's price and its purchase through billing. Only a purchase
 * that billing reports as PURCHASED for the in-app item makes the user pro.
 */
public class GoPro extends Activity implements PurchasesUpdatedListener {

    private Activity mainActivity;
    private BillingClient billingClient;
    /**
     * Set once billing has returned the in-app item; the buy button needs it.
     */
    private SkuDetails skuDetails;
    private TextView tv_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.go_pro);
        mainActivity = this;

        tv_price = findViewById(R.id.tvPrice);
        Button btn_buy = findViewById(R.id.btnBuy);

        // The price MainActivity stored from billing; it is refreshed below when billing answers.
        String price = ((SpaceApplication) getApplication()).in_app_price;
        if (price != null) {
            tv_price.setText(price);
        }

        BillingClient.Builder builder = BillingClient.newBuilder(mainActivity);
        // Registers this activity as the purchases listener, so the result of launchBillingFlow
        // arrives in onPurchasesUpdated.
        builder.setListener(this);
        // The Billing library refuses to build a client without this call.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // The connection is asynchronous; only an OK setup goes on to the item query, and any
        // other result leaves skuDetails null.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add(getString(R.string.in_app_purchase_sku));
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // A failed query may return no list; among the returned items only the
                            // one whose id equals the in-app sku is kept.
                            if (list != null) {
                                for (SkuDetails details : list) {
                                    if (details.getSku().equals(getString(R.string.in_app_purchase_sku))) {
                                        skuDetails = details;
                                        ((SpaceApplication) getApplication()).in_app_price = details.getPrice();
                                        tv_price.setText(details.getPrice());
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {}
        });

        btn_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null until the query above has succeeded, for example while billing is
                // unavailable or still connecting; the toast then stands in for the flow.
                if (skuDetails != null) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    billingClient.launchBillingFlow(mainActivity, flowParams);
                } else {
                    Toast.makeText(mainActivity, getString(R.string.go_pro_unavailable), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Cancelled or failed results, and an OK with no purchases, change nothing and leave the
        // screen open.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending purchases do not count, as in MainActivity's restore.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && purchase.getSkus().contains(getString(R.string.in_app_purchase_sku))) {
                    new SpaceEngine(mainActivity).makePro(true);
                    finish();
                    // Stops at the first qualifying purchase so makePro and finish run once.
                    return;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection opened in onCreate.
        billingClient.endConnection();
        super.onDestroy();
    }
}
