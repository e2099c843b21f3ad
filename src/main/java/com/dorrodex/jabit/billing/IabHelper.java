package com.dorrodex.jabit.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play billing service (API version 3): setup, inventory query and subscription
 * purchase. A purchase counts only when its signature verifies against the app's public key.
 * Every listener is called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // The helper's own response codes; the service's codes are 0 and up.
    private static final int ERROR_REMOTE = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_PURCHASE_FAILED = -1003;

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ServiceConnection connection;
    /**
     * Set only once setup has succeeded.
     */
    private IInAppBillingService service;
    private boolean disposed;

    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        this.context = ctx.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and asks whether it sells subscriptions. The listener hears the
     * answer once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            private boolean answered;

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (disposed || answered) {
                    return;
                }
                answered = true;

                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
                int response = ERROR_REMOTE;
                try {
                    response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
                } catch (RemoteException e) {
                    Log.d(TAG, "isBillingSupported failed: " + e);
                }
                if (response == 0) {
                    service = billing;
                }
                listener.onIabSetupFinished(new IabResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(ERROR_REMOTE));
        }
    }

    /**
     * Reads the owned products and, with querySkuDetails, the listings of the given SKUs on a worker
     * thread. Purchases whose signature does not verify are left out.
     *
     * @throws IllegalStateException if setup has not succeeded
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        final IInAppBillingService billing = checkSetupDone();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    response = queryPurchases(billing, inventory, ITEM_TYPE_INAPP);
                    if (response == 0) {
                        response = queryPurchases(billing, inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == 0 && querySkuDetails && moreItemSkus != null) {
                        response = querySkuDetails(billing, inventory, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (response == 0 && querySkuDetails && moreSubsSkus != null) {
                        response = querySkuDetails(billing, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                    }
                } catch (RemoteException e) {
                    response = ERROR_REMOTE;
                } catch (JSONException e) {
                    response = ERROR_BAD_RESPONSE;
                }

                final IabResult result = new IabResult(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    /**
     * Starts the store's purchase screen for a subscription. Its answer arrives through
     * handleActivityResult with the given request code.
     *
     * @throws IllegalStateException if setup has not succeeded
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IInAppBillingService billing = checkSetupDone();
        try {
            Bundle buyIntent = billing.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, "");
            int response = getResponseCode(buyIntent);
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response), null);
                return;
            }

            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE), null);
        }
    }

    /**
     * Hands the purchase screen's answer to the waiting listener.
     *
     * @return false if the result is not the pending purchase's
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        Purchase purchase = null;
        if (data != null) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == 0 && purchaseData != null
                    && verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                try {
                    purchase = new Purchase(purchaseData);
                } catch (JSONException e) {
                    Log.d(TAG, "Bad purchase data: " + e);
                }
            }
        }

        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(0), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(ERROR_PURCHASE_FAILED), null);
        }
        return true;
    }

    /**
     * Unbinds the billing service; no listener is called afterwards.
     */
    public void dispose() {
        disposed = true;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }

    private IInAppBillingService checkSetupDone() {
        IInAppBillingService billing = service;
        if (billing == null) {
            throw new IllegalStateException("IabHelper: billing is not set up");
        }
        return billing;
    }

    private int queryPurchases(IInAppBillingService billing, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != 0) {
                return response;
            }

            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; purchases != null && i < purchases.size(); i++) {
                String signature = (signatures != null && i < signatures.size()) ? signatures.get(i) : null;
                if (verifyPurchase(purchases.get(i), signature)) {
                    inventory.addPurchase(new Purchase(purchases.get(i)));
                } else {
                    Log.d(TAG, "Purchase signature does not verify, skipped");
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return 0;
    }

    private int querySkuDetails(IInAppBillingService billing, Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle skuDetails = billing.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = getResponseCode(skuDetails);
        if (response != 0) {
            return response;
        }

        ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
        if (details != null) {
            for (String json : details) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return 0;
    }

    /**
     * The service leaves RESPONSE_CODE out on success and sends it as an int or a long.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            return ((Long) code).intValue();
        }
        return ERROR_BAD_RESPONSE;
    }

    /**
     * Checks the service's SHA1withRSA signature of the purchase JSON with the app's X.509 public
     * key. A key or signature that does not decode means "not verified".
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}
