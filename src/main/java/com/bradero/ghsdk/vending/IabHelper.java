/*
 * Setup binds the billing service once, and when it connects, checks that in-app billing is
 * supported and reports the result. All other operations need the connected service and throw
 * IllegalStateException without it. The async variants run on a new thread and post their results
 * through a main-thread Handler, and only one can run at a time. A purchase starts an activity
 * with the buy intent, and handleActivityResult delivers the outcome to the stored listener once.
 * disposeWhenFinished unbinds at once, or waits until the running async operation ends.
 */
package com.bradero.ghsdk.vending;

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

import com.android.vending.billing.IInAppBillingService;
import com.bradero.ghsdk.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// Talks to Google Play's in-app billing service, version 3. Results and listeners come back on the main thread.
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String _tag = "iab";

    private final Context _context;
    private final String _publicKey;
    /**
     * Async results and purchase-launch failures are posted through this Handler, so their
     * listeners run on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _debugLog = true;
    /**
     * Set before binding and never reset, so setup can be started only once, even after a failed
     * setup or a dispose.
     */
    private boolean _setupStarted = false;
    /**
     * The three async fields are read and written only in synchronized methods, because worker
     * threads and the main thread both reach them.
     */
    private boolean _asyncInProgress = false;
    private String _asyncOperation = "";
    private boolean _disposeAfterAsync = false;
    /**
     * Set on connect and cleared on disconnect or dispose. _checkSetup treats non-null as set up,
     * even when the support check failed.
     */
    private IInAppBillingService _service = null;
    private ServiceConnection _serviceConn = null;
    /**
     * The request code and listener of the one purchase awaiting its result. A new launch
     * overwrites both.
     */
    private int _requestCode;
    private OnIabPurchaseFinishedListener _purchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        _context = context.getApplicationContext();
        _publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        _debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Throws on a second call, even if the first one failed.
        if (_setupStarted)
            throw new IllegalStateException("IAB helper is already set up.");
        _setupStarted = true;
        _debug("Starting in-app billing setup.");

        _serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                _service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Only in-app support is checked; subscriptions are not.
                    int response = _service.isBillingSupported(API_VERSION, _context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (Exception e) {
                    // Any exception becomes BILLING_UNAVAILABLE. This includes a null service,
                    // because calling it throws NullPointerException.
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable: " + e);
                }
                // ServiceConnection callbacks run on the main thread, so the listener does too.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The binding stays, so the platform may connect again. That reruns the support
                // check and calls the listener again.
                _service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Since Android 5.0, binding to a service needs an explicit intent, so the package is set.
        intent.setPackage("com.android.vending");
        // When binding fails, the listener is called at once, on the caller's thread, before
        // startSetup returns.
        if (!_context.bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE)) {
            _serviceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Blocks the calling thread while it makes the service calls. queryInventoryAsync runs it on a
     * worker thread instead.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        _checkSetup("queryInventory");
        try {
            Inventory inventory = new Inventory();
            // The owned skus are returned so that their details are always queried along with the
            // extra skus.
            List<String> itemSkus = _queryPurchases(inventory, ITEM_TYPE_INAPP);
            List<String> subsSkus = _queryPurchases(inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                _querySkuDetails(inventory, ITEM_TYPE_INAPP, itemSkus, moreItemSkus);
                _querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus, moreSubsSkus);
            }
            return inventory;
        } catch (RemoteException | JSONException e) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e));
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Flagged on the caller's thread, before the worker starts. A second call made meanwhile
        // throws IabAsyncInProgressException at once, and a call before setup throws
        // IllegalStateException.
        _flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the exception's result. On failure the
                // listener gets a null inventory.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared just before the listener runs, so the listener may
                        // start another async operation. A deferred dispose also happens here,
                        // before the listener is called.
                        _flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        _flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one by one, in list order, so results[i] belongs to
                // purchases[i]. A failure is recorded rather than thrown, so every purchase is
                // tried.
                for (Purchase purchase : purchases)
                    results.add(_consume(purchase));
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _flagEndAsync();
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        _launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        _launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for another request code, or when no purchase is pending, so the caller
        // can pass the result on.
        if (requestCode != _requestCode || _purchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = _purchaseListener;
        // The listener is cleared before the callback, so a result is delivered once and the
        // listener may start a new purchase.
        _purchaseListener = null;

        // With no data the response is ERROR. With data but no RESPONSE_CODE extra, it is read as
        // OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Success needs both RESULT_OK and a response of OK. These listeners are called directly
        // on the caller's thread, not posted.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled activity result counts as a user cancel, whatever the response code.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else {
            // Any other case keeps the service's code. For example, RESULT_OK with response 7
            // gives a result with response 7.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        }
        return true;
    }

    public synchronized void disposeWhenFinished() {
        // While an async operation runs, disposal waits for _flagEndAsync on the main thread.
        if (_asyncInProgress)
            _disposeAfterAsync = true;
        else
            _dispose();
    }

    private void _dispose() {
        _debug("Disposing.");
        if (_serviceConn != null)
            _context.unbindService(_serviceConn);
        _serviceConn = null;
        _service = null;
        _purchaseListener = null;
    }

    private void _launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        // When setup is missing, this throws IllegalStateException to the caller instead of
        // telling the listener.
        _checkSetup("launchPurchaseFlow");
        _debug("Constructing buy intent for " + sku + ", item type: " + itemType);
        IabResult failure;
        try {
            Bundle buyIntent = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType, extraData);
            int response = buyIntent.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                // The request code and listener are stored only once a buy intent is received, and
                // before the activity starts, so handleActivityResult can match its result.
                _requestCode = requestCode;
                _purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (RemoteException | IntentSender.SendIntentException e) {
            failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent: " + e);
        }
        // A failure is posted, so the listener runs on the main thread after the launch call has
        // returned.
        final IabResult result = failure;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    private List<String> _queryPurchases(Inventory inventory, String itemType)
            throws RemoteException, JSONException, IabException {
        _debug("Querying owned items, item type: " + itemType);
        // A response other than OK stops the whole inventory query with that response code.
        Bundle owned = _service.getPurchases(API_VERSION, _context.getPackageName(), itemType, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(new IabResult(response, "Error querying owned items."));

        List<String> skus = new ArrayList<String>();
        // Each purchase JSON is added to the inventory by sku, and its sku is kept for the details
        // query. If a sku appeared twice, the inventory would keep the later purchase and the list
        // would hold the sku twice.
        for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            Purchase purchase = new Purchase(json);
            inventory.addPurchase(purchase);
            skus.add(purchase.getSku());
        }
        return skus;
    }

    private void _querySkuDetails(Inventory inventory, String itemType, List<String> ownedSkus, List<String> moreSkus)
            throws RemoteException, JSONException, IabException {
        // A copy, so the caller's list is not changed. Extra skus are added to the end, and
        // duplicates are not removed.
        ArrayList<String> skus = new ArrayList<String>(ownedSkus);
        if (moreSkus != null)
            skus.addAll(moreSkus);
        // With no skus, the service is not called at all.
        if (skus.isEmpty())
            return;

        // The service answers at most 20 products a query
        for (int i = 0; i < skus.size(); i += 20) {
            Bundle query = new Bundle();
            // The sublist is copied into a new ArrayList for the Bundle. For 45 skus the batches
            // are 0–19, 20–39 and 40–44.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + 20, skus.size()))));
            Bundle details = _service.getSkuDetails(API_VERSION, _context.getPackageName(), itemType, query);
            int response = details.getInt(RESPONSE_CODE);
            // The first failing batch throws. Details from earlier batches are already in the
            // inventory, but queryInventory then returns no inventory.
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(new IabResult(response, "Error querying product details."));

            for (String json : details.getStringArrayList("DETAILS_LIST"))
                inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
    }

    private IabResult _consume(Purchase purchase) {
        _debug("Consuming sku: " + purchase.getSku());
        try {
            // Consumption uses the purchase token; the sku appears only in the messages.
            int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
        }
    }

    private void _checkSetup(String operation) {
        // The only test of setup is a connected service, so a helper that is disposed or
        // disconnected counts as not set up.
        if (_service == null)
            throw new IllegalStateException("IAB helper is not set up: can't " + operation);
    }

    private synchronized void _flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Checked inside the synchronized method, so the setup check and the flag change happen
        // together.
        _checkSetup(operation);
        if (_asyncInProgress)
            throw new IabAsyncInProgressException("Can't " + operation + " while " + _asyncOperation + " is in progress.");
        _asyncOperation = operation;
        _asyncInProgress = true;
    }

    private synchronized void _flagEndAsync() {
        _asyncInProgress = false;
        // Runs a dispose requested by disposeWhenFinished during the operation.
        if (_disposeAfterAsync)
            _dispose();
    }

    private void _debug(String message) {
        // On by default, and Logger's native level may filter the debug lines further.
        if (_debugLog)
            Logger.debug(_tag, message);
    }
}
