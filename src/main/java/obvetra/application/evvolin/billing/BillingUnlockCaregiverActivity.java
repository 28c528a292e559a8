/*
 * Sells and restores a one-time in-app unlock for the caregiver role, checked against both Google
 * Play and the app's backend. On create it shows a wait overlay, builds the billing client and, on
 * a worker thread, reloads the user profile and baby list before connecting to Play. Once
 * connected it chains asynchronous steps: it queries owned INAPP purchases, records the matching
 * one, queries the product details, and then sets the premium and restore flags that drive the
 * buttons. The purchase and restore buttons both end in acknowledging the purchase and registering
 * its receipt with the backend. The step fields are shared across these callbacks, and each
 * callback returns early once the activity is no longer alive.
 */
package obvetra.application.evvolin.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendCallback;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.InAppBilling;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.model.BabyListItem;

public class BillingUnlockCaregiverActivity extends BaseActivityWithToolbar {
    /**
     * Used as the log tag and as the event category in every Util.sendGAEvent call.
     */
    private static final String TAG = "BillingUnlockCaregiver";

    // Google 결제 모듈
    private BillingClient billingClient;

    //상품 정보
    private SkuDetails mSkuDetails = null;
    /**
     * Set to the last purchase in the account list whose SKUs contain the unlock id, whatever its
     * state; the restore button re-sends this purchase.
     */
    private Purchase mPurchaseOfAccount = null;

    // 결제 및 복구 상태 플래그
    private boolean mIsPremium = false;
    /**
     * Becomes true only when a matching purchase is in PURCHASED state; with mPurchaseOfAccount it
     * decides whether a restore is offered.
     */
    private boolean mIsPurchasedAccount = false;
    /**
     * True when Play reports a completed purchase but the user profile lacks the role; updateUi
     * then swaps the purchase button for the restore button.
     */
    private boolean mIsRestoreRequired = false;

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes a launch reuse this screen when it is already on top of the
     * task instead of stacking a second copy.
     */
    public static Intent newIntent(Activity c) {
        Intent intent = new Intent(c, BillingUnlockCaregiverActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_billing_unlock_caregiver;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set toolbar title
        getSupportActionBar().setTitle(R.string.pref_iab_unlock_caregiver_title);

        // Set guide message
        TextView tvGuide= findViewById(R.id.tvTipMessage);
        // The guide string holds HTML markup, so it is parsed with Html.fromHtml rather than set
        // as plain text.
        tvGuide.setText(Html.fromHtml(getString(R.string.iab_caregivers_guide_message)));

        // 인앱 결제용 "로딩 화면"을 보여주고 비즈니스 로직을 별도의 쓰레드에서 처리한다.
        setWaitScreen(true);
        // The client must exist before startInitialFlow, because the worker thread ends by calling
        // startBillingClient on this field.
        initBillingClient();
        startInitialFlow();
    }

    /**
     * User.getUserProfile() is called synchronously and its result is checked in place, so the
     * whole sequence runs on a new thread. Success refreshes the cached purchase state and the
     * baby list before Play is contacted. Failure shows a dialog whose OK closes the screen,
     * because the role check needs a fresh profile.
     */
    private void startInitialFlow() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // "사용자 프로필"(결제용)을 새로 서버로부터 가져와서 이를 갱신 한다.
                if(User.getUserProfile().isOk()) {
                    // Caregiver Role을 업데이트할 수 있다면 업데이트 한다.
                    boolean hasUnlockCaregiverRole = UnlockCaregiverProduct.updatePurchaseFromUserProfileCache(getApplicationContext());
                    new StringBuilder().append("hasUnlockCaregiverRole = ").append(hasUnlockCaregiverRole);

                    // Babylist 갱신
                    BabyListManager.getInstance().refresh();

                    // Connects to Play only while the activity is still alive. Otherwise the flow
                    // stops here.
                    if (!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                        setWaitScreen(false);
                    else
                        startBillingClient();
                }
                else {
                    Log.e(TAG, "getUserProfile() => Error");
                    // Dialogs must be built and shown on the main thread. The alive check is
                    // repeated because the activity can finish between the post and its run.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                                return;

                            AlertDialog.Builder dialog = new AlertDialog.Builder(BillingUnlockCaregiverActivity.this);
                            dialog.setMessage(R.string.cannot_refresh_user_profile);
                            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setWaitScreen(false);
                                    // Closing the screen is the only way out of this dialog, so no
                                    // billing state is ever shown without a fresh profile.
                                    finish(); // 현재 액티비티 종료(뒤로가기)
                                }
                            });
                            dialog.show();
                        }
                    });
                    // Hides the loading overlay so the error dialog is not covered by it.
                    setWaitScreen(false);
                }
            }
        }).start();
    }

    /**
     * purchasesUpdatedListener receives the results of launchBillingFlow. The Play Billing library
     * requires enablePendingPurchases before build, so PENDING purchases can reach
     * setPurchaseForThisProduct.
     */
    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * The connection is asynchronous, and only onBillingSetupFinished continues the chain. A
     * disconnect ends in an error alert with the overlay hidden.
     */
    private void startBillingClient() {
        // GooglePlay Billing 라이브러리 모듈에 접속을 시도한다.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                complain(getString(R.string.iab_error_while_setting_purchase_by_billing_client_disconnected));
                setWaitScreen(false);
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                new StringBuilder().append("onBillingSetupFinished() => ResponseCode: ").append(billingResult.getResponseCode());
                if(!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                    return;

                // Only an OK setup moves on to the purchase query. Any other code is shown with
                // its number appended, so code 3 appears as "BillingSetupError_3".
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchasesByAccount();
                }
                else {
                    setWaitScreen(false);
                    complain(getString(R.string.iab_error_while_setting_purchase_and_contact_developer) +
                            "\n *Code: BillingSetupError_" + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Clears every result field so that each query starts from "not purchased, no restore", and
     * flags from an earlier run cannot carry over.
     */
    private void resetResultsForQuery() {
        mPurchaseOfAccount = null;
        mIsPurchasedAccount = false;
        mSkuDetails = null;
        mIsPremium = false;
        mIsRestoreRequired = false;
    }

    /**
     * Purchases are queried before product details because the details handler reads the purchase
     * fields filled in here.
     */
    private void queryPurchasesByAccount() {
        resetResultsForQuery();

        // 계정의 인앱 결제 내역을 비동기로 조회한다.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    }

    /**
     * On OK it records the matching purchase first and only then chains to queryProductInfo. On
     * any other code it stops with an alert and hides the overlay.
     */
    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchaseList) {
            new StringBuilder().append("onQueryPurchasesResponse() => billingResult Code: ")
                    .append(billingResult.getResponseCode());
            if(!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                return;
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                setWaitScreen(false);
                complain(getString(R.string.iab_error_cannot_query_inventory) +
                        "\n *Code: PurchaseResponse_" + billingResult.getResponseCode());
                return;
            }
            setPurchaseForThisProduct(purchaseList);
            queryProductInfo();
        }
    };

    /**
     * Resets only the product and flag fields, keeping mPurchaseOfAccount and mIsPurchasedAccount
     * as setPurchaseForThisProduct just set them.
     */
    private void queryProductInfo() {
        mSkuDetails = null;
        mIsPremium = false;
        mIsRestoreRequired = false;

        List<String> skuList = new ArrayList<>();
        // This literal must match the id checked in setPurchaseForThisProduct, or owned purchases
        // will not be recognised.
        skuList.add("obvetra.application.evvolin.unlock_caregiver");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    // SkuDetails 결과 리스너
    private final SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            new StringBuilder().append("onSkuDetailsResponse(): billingResult Code: ").append(billingResult.getResponseCode());
            if(!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                return;

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mSkuDetails = null;
                // Keeps the first returned product as the one to sell; the loop also visits the
                // remaining entries.
                for(SkuDetails skuDetails: skuDetailsList) {
                    new StringBuilder().append("onSkuDetailsResponse(): JSON => ").append(skuDetails.getOriginalJson());
                    if(mSkuDetails == null)
                        mSkuDetails = skuDetails;
                }

                // 조회된 상품이 없을 수도 있다.
                if(mSkuDetails == null){
                    // An OK response with no products still alerts the user, and updateUi then
                    // hides the price because mSkuDetails is null.
                    setWaitScreen(false);
                    complain(getString(R.string.iab_error_cannot_query_inventory) +
                            "\n *Code: SkuDetailsResponse_" + billingResult.getResponseCode());
                    updateUi();
                    return;
                }

                for(SkuDetails skuDetails: skuDetailsList) {
                    new StringBuilder().append("onSkuDetailsResponse(): Product =>\ntitle: ").append(skuDetails.getSku())
                            .append(", price: ").append(skuDetails.getPrice())
                            .append(", desc: ").append(skuDetails.getDescription());
                }

                // PREMIUM 사용 여부를 확인하고, 결과 플래그를 업데이트한다.
                mIsPremium = false;
                // A role held by the user profile decides first: the user is premium, and the
                // local purchased flag is saved. If there is no role but Play lists a PURCHASED
                // match, a restore is required. For example, Play reports PURCHASED while the
                // server role is absent, so mIsPremium stays false, mIsRestoreRequired becomes
                // true, and the restore button appears.
                if(UnlockCaregiverProduct.doesCurrentUserHaveRole()) {
                    // "보호자 등급 잠금 해제" Role이 CurrentUser에 등록되어 있다.
                    mIsPremium = true;
                    UnlockCaregiverProduct.setPurchased(getApplicationContext(), true);
                }
                else if(mPurchaseOfAccount != null && mIsPurchasedAccount){
                    // 결제는 되어 있으나 Role이 없는 상태
                    // -> ACK 전송 또는 "영수증 검증 결과" 처리를 다시 해야 한다.
                    mIsRestoreRequired = true;
                }
            }
            else {
                // On a failed details query the flags keep the false values set in
                // queryProductInfo. updateUi then shows an enabled purchase button with the price
                // hidden.
                new StringBuilder().append("onSkuDetailsResponse(): billingResult Code: ").append(billingResult.getResponseCode());
                complain(getString(R.string.iab_error_cannot_query_inventory) +
                        "\n *ResponseCode: " + billingResult.getResponseCode());
            }
            // The buttons are refreshed before the overlay is removed, so the user never sees the
            // previous button state.
            updateUi();
            setWaitScreen(false);
        }
    };

    /**
     * Callers may run on billing or backend callback threads, so the views are changed inside
     * runOnUiThread. Restore-required wins over premium; otherwise premium shows a disabled
     * "purchased" button, and anything else enables purchasing.
     */
    private void updateUi() {
        if(!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvProductPrice = findViewById(R.id.tvProductPrice);
                if(mSkuDetails != null) {
                    tvProductPrice.setVisibility(View.VISIBLE);
                    tvProductPrice.setText(mSkuDetails.getPrice());
                }
                else
                    tvProductPrice.setVisibility(View.INVISIBLE);

                Button btPurchase = findViewById(R.id.btPurchase);
                Button btRestore = findViewById(R.id.btRestore);
                if(mIsRestoreRequired) {
                    // 결제는 되어 있으나 복구가 필요한 상태

                    // i) 결제 관련 버튼을 잠시 사용하지 않게 한다.
                    btPurchase.setEnabled(false);
                    btPurchase.setText(R.string.purchase_not_available);

                    // ii) Restore 버튼을 활성화 한다.
                    btRestore.setVisibility(View.VISIBLE);
                }
                else {
                    btRestore.setVisibility(View.GONE);
                    if (mIsPremium == true) {
                        btPurchase.setEnabled(false);
                        btPurchase.setText(R.string.purchased);
                        tvProductPrice.setVisibility(View.INVISIBLE); // 어차피 Disable 이기 때문에 숨김 처리한다.
                    } else {
                        btPurchase.setEnabled(true);
                        btPurchase.setText(R.string.do_purchase);
                    }
                }
            }
        });
    }

    /**
     * Receives the outcome of launchBillingFlow. With OK, only a PURCHASED match goes on to
     * acknowledgement and receipt validation. A PENDING match, or a list without the unlock id,
     * yields null and ends in the "Unknown product" alert.
     */
    final private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
            int responseCode = billingResult.getResponseCode();
            new StringBuilder().append("onPurchasesUpdated() => billingResult ResponseCode: ").append(responseCode);

            if(!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                return;

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    Purchase purchase = setPurchaseForThisProduct(purchaseList);
                    if(purchase != null) {
                        ackPurchaseAndValidateReceipt(purchase);
                    }
                    else {
                        Log.e(TAG, "unknown product");
                        complain(getString(R.string.iab_error_failed_to_purchase) +
                                "\n *Code: Unknown product");
                        setWaitScreen(false);
                    }
                    break;
                // A user cancel gets no alert; it is only logged as an analytics event, and the
                // overlay is hidden.
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Util.sendGAEvent(TAG, "Purchase Failed", "responseCode_" + responseCode);
                    setWaitScreen(false);
                    break;
                // Play reports that the account already owns the product. The user is told, and
                // the screen itself does not restore it here.
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // 이미 보유한 상품인 경우이다.
                    complain(getString(R.string.iab_error_failed_to_purchase) + "\n: " +
                            getString(R.string.iab_response_item_already_owned));
                    Util.sendGAEvent(TAG, "Purchase Failed", "responseCode_" + responseCode);
                    setWaitScreen(false);
                    break;
                default:
                    complain(getString(R.string.iab_error_failed_to_purchase) + "\n *ResponseCode: " + responseCode);
                    Util.sendGAEvent(TAG, "Purchase Failed", "responseCode_" + responseCode);
                    setWaitScreen(false);
                    break;
            }
        }
    };

    /**
     * Only delegates to the superclass, so returning to this screen does not re-run any purchase
     * or product query.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Acknowledges the purchase with Play first and registers the receipt only when that succeeds.
     * A purchase that is already acknowledged skips straight to validation. A failed
     * acknowledgement stops the chain with an alert.
     */
    private void ackPurchaseAndValidateReceipt(Purchase purchaseToAck) {
        if(!purchaseToAck.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToAck.getPurchaseToken())
                            .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            new StringBuilder().append("onAcknowledgePurchaseResponse() => billingResult Code: ")
                                    .append(billingResult.getResponseCode());
                            if (!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                                return;
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                // 서버에 영수증을 등록한다.
                                validateReceipt(purchaseToAck);
                            else {
                                complain(getString(R.string.iab_error_failed_to_acknowledge_purchase));
                                setWaitScreen(false);
                            }
                        }
                    });
        }
        else {
            // 서버에 영수증을 등록한다.
            validateReceipt(purchaseToAck);
        }
    }

    /**
     * Fields are only set here, never cleared; queryPurchasesByAccount clears them beforehand,
     * while the purchase-update path does not. It returns the last PURCHASED match, or null. For
     * example, a list holding one PENDING match sets mPurchaseOfAccount, shows the pending toast
     * and returns null.
     */
    private Purchase setPurchaseForThisProduct(List<Purchase> purchaseList) {
        new StringBuilder().append("setPurchaseForThisProduct() => purchaseList: ").append(purchaseList.size());
        Purchase premiumPurchase = null;
        for (Purchase purchase : purchaseList) {
            new StringBuilder().append("setPurchaseForThisProduct() => purchase.getSkus(): ").append(purchase.getSkus());
            new StringBuilder().append("setPurchaseForThisProduct() => purchase: ").append(purchase.getOriginalJson());
            ArrayList<String> skuList = purchase.getSkus();
            if (skuList.size() > 0 && skuList.contains("obvetra.application.evvolin.unlock_caregiver")) {
                // 계정의 결제 정보를 저장한다.
                mPurchaseOfAccount = purchase;

                // 결제 상태를 확인한다.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        new StringBuilder().append("UnlockCaregiverProduct.SKU_PREMIUM")
                                .append(" => UNSPECIFIED_STATE, orderId: ")
                                .append(purchase.getOrderId());
                        break;
                    case Purchase.PurchaseState.PENDING:
                        new StringBuilder().append("UnlockCaregiverProduct.SKU_PREMIUM")
                                .append(" => PENDING, orderId: ")
                                .append(purchase.getOrderId());
                        // The pending state is only reported to the user and to analytics; the
                        // purchase is not acknowledged while pending.
                        Util.showToast(BillingUnlockCaregiverActivity.this, "Status: \"Pending\"",
                                Toast.LENGTH_LONG);
                        Util.sendGAEvent(TAG, "Pending", "");
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        new StringBuilder().append("UnlockCaregiverProduct.SKU_PREMIUM")
                                .append(" => PURCHASED, orderId: ")
                                .append(purchase.getOrderId());
                        // 구매가 완료되었다.
                        mIsPurchasedAccount = true;
                        // Only a PURCHASED match is returned, so callers acknowledge completed
                        // payments only.
                        premiumPurchase = purchase;
                        break;
                }
            }
        }
        return premiumPurchase;
    }

    /**
     * Sends the purchase's original JSON to the backend. Only a non-null true result counts as
     * success: it sets premium, clears the restore flag, saves the purchased flag and thanks the
     * user. A null or false result goes to handleErrorOfReceiptValidation.
     */
    private void validateReceipt(Purchase purchase) {
        InAppBilling.validateReceiptInBackground(purchase.getOriginalJson(), new BackendCallback<Boolean>() {
            @Override
            public void done(Boolean result, BackendError error) {
                new StringBuilder().append("validateReceiptInBackground done: result = ").append(result);
                if(!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
                    return;

                if (result != null && result == true) {
                    mIsPremium = true;
                    mIsRestoreRequired = false;
                    UnlockCaregiverProduct.setPurchased(getApplicationContext(), true);
                    setWaitScreen(false);
                    updateUi();
                    alert(getString(R.string.thanks_for_purchase));
                }
                else {
                    setWaitScreen(false);
                    handleErrorOfReceiptValidation(error);
                }
                setWaitScreen(false);
            }
        });
    }

    /**
     * Clears premium and saves the purchased flag as false. mIsRestoreRequired is left as it was,
     * so a restore button already shown stays visible. Only the ALREADY_REGISTERED_RECEIPT and
     * CANCELED_RECEIPT codes get a help message; a null error or any other code shows nothing
     * more.
     */
    private void handleErrorOfReceiptValidation(BackendError backendError) {
        Log.e(TAG, "handleErrorOfReceiptValidation()");
        mIsPremium = false;
        UnlockCaregiverProduct.setPurchased(getApplicationContext(), false);
        updateUi();
        if (backendError == null)
            return;
        if ("ALREADY_REGISTERED_RECEIPT".equals(backendError.getCode()))
            alert(getString(R.string.help_for_already_registered_receipt));
        else if ("CANCELED_RECEIPT".equals(backendError.getCode()))
            alert(getString(R.string.help_for_canceled_receipt));
    }

    /**
     * Safe to call from any thread because the visibility change is posted to the main thread.
     * Nothing happens once the activity is no longer alive.
     */
    private void setWaitScreen(final boolean set) {
        new StringBuilder().append("setWaitScreen(set=").append(set).append(")");
        if (!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBarLayout).setVisibility(set ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Purchasing is allowed only when a current baby exists and that baby has more than one
     * caregiver linked. With no current baby the result is false.
     */
    private boolean hasMultipleCaregivers() {
        BabyListItem baby = BabyListManager.getInstance().getCurrentBabyListItem();
        if(baby == null)
            return false;

        // 첫번째 조건: baby 정보가 있고, 두번째 조건: 해당 Baby에 2명 이상 Caregivers가 설정이 되어 있다면 TRUE
        return baby.isMultiRelation(true);
    }

    /**
     * Adds an "Error: " prefix and logs the message before showing it through alert.
     */
    private void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    /**
     * The builder is prepared on the calling thread, and only create and show are posted to the
     * main thread. Calls made after the activity ends are dropped.
     */
    private void alert(String message) {
        if (!Util.isActivityAlive(BillingUnlockCaregiverActivity.this))
            return;

        final AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.ok, null);
        new StringBuilder().append("Showing alert dialog: ").append(message);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bld.create().show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The connection is ended only when the client reports it is ready; a client that never
        // connected is left alone.
        if(billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    // ----------------------------------------------------------------------------------------
    // UI 클릭 이벤트 메소드
    // ----------------------------------------------------------------------------------------
    public void onFaqButtonClicked(View anchor) {
        // The OK button just dismisses the dialog, while the neutral "ask" button opens an email
        // intent through Util.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.iab_faq_n_ask);
        builder.setMessage(R.string.faq_n_ask_description);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.ask, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Util.sendEmailIntent(BillingUnlockCaregiverActivity.this);
            }
        });
        builder.show();
    }

    /**
     * Restoring re-sends the purchase stored by the last purchase query through the same
     * acknowledge-and-validate chain. With no stored purchase it logs the problem and does
     * nothing.
     */
    public void onRestoreButtonClicked(View anchor) {
        // Restore Request Button Processing
        if(mPurchaseOfAccount == null) {
            Log.e(TAG, "mPurchaseOfAccount is null");
            return;
        }

        setWaitScreen(true);

        Util.sendGAEvent(TAG, "Click Button", "Restore Item");
        ackPurchaseAndValidateReceipt(mPurchaseOfAccount);
    }

    /**
     * The billing flow starts only for a baby shared by two or more caregivers; a single caregiver
     * gets an explanatory alert instead. The overlay stays up until purchasesUpdatedListener
     * reports the result. A launch that is refused right away is reported at once, with its code
     * appended.
     */
    public void onUpgradeAppButtonClicked(View anchor) {
        //Purchase Button Processing
        Util.sendGAEvent(TAG, "Click Button", "Purchase Item");

        // 조건: 아기 정보가 있고, 보호자가 2명 이상 등록되어 있다면
        if(hasMultipleCaregivers()) {
            setWaitScreen(true);

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mSkuDetails)
                    .build();
            BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);
            new StringBuilder().append("launchBillingFlow() => responseCode: ").append(responseCode.getResponseCode());
            if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                complain(getString(R.string.iab_error_failed_to_purchase) +
                        "\n *Code: launchBillingFlow_" + responseCode.getResponseCode());
                setWaitScreen(false);
            }
        }
        else {
            // 보호자가 1인 이면 새가족 입력 불가하다는 alert 창을 띄운다.
            alert(getString(R.string.iab_caregivers_error_by_single_user));
        }
    }
}
