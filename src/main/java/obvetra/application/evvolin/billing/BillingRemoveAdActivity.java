/*
 * Shows the single remove-ad in-app product, lets the user buy it or restore a purchase already on
 * the store account, and registers the receipt with the backend. onCreate shows the wait screen,
 * builds the billing client and starts a worker thread that refreshes the user profile and then
 * connects to Play. A successful connection queries owned purchases, and that answer triggers the
 * product details query. The details answer decides between premium, restore-required and buyable,
 * then refreshes the UI. Buying or restoring goes through acknowledge, then backend receipt
 * validation. All these steps share the m-prefixed fields, and every asynchronous callback returns
 * early unless Util.isActivityAlive passes.
 */
package obvetra.application.evvolin.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.BaseActivityWithToolbar;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendCallback;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.InAppBilling;
import obvetra.application.evvolin.backend.api.User;

public class BillingRemoveAdActivity extends BaseActivityWithToolbar {

    /**
     * Used as the log tag and as the first argument of every Util.sendGAEvent call in this class.
     */
    private static final String TAG = "BillingRemoveAdActivity";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_billing_remove_ad;
    }

    /**
     * Built in initBillingClient before startInitialFlow runs, so the worker thread and later
     * callbacks always find it set.
     */
    private BillingClient billingClient;

    /**
     * Last purchase whose SKUs include the remove-ad id, whatever its state, pending included; the
     * restore button acknowledges and validates this one.
     */
    private Purchase mPurchaseOfAccount;
    private SkuDetails mSkuDetails;

    /**
     * True once the user has the role or the backend accepts the receipt; updateUi then disables
     * the purchase button and hides the price.
     */
    private boolean mIsPremium = false;
    /**
     * True only if at least one matching purchase was in PURCHASED state during the last scan.
     */
    private boolean mIsPurchasedAccount = false;

    /**
     * Set when Play reports a purchased item but the current user lacks the role; updateUi shows
     * the restore button and blocks purchasing while it is true.
     */
    private boolean mIsRestoreRequired = false;

    public static Intent newIntent(Activity from) {
        Intent intent = new Intent(from, BillingRemoveAdActivity.class);
        // With SINGLE_TOP, an instance already at the top of the task is reused instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Receives the outcome of launchBillingFlow. On OK it continues to acknowledge and validate,
     * leaving the wait screen up for those steps to clear. Every other code falls through to the
     * shared failure tail below.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();

            if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) return;

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Returns null unless a matching purchase is in PURCHASED state, so a result
                // holding only a pending purchase also lands in the unknown-product branch.
                Purchase purchase = setPurchaseForThisProduct(purchases);
                if (purchase != null) {
                    ackPurchaseAndValidateReceipt(purchase);
                } else {
                    Log.e(TAG, "unknown product");
                    complain(getString(R.string.iab_error_failed_to_purchase) + "\n *Code: Unknown product");
                    setWaitScreen(false);
                }

            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Not complain
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                complain(getString(R.string.iab_error_failed_to_purchase) + "\n: " + getString(R.string.iab_response_item_already_owned));
            } else {
                complain(getString(R.string.iab_error_failed_to_purchase) + "\n *ResponseCode: " + responseCode);
            }

            // Single exit for all non-OK codes, including USER_CANCELED, which shows no dialog but
            // still reaches this tail; logs the code to analytics and hides the spinner.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Util.sendGAEvent(TAG, "Purchase Failed", "responseCode_" + responseCode);
                setWaitScreen(false);
            }
        }
    };

    /**
     * Answer to queryPurchasesAsync. Purchases are recorded before the details query is started,
     * because skuDetailsResponseListener reads mPurchaseOfAccount and mIsPurchasedAccount to
     * decide on restore.
     */
    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
            if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) return;

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                setPurchaseForThisProduct(purchases);
                queryProductInfo();
            } else {
                setWaitScreen(false);
                complain(getString(R.string.iab_error_cannot_query_inventory) + "\n *Code: PurchaseResponse_" + billingResult.getResponseCode());
            }
        }
    };

    /**
     * Answer to querySkuDetailsAsync; it ends the initial loading chain by settling the premium
     * and restore flags, updating the UI and hiding the spinner.
     */
    private final SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) return;

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mSkuDetails = null;
                // Keeps only the first entry, for example [A, B] gives A; an empty list leaves
                // null and takes the error path.
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (mSkuDetails == null) {
                        mSkuDetails = skuDetails;
                    }
                }

                if (mSkuDetails == null) {
                    setWaitScreen(false);
                    complain(getString(R.string.iab_error_cannot_query_inventory) + "\n *Code: SkuDetailsResponse_" + billingResult.getResponseCode());
                    updateUi();
                    return;
                }

                // The user role takes precedence. Without it, a PURCHASED item on the store
                // account means the receipt still has to be registered, so restore is offered
                // instead of a new purchase.
                mIsPremium = false;
                if (RemoveAdProduct.doesCurrentUserHaveRole()) {
                    mIsPremium = true;
                    RemoveAdProduct.setPurchased(getApplicationContext(), true);
                } else {
                    if (mPurchaseOfAccount != null && mIsPurchasedAccount) {
                        // Have valid purchase but did not register yet
                        mIsRestoreRequired = true;
                    }
                }

            } else {
                complain(getString(R.string.iab_error_cannot_query_inventory) + "\n *ResponseCode: " + billingResult.getResponseCode());
            }

            // Reached by both the OK and the error branch, so the UI and spinner are always
            // refreshed here.
            updateUi();
            setWaitScreen(false);
        }
    };


    /**
     * Order matters: the spinner covers the screen while loading, and the client must exist before
     * the worker thread calls startBillingClient.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.pref_iab_remove_ad_title);

        setWaitScreen(true);

        initBillingClient();

        startInitialFlow();
    }

    /**
     * Closes the connection only when the client reports ready.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Uses the details captured by skuDetailsResponseListener. A response code of 0 (OK) only
     * means the Play sheet opened; the real result arrives later in purchasesUpdatedListener, so
     * the spinner stays up.
     */
    public void onUpgradeAppButtonClicked(View view) {
        setWaitScreen(true);

        Util.sendGAEvent(TAG, "Click Button", "Purchase Item");
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetails)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        int responseCode = billingResult.getResponseCode();

        if (responseCode != 0) {
            complain(getString(R.string.iab_error_failed_to_purchase) + "\n *Code: launchBillingFlow_" + responseCode);
            setWaitScreen(false);
        }
    }

    /**
     * Guards against taps before the purchase query has found a matching purchase, then reuses the
     * same acknowledge and validate path as a new purchase.
     */
    public void onRestoreButtonClicked(View view) {
        if (mPurchaseOfAccount == null) {
            Log.e(TAG, "mPurchaseOfAccount is null");
            return;
        }

        setWaitScreen(true);

        Util.sendGAEvent(TAG,"Click Button", "Restore Item");

        ackPurchaseAndValidateReceipt(mPurchaseOfAccount);
    }

    /**
     * The OK button only dismisses the dialog; the neutral Ask button hands off to
     * Util.sendEmailIntent.
     */
    public void onFaqButtonClicked(View view) {
        AlertDialog.Builder bld = new AlertDialog.Builder(BillingRemoveAdActivity.this);
        bld.setTitle(R.string.iab_faq_n_ask);
        bld.setMessage(R.string.faq_n_ask_description);
        bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });
        bld.setNeutralButton(R.string.ask, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                Util.sendEmailIntent(BillingRemoveAdActivity.this);
            }
        });
        bld.show();
    }

    /**
     * The listener set here receives every purchase update; enablePendingPurchases lets PENDING
     * purchases reach setPurchaseForThisProduct.
     */
    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Asynchronous connect. Success starts the purchase query; a setup error or a later disconnect
     * shows an error dialog and hides the spinner.
     */
    private void startBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) return;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchasesByAccount();
                } else {
                    setWaitScreen(false);
                    complain(getString(R.string.iab_error_while_setting_purchase_and_contact_developer) + "\n *Code: BillingSetupError_" + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                complain(getString(R.string.iab_error_while_setting_purchase_by_billing_client_disconnected));
                setWaitScreen(false);
            }
        });
    }

    /**
     * Runs the User.getUserProfile() call on a new thread instead of the main thread. On failure
     * it posts a dialog whose OK closes the activity. On success it refreshes the cached purchase
     * flag and then opens the billing connection from this thread.
     */
    private void startInitialFlow() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!User.getUserProfile().isOk()) {
                    Log.e(TAG, "getUserProfile() => Error");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) return;

                            AlertDialog.Builder bld = new AlertDialog.Builder(BillingRemoveAdActivity.this);
                            bld.setMessage(R.string.cannot_refresh_user_profile);
                            bld.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setWaitScreen(false);
                                    BillingRemoveAdActivity.this.finish();
                                }
                            });
                            bld.show();
                        }
                    });
                    // Posted right away, so the spinner is gone while the failure dialog waits for
                    // OK.
                    setWaitScreen(false);
                } else {
                    RemoveAdProduct.updatePurchaseFromUserProfileCache(getApplicationContext());

                    if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) {
                        setWaitScreen(false);
                        return;
                    }

                    startBillingClient();
                }
            }
        });
        t.start();
    }

    // On Response of queryPurchase for getting purchases
    private void queryPurchasesByAccount() {
        // Clears all fields first so flags from a previous round cannot leak into the new purchase
        // and details answers.
        resetResultsForQuery();

        billingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                purchasesResponseListener
        );
    }

    // Query SkuDetails from Google Play after queryPurchases
    // On Response of querySkuDetails for getting product's info (title, desc, price)
    private void queryProductInfo() {
        // The remove-ad id queried below must match the id checked in setPurchaseForThisProduct,
        // or purchases will never pair with these details.
        mSkuDetails = null;

        // Must reset all mIsPremium, mIsRestoreRequired before all callback
        mIsPremium = false;
        mIsRestoreRequired = false;

        ArrayList<String> skuList = new ArrayList<> ();
        skuList.add("obvetra.application.evvolin.remove_ad");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(
                params.build(),
                skuDetailsResponseListener
        );
    }

    /**
     * Resets every field that the purchase and details callbacks fill, bringing the state back to
     * nothing known.
     */
    private void resetResultsForQuery() {
        mPurchaseOfAccount = null;
        mIsPurchasedAccount = false;

        mSkuDetails = null;

        mIsPremium = false;
        mIsRestoreRequired = false;
    }

    /**
     * Scans every purchase and never clears fields itself, so callers rely on resetResultsForQuery
     * beforehand. Matching purchases overwrite mPurchaseOfAccount, the last one winning. For
     * example, [PURCHASED P2, PENDING P1] sets mPurchaseOfAccount to P1 but returns P2, with
     * mIsPurchasedAccount true. Pending entries only show a toast and an analytics event.
     */
    private Purchase setPurchaseForThisProduct(List<Purchase> purchaseList) {
        Purchase purchaseOfThisProduct = null;
        for (Purchase purchase : purchaseList) {
            List<String> purchaseSkus = purchase.getSkus();
            if (purchaseSkus.size() > 0) {
                if (purchaseSkus.contains("obvetra.application.evvolin.remove_ad")) {
                    mPurchaseOfAccount = purchase;

                    switch (purchase.getPurchaseState()) {
                        case Purchase.PurchaseState.PENDING:
                            Util.showToast(this, "Status: \"Pending\"", Toast.LENGTH_LONG);
                            Util.sendGAEvent(TAG, "Pending","");
                            break;

                        case Purchase.PurchaseState.PURCHASED:
                            purchaseOfThisProduct = purchase;
                            mIsPurchasedAccount = true;
                            break;

                        case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        default:
                            break;
                    }
                }
            }
        }

        return purchaseOfThisProduct;
    }

    /**
     * Restore-required beats premium: with both set, the restore button shows and purchasing is
     * blocked. The price is hidden when details are missing or the user is premium.
     */
    private void updateUi() {
        if (!Util.isActivityAlive(this)) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView priceView = (TextView) findViewById(R.id.tvProductPrice);
                if (mSkuDetails != null) {
                    priceView.setVisibility(View.VISIBLE);
                    priceView.setText(mSkuDetails.getPrice());
                } else {
                    priceView.setVisibility(View.INVISIBLE);
                }

                Button purchaseButton = ((Button) findViewById(R.id.btPurchase));
                Button restoreButton = ((Button) findViewById(R.id.btRestore));
                if (mIsRestoreRequired) {
                    restoreButton.setVisibility(View.VISIBLE);

                    purchaseButton.setEnabled(false);
                    purchaseButton.setText(R.string.purchase_not_available);
                } else {
                    restoreButton.setVisibility(View.GONE);

                    if (mIsPremium) {
                        purchaseButton.setEnabled(false);
                        purchaseButton.setText(R.string.purchased);

                        priceView.setVisibility(View.INVISIBLE);
                    } else {
                        purchaseButton.setEnabled(true);
                        purchaseButton.setText(R.string.do_purchase);
                    }
                }
            }
        });
    }

    /**
     * Posts the visibility change to the UI thread, so background callbacks can call it directly.
     */
    private void setWaitScreen(final boolean set) {
        if (!Util.isActivityAlive(this)) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((View) findViewById(R.id.progressBarLayout)).setVisibility(set ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The builder is made on the calling thread and only shown on the UI thread; the null button
     * listener just dismisses the dialog.
     */
    private void alert(String message) {
        if (!Util.isActivityAlive(this)) return;

        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.ok, null);
        runOnUiThread(new Runnable() {
            public void run() {
                bld.create().show();
            }
        });
    }

    /**
     * Logs the message and shows it in a dialog with an "Error: " prefix.
     */
    private void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Unacknowledged purchases are acknowledged first and validated only after an OK response.
     * Already acknowledged ones, such as a restore, go straight to validation. An acknowledge
     * failure stops the chain with an error.
     */
    private void ackPurchaseAndValidateReceipt(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            final Purchase purchaseToAcknowledge = purchase;
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) return;

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        validateReceipt(purchaseToAcknowledge);
                    } else {
                        complain(getString(R.string.iab_error_failed_to_acknowledge_purchase));
                        setWaitScreen(false);
                    }
                }
            });
        } else {
            // Ack previously
            validateReceipt(purchase);
        }
    }

    /**
     * Sends the purchase's original JSON to the backend. Only a non-null true result counts as
     * success: it grants premium, clears restore and stores the local purchased flag. Null or
     * false goes to error handling. The spinner is hidden again at the end either way.
     */
    private void validateReceipt(Purchase purchase) {
        InAppBilling.validateReceiptInBackground(purchase.getOriginalJson(), new BackendCallback<Boolean>() {
            @Override
            public void done(Boolean result, BackendError error) {
                if (!Util.isActivityAlive(BillingRemoveAdActivity.this)) return;

                if (result != null && result) {
                    mIsPremium = true;
                    mIsRestoreRequired = false;
                    RemoveAdProduct.setPurchased(getApplicationContext(), true);
                    setWaitScreen(false);
                    updateUi();
                    alert(getString(R.string.thanks_for_purchase));
                } else {
                    setWaitScreen(false);
                    handleErrorOfReceiptValidation(error);
                }

                setWaitScreen(false);
            }
        });
    }

    /**
     * Drops premium and the stored purchased flag but leaves mIsRestoreRequired as it was, so a
     * visible restore button stays. Only two backend codes get a help dialog; any other code, or a
     * null error, shows nothing beyond the log.
     */
    private void handleErrorOfReceiptValidation(BackendError error) {
        Log.e(TAG, "handleErrorOfReceiptValidation()");
        mIsPremium = false;
        RemoveAdProduct.setPurchased(getApplicationContext(), false);

        updateUi();

        if (error != null) {
            if ("ALREADY_REGISTERED_RECEIPT".equals(error.getCode())) {
                alert(getString(R.string.help_for_already_registered_receipt));
            } else if ("CANCELED_RECEIPT".equals(error.getCode())) {
                alert(getString(R.string.help_for_canceled_receipt));
            }
        }
    }
}
