/*
 * Wraps an in-app billing helper for one activity: it runs billing setup, looks up product
 * details, launches purchase flows, consumes owned purchases and reloads owned items. Each outcome
 * goes to an event handler, which by default forwards to the native callback pair registered
 * through the static FromJNI entry points. Product and purchase data live in an InventoryCache.
 * _getInventory reads that cache before querying the store, and the purchase, refresh and reset
 * paths update it. _mutex guards the cache, the readiness flags and the callback pair, which setup
 * callbacks, runnables posted to the main looper and the static entry points all touch. An
 * inventory refresh starts once setup has succeeded and a native callback is set, whichever of the
 * two happens last.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bradero.ghsdk.vending.IabException;
import com.bradero.ghsdk.vending.IabHelper;
import com.bradero.ghsdk.vending.IabResult;
import com.bradero.ghsdk.vending.Inventory;
import com.bradero.ghsdk.vending.Purchase;
import com.bradero.ghsdk.vending.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class InAppPurchase {

    /**
     * Last constructed instance: both the constructor and instance() assign it, and every static
     * entry point acts only on it.
     */
    protected static InAppPurchase _instance = null;
    /**
     * Request code passed with every purchase flow launch, in-app or subscription.
     */
    static final int RC_REQUEST = 10001;
    private static final String _tag = "iap";
    /**
     * _inited is set as soon as initialize starts setup, even if setup later fails. _iabInited is
     * set only when the setup callback reports success, and it is what _isReady checks.
     */
    private boolean _inited = false;
    private boolean _iabInited = false;
    /**
     * Native callback pointer and its user data. Zero means no callback is registered, and the
     * default event handler then drops every event.
     */
    private long _callback = 0;
    private long _callbackParam = 0;
    /**
     * Set on each successful purchase and cleared only through _resetPurchasesChangedFromJNI.
     */
    private boolean _purchasesChanged = false;
    private boolean _anyPurchase = false;
    /**
     * Lock for the cache, both readiness flags and the callback pair; event handlers are always
     * invoked outside it.
     */
    private final Object _mutex = new Object();

    /**
     * Created by initialize; onActivityDestroy disposes it and sets it to null.
     */
    protected IabHelper _iabHelper = null;

    /**
     * Holds known purchases and details in one Inventory, plus two key sets recording which skus
     * have a purchase and which have details. The key sets, not the Inventory, decide what
     * hasPurchase, hasDetails, getAllSkus and getInventory(null) report.
     */
    public static class InventoryCache {
        Set<String> _purchases = new HashSet<String>();
        Set<String> _details = new HashSet<String>();
        Inventory _inventory = new Inventory();

        boolean hasPurchase(String sku)
        {
            return _purchases.contains(sku);
        }

        boolean hasDetails(String sku)
        {
            return _details.contains(sku);
        }

        Purchase getPurchase(String sku)
        {
            return _inventory.getPurchase(sku);
        }

        SkuDetails getSkuDetails(String sku)
        {
            return _inventory.getSkuDetails(sku);
        }

        /**
         * Union of both key sets, so a sku with both a purchase and details appears once; the
         * order is unspecified.
         */
        List<String> getAllSkus()
        {
            Set<String> all = new HashSet<String>();
            all.addAll(_purchases);
            all.addAll(_details);
            return new ArrayList<>(all);
        }

        boolean isEmpty()
        {
            return _purchases.isEmpty() && _details.isEmpty();
        }

        /**
         * Empties only the key sets. Entries stay in _inventory until later merges overwrite them,
         * and getInventory with an explicit list reads _inventory directly, so it can still return
         * them.
         */
        void clear()
        {
            _purchases.clear();
            _details.clear();
        }

        /**
         * Removes the sku from both key sets and drops its purchase; its details object stays in
         * _inventory.
         */
        void erasePurchase(String sku)
        {
            _purchases.remove(sku);
            _details.remove(sku);
            _inventory.erasePurchase(sku);
        }

        /**
         * Copies purchases and details for the chosen keys from the given inventory and records
         * those keys; it only adds or replaces, never removes. With a null list the keys are every
         * sku already known plus every sku owned in the given inventory, so details for a new,
         * unowned sku are not taken.
         */
        void merge(Inventory inventory, Collection<String> skus)
        {
            Set<String> productKeys = new HashSet<String>();
            if (skus == null)
            {
                productKeys.addAll(_purchases);
                productKeys.addAll(_details);

                // Add all the owned skus JUST in case this include products that are in neither of the two dictionaries, for some unexpected reason.
                productKeys.addAll(inventory.getAllOwnedSkus());
            }
            else
                productKeys.addAll(skus);

            // Example: details for a are cached, and the inventory owns b and has details for a
            // and b. A null list gives keys {a, b}: a's details are replaced, and b gets both its
            // purchase and its details.
            for (String productKey : productKeys)
            {
                if (inventory.hasPurchase(productKey))
                {
                    _inventory.addPurchase(inventory.getPurchase(productKey));
                    _purchases.add(productKey);
                }
                if (inventory.hasDetails(productKey))
                {
                    _inventory.addSkuDetails(inventory.getSkuDetails(productKey));
                    _details.add(productKey);
                }
            }
        }

        /**
         * Builds a fresh Inventory holding the cached purchase and details for each key; a null
         * list means every recorded key. Unknown skus contribute nothing, and an empty list yields
         * an empty inventory.
         */
        Inventory getInventory(Collection<String> skus)
        {
            Inventory inventory = new Inventory();

            Set<String> productKeys = new HashSet<String>();
            if (skus == null)
            {
                productKeys.addAll(_purchases);
                productKeys.addAll(_details);
            }
            else
                productKeys.addAll(skus);

            for (String productKey : productKeys)
            {
                if (_inventory.hasPurchase(productKey))
                    inventory.addPurchase(_inventory.getPurchase(productKey));
                if (_inventory.hasDetails(productKey))
                    inventory.addSkuDetails(_inventory.getSkuDetails(productKey));
            }
            return inventory;
        }
    }

    private InventoryCache _inventoryCache = new InventoryCache();

    /**
     * Forwards each event to the native library with the registered callback pair, returning early
     * while no callback is set. The zero check runs under _mutex, but the native call is made
     * after leaving it.
     */
    private Types.InAppPurchaseEventCallback _eventHandlerDefault =
            new Types.InAppPurchaseEventCallback() {
                @Override
                public void onPurchaseStarted(String productId, double priceAmount, String priceCurrency) {
                    synchronized (_mutex)
                    {
                        if (_callback == 0)
                            return;
                    }
                    BradeRoSdkLib.InAppPurchaseOnPurchaseStarted(_callback, _callbackParam,
                            productId, priceAmount, priceCurrency);
                }

                @Override
                public void onPurchaseSucceeded(String productId, double priceAmount, String priceCurrency) {
                    synchronized (_mutex)
                    {
                        if (_callback == 0)
                            return;
                    }
                    BradeRoSdkLib.InAppPurchaseOnPurchaseSucceeded(_callback, _callbackParam,
                            productId, priceAmount, priceCurrency);
                }

                @Override
                public void onPurchaseFailed(String productId, double priceAmount, String priceCurrency, int response) {
                    synchronized (_mutex)
                    {
                        if (_callback == 0)
                            return;
                    }
                    BradeRoSdkLib.InAppPurchaseOnPurchaseFailed(_callback, _callbackParam,
                            productId, priceAmount, priceCurrency, response);
                }

                @Override
                public void onPurchaseProductRestored(String productId, double priceAmount,
                        String priceCurrency, String token)
                {
                    synchronized (_mutex)
                    {
                        if (_callback == 0)
                            return;
                    }
                    BradeRoSdkLib.InAppPurchaseOnProductRestored(_callback, _callbackParam,
                            productId, priceAmount, priceCurrency, token);
                }

                @Override
                public void onPurchaseRestoreCompleted() {
                    synchronized (_mutex)
                    {
                        if (_callback == 0)
                            return;
                    }
                    BradeRoSdkLib.InAppPurchaseOnRestoreCompleted(_callback, _callbackParam);
                }

                @Override
                public void onPurchaseRestoreFailed(int response) {
                    synchronized (_mutex)
                    {
                        if (_callback == 0)
                            return;
                    }
                    BradeRoSdkLib.InAppPurchaseOnRestoreFailed(_callback, _callbackParam, response);
                }
            };

    /**
     * Handler called by the purchase and refresh code; the two protected methods below swap it.
     */
    private Types.InAppPurchaseEventCallback _eventHandler = _eventHandlerDefault;

    /**
     * Any construction replaces _instance, so the newest object is the one the static entry points
     * use.
     */
    public InAppPurchase() {
        _instance = this;
    }

    /**
     * Creates an instance lazily on first use; later calls return the same object unless the
     * constructor runs again.
     */
    public static InAppPurchase instance() {
        if (_instance == null)
            _instance = new InAppPurchase();
        return _instance;
    }

    /**
     * Does work only on the first call, or the first call after onActivityDestroy. It always
     * returns true, because _inited is set before setup starts, even when startSetup throws
     * IllegalStateException, which is only logged.
     */
    public boolean initialize(Activity activity, String skey) {
        if (!_inited) {
            _inited = true;
            // An existing helper is kept, and activity and key are used only when none exists.
            if (_iabHelper == null)
                _iabHelper = new IabHelper(activity, skey);

            // Debug logging is switched off only when the log level is none; otherwise the
            // helper's own default is left in place.
            if (Logger.getLogLevel() == Types.LogLevel.kLogLevelNone)
                _iabHelper.enableDebugLogging(false);

            try {
                _iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    // The setup result decides readiness. A refresh runs here only if a native
                    // callback is already registered; otherwise
                    // _setInAppPurchaseEventHandlerFromJNI starts it when the callback arrives.
                    // The refresh is called after the lock is released.
                    public void onIabSetupFinished(IabResult result) {
                        Logger.info(_tag, "startSetup result: " + result.getMessage());
                        boolean refresh = false;

                        synchronized (_mutex) {
                            _iabInited = result.isSuccess();
                            if (_callback != 0 && _iabInited)
                                refresh = true;
                        }
                        if (refresh)
                            _refreshInventory();
                    }
                });
            } catch (IllegalStateException ex) {
                Logger.error(_tag, ex);
            }
        }
        return _inited;
    }

    /**
     * Returns null on any exception, including when billing is not ready.
     */
    public JSONArray getProductInformation(List<String> productIds) {
        try {
            return _getProductInformation(productIds);
        } catch (Exception ex) {
            Logger.error(_tag, ex);
            return null;
        }
    }

    /**
     * True means the purchase flow was launched, not that the purchase succeeded; the outcome
     * arrives later through the listener.
     */
    public boolean purchaseProduct(String productId, OnPurchaseFinishedListener listener) {
        try {
            _purchaseProduct(productId, listener);
            return true;
        } catch (Exception ex) {
            Logger.error(_tag, ex);
            return false;
        }
    }

    /**
     * Posts work to the main looper that consumes every purchase the store reports as owned, then
     * drops those skus from the cache and reloads their state. It does nothing before initialize,
     * and errors at each stage are only logged.
     */
    public void resetPurchases() {
        if (!_inited)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The owned skus are read once, so the consume list, the cache erasure and the
                    // later requery all use the same set.
                    Inventory inventory = _iabHelper.queryInventory(true, null, null);
                    final List<String> productIds = inventory.getAllOwnedSkus();

                    List<Purchase> purchases = new ArrayList<>();
                    for (int i = 0; i < productIds.size(); ++i)
                        purchases.add(inventory.getPurchase(productIds.get(i)));

                    try {
                    _iabHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener() {
                        @Override
                        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                            // Runs after all consumes finish. Every sku from the original list is
                            // erased from the cache whatever the per-item results, then a fresh
                            // query for those skus is merged back, so any that are still owned
                            // reappear.
                            Logger.debug(_tag, "Consume finished");

                            synchronized (_mutex)
                            {
                                for (String sku : productIds)
                                    _inventoryCache.erasePurchase(sku);
                            }

                            try {
                                Inventory inventory = _iabHelper.queryInventory(true, productIds, null);
                                synchronized (_mutex)
                                {
                                    _inventoryCache.merge(inventory, productIds);
                                }
                            }
                            catch (IabException ex)
                            {
                                Logger.error(_tag, ex);
                            }
                        }});
                    } catch (Exception ex) {
                        Logger.error(_tag, ex);
                    }
                } catch (Exception ex) {
                    Logger.error(_tag, ex);
                }
            }
        });
    }

    /**
     * Returns the currency code of the first cached sku that has details and a non-empty code, or
     * "" when there is none. Set order is unspecified, so with mixed currencies any one of them
     * may come back.
     */
    public String getStoreCurrency() {
        synchronized (_mutex)
        {
            String currency = "";
            List<String> skus = _inventoryCache.getAllSkus();
            for (String sku : skus)
            {
                if (!_inventoryCache.hasDetails(sku))
                    continue;
                currency = _inventoryCache.getSkuDetails(sku).getPriceCurrencyCode();
                if (!"".equals(currency))
                    break;
            }
            return currency;
        }
    }

    /**
     * False when there is no helper; otherwise the helper's result is returned.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_iabHelper == null)
            return false;
        return _iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Disposes the helper and clears both flags, so a later initialize builds a new helper. The
     * cache, the callback pair and the current event handler are kept.
     */
    public void onActivityDestroy() {
        if (_iabHelper != null) {
            _iabHelper.disposeWhenFinished();
            _iabHelper = null;
            synchronized (_mutex) {
                _inited = false;
                _iabInited = false;
            }
        }
    }

    /**
     * While a replacement is installed, events no longer reach the native callbacks, because only
     * the default handler forwards them.
     */
    protected void setInternalInAppPurchaseEventHandler(Types.InAppPurchaseEventCallback handler) {
        _eventHandler = handler;
    }

    protected void restoreInternalInAppPurchaseEventHandler() {
        _eventHandler = _eventHandlerDefault;
    }

    /**
     * True only between a successful setup and onActivityDestroy.
     */
    private boolean _isReady() {
        synchronized (_mutex)
        {
            return _iabInited;
        }
    }

    /**
     * Builds one JSON object per requested id, in request order with duplicates kept; ids without
     * details get only "id". price is micros divided by 1e6, so 1990000 becomes 1.99, while
     * localizedPrice keeps getPrice's string.
     */
    private JSONArray _getProductInformation(List<String> productIds) throws Exception {
        Logger.info(_tag, "getting product info for: " + Arrays.toString(productIds.toArray()));
        Inventory inventory = _getInventory(productIds);
        if (inventory != null) {
            JSONArray productsInformation = new JSONArray();

            for (int i = 0; i < productIds.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                SkuDetails skuDetail = inventory.getSkuDetails(productIds.get(i));

                jsonObject.put("id", productIds.get(i));
                if (skuDetail != null) {
                    jsonObject.put("title", skuDetail.getTitle());
                    jsonObject.put("description", skuDetail.getDescription());
                    jsonObject.put("localizedPrice", skuDetail.getPrice());
                    jsonObject.put("price", skuDetail.getPriceAmountMicros() / 1e6);
                    jsonObject.put("currencyCode", skuDetail.getPriceCurrencyCode());
                }

                productsInformation.put(jsonObject);
            }

            Logger.info(_tag, "received product info: " + productsInformation.toString());

            return productsInformation;
        } else {
            Logger.error(_tag, "received product info: error - inventory is null");
            return null;
        }
    }

    /**
     * Checks readiness and that details exist, then fires onPurchaseStarted and the checkout
     * tracking before it launches the flow. The outcome comes back later in
     * purchaseFinishedListener.
     */
    private void _purchaseProduct(final String productId, final OnPurchaseFinishedListener listener) throws Exception {
        Logger.info(_tag, "starting to purchase product: " + productId);

        if (!_isReady())
            throw new Exception("In App Billing not initialized");

        // May query the store synchronously when the id is not cached. A missing product throws
        // before any event is sent.
        final SkuDetails productInfo = _getProductDetails(productId);
        if (productInfo == null)
            throw new Exception("The product " + productId + " does not exist");

        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        // Counts as success only when the result succeeds and a purchase object is
                        // returned; otherwise onPurchaseFailed fires with the result's response
                        // code.
                        if (result.isSuccess() && purchase != null) {
                            Logger.info(_tag, "purchase status: succeeded");
                            _purchasesChanged = true;
                            if (_eventHandler != null)
                                _eventHandler.onPurchaseSucceeded(purchase.getSku(),
                                        productInfo != null ? (productInfo.getPriceAmountMicros() / 1e6) : 0,
                                        productInfo != null ? productInfo.getPriceCurrencyCode() : "");

                            // Clearing the key sets and refreshing reloads owned items. This also
                            // fires onPurchaseProductRestored for each owned purchase and then
                            // onPurchaseRestoreCompleted.
                            synchronized (_mutex)
                            {
                                _inventoryCache.clear();
                            }
                            _refreshInventory();
                        } else {
                            Logger.info(_tag, "purchase status: failed (" +
                                    "code=" + result.getResponse() +
                                    ", description=" + result.getMessage() +
                                    (purchase == null ? ", info=null" : "") +
                                    ")");

                            if (_eventHandler != null)
                                _eventHandler.onPurchaseFailed(productId,
                                        productInfo != null ? (productInfo.getPriceAmountMicros() / 1e6) : 0,
                                        productInfo != null ? productInfo.getPriceCurrencyCode() : "",
                                        result.getResponse());
                        }
                        // The listener always runs after the events, in both branches; the token
                        // is "" when no purchase object came back.
                        if (listener != null) {
                            IapResult iapResult = new IapResult();
                            iapResult.success = result.isSuccess();
                            iapResult.token = purchase != null ? purchase.getToken() : "";
                            iapResult.errorCode = result.getResponse();
                            iapResult.message = result.getMessage();

                            listener.onPurchaseFinished(iapResult);
                        }
                    }
                };

        if (_eventHandler != null)
            _eventHandler.onPurchaseStarted(productId,
                    productInfo != null ? (productInfo.getPriceAmountMicros() / 1e6) : 0,
                    productInfo != null ? productInfo.getPriceCurrencyCode() : "");

        AppsFlyer.trackInitiatedCheckout(productId,
                productInfo != null ? (productInfo.getPriceAmountMicros() / 1e6) : 0,
                productInfo != null ? productInfo.getPriceCurrencyCode() : "");

        Activity activity = Util.getMainActivity();

        // The detail's type picks the flow: the in-app item type uses launchPurchaseFlow, and any
        // other type uses the subscription flow.
        if (productInfo.getType().equals(IabHelper.ITEM_TYPE_INAPP))
            _iabHelper.launchPurchaseFlow(activity, productId, RC_REQUEST, purchaseFinishedListener, "");
        else
            _iabHelper.launchSubscriptionPurchaseFlow(activity, productId, RC_REQUEST, purchaseFinishedListener, "");
    }

    /**
     * Reloads owned items asynchronously and reports each owned purchase, then completion, through
     * the event handler. When billing is not ready, or a query is already running, it reports
     * onPurchaseRestoreFailed with a fixed code of its own rather than a store response.
     */
    private void _refreshInventory() {
        Logger.info(_tag, "start to refresh inventory");

        if (!_isReady()) {
            Logger.error(_tag, "inventory refresh aborted because IAP has not been initialized yet");
            if (_eventHandler != null)
                _eventHandler.onPurchaseRestoreFailed(0x10000000);
            return;
        }
        IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // Merging with a null list refreshes the existing keys plus every owned
                        // sku.
                        if (result.isSuccess()) {
                            synchronized (_mutex)
                            {
                                _inventoryCache.merge(inventory, null);
                            }
                            List<Purchase> productsList = inventory.getAllPurchases();

                            for (int i = 0; i < productsList.size(); i++) {
                                String productId = productsList.get(i).getSku();
                                // The merge has just recorded this sku as a purchase, so the cache
                                // answers this lookup without a query. If no details are cached,
                                // the event gets price 0 and an empty currency.
                                SkuDetails skuDetails = _getProductDetails(productId);
                                double price = skuDetails != null ? (skuDetails.getPriceAmountMicros() / 1e6) : 0;
                                String currencyCode = skuDetails != null ? skuDetails.getPriceCurrencyCode() : "";

                                if (_eventHandler != null) {
                                    _eventHandler.onPurchaseProductRestored(productId, price,
                                            currencyCode, productsList.get(i).getToken());
                                }

                                Logger.debug(_tag, "refreshing inventory: [" + productId + ", " + price + ", " + currencyCode + "]");
                            }

                            Logger.info(_tag, "refresh inventory finished correctly");

                            if (_eventHandler != null)
                                _eventHandler.onPurchaseRestoreCompleted();
                        } else {
                            Logger.error(_tag, "error while refreshing the inventory (" +
                                    "code=" + result.getResponse() +
                                    ", description=" + result.getMessage() +
                                    ")");
                            if (_eventHandler != null)
                                _eventHandler.onPurchaseRestoreFailed(result.getResponse());
                        }
                    }
                };
        try {
            _iabHelper.queryInventoryAsync(true, null, null, queryInventoryFinishedListener);
        }
        catch (IabHelper.IabAsyncInProgressException ex) {
            Logger.error(_tag, ex);
            if (_eventHandler != null)
                _eventHandler.onPurchaseRestoreFailed(0x10000001);
        }
    }

    /**
     * Serves cached data when every requested sku is already known. Otherwise it queries the store
     * synchronously, merges the result, fetches still-missing details with a second query and
     * returns the cache's view of the requested skus.
     */
    private Inventory _getInventory(List<String> skus) throws Exception {
        if (!_isReady()) {
            Logger.error(_tag, "_getInventory error: In App Billing not initialized");
            throw new Exception("In App billing not initialized");
        }

        synchronized (_mutex) {
            // Counting stops at the first unknown sku, so the cache is used only if all are known.
            // For [a, b, c] with b unknown, numSkus is 1 and the store is queried. An empty list
            // counts 0 of 0 and returns an empty inventory without a query.
            int numSkus = 0;
            for (int i = 0; i < skus.size(); ++i) {
                String sku = skus.get(i);
                if (_inventoryCache.hasPurchase(sku) || _inventoryCache.hasDetails(sku))
                    numSkus++;
                else
                    break;
            }

            if (numSkus == skus.size())
            {
                return _inventoryCache.getInventory(skus);
            }
        }

        // The lock is not held during the store query; the merge takes it afterwards.
        Inventory inventory = _iabHelper.queryInventory(true, skus, null);
        synchronized (_mutex)
        {
            _inventoryCache.merge(inventory, skus);
        }

        // Ids the first query returned no details for are queried again, passed as the third
        // argument. Ids still without details afterwards simply lack them in the result.
        List<String> missingDetails = new ArrayList<String>();
        for (String productId : skus)
        {
            if (inventory.getSkuDetails(productId) == null)
                missingDetails.add(productId);
        }

        if (missingDetails.size() > 0)
        {
            Inventory details = _iabHelper.queryInventory(true, null, missingDetails);
            synchronized (_mutex)
            {
                _inventoryCache.merge(details, missingDetails);
            }
        }

        // Read from the cache, so the result combines both queries with earlier merges.
        synchronized (_mutex)
        {
            return _inventoryCache.getInventory(skus);
        }
    }


    /**
     * Returns null when billing is not ready, the query fails or the product has no details;
     * errors are logged, not thrown.
     */
    private SkuDetails _getProductDetails(String productID) {
        List<String> productIdSingleContainer = new ArrayList<>();
        productIdSingleContainer.add(productID);
        try {
            Inventory productDetails = _getInventory(productIdSingleContainer);
            if (productDetails != null)
                return productDetails.getSkuDetails(productID);
        } catch (Exception ex) {
            Logger.error(_tag, ex);
        }
        return null;
    }

    /**
     * The only entry point that goes through instance(), so it creates an instance when none
     * exists.
     */
    private static String _getStoreCurrencyFromJNI() {
    	return InAppPurchase.instance().getStoreCurrency();
    }

    /**
     * Returns false without creating an instance; initialize runs with the main activity from
     * Util.
     */
    private static boolean _initializeFromJNI(String skey) {
        if (InAppPurchase._instance != null)
            return InAppPurchase._instance.initialize(Util.getMainActivity(), skey);
        return false;
    }

    /**
     * Stores the native callback pair and starts a refresh if setup has already succeeded;
     * otherwise the setup callback starts it. With no instance the pair is dropped.
     */
    private static void _setInAppPurchaseEventHandlerFromJNI(long callback, long callbackParam) {
        if (InAppPurchase._instance != null) {
            synchronized (InAppPurchase._instance._mutex)
            {
                InAppPurchase._instance._callback = callback;
                InAppPurchase._instance._callbackParam = callbackParam;
            }
            if (InAppPurchase._instance._isReady())
                _refreshInventoryFromJNI();
        }
    }

    private static boolean _isReadyFromJNI() {
        if (InAppPurchase._instance != null)
            return InAppPurchase._instance._isReady();
        return false;
    }

    /**
     * Returns kUninitialized when there is no instance or initialize has not run. Otherwise it
     * posts the refresh to the main looper and returns kNoError at once, and the outcome,
     * including a restore failure when setup has not succeeded, arrives later through the event
     * handler.
     */
    private static int _refreshInventoryFromJNI() {
        if (InAppPurchase._instance == null)
            return Types.ErrorCode.kUninitialized.toInt();
        if (!InAppPurchase._instance._inited)
            return Types.ErrorCode.kUninitialized.toInt();

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
            	InAppPurchase._instance._refreshInventory();
            }
            });

        return Types.ErrorCode.kNoError.toInt();
    }

    /**
     * Takes the ids as JSON array text, e.g. ["a","b"], and returns {"products":[...],"error":""}.
     * Any exception, such as malformed text, no instance or billing not ready, yields the fixed
     * error object instead.
     */
    private static String _getProductInformationFromJNI(String productIds) {
        try {
            JSONObject response = new JSONObject();
            JSONArray array = new JSONArray(productIds);

            List<String> productIdList = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                productIdList.add(array.getString(i));
            }

            JSONArray productsArray = InAppPurchase._instance._getProductInformation(productIdList);
            response.put("products", productsArray);
            response.put("error", "");

            return response.toString();
        } catch (Exception ex) {
            Logger.error(_tag, ex);
            return "{\"error\":\"IAP error\"}";
        }
    }

    /**
     * Returns true once the purchase flow is launched, and false when there is no instance, no
     * details or an exception. The purchase result goes later to the callback pair given here, not
     * to the instance's stored pair.
     */
    private static boolean _purchaseProductFromJNI(String productId, final long fCallback, final long fCallbackData) {
        if (InAppPurchase._instance == null)
            return false;

        try {
        	// Looking up details first lets a missing product return false; _purchaseProduct
        	// repeats the lookup, which the cache then serves.
        	SkuDetails skuDetails = InAppPurchase._instance._getProductDetails(productId);

            if (skuDetails == null)
                return false;

            InAppPurchase._instance._purchaseProduct(productId, new OnPurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(IapResult result) {
                    BradeRoSdkLib.InAppPurchasePurchasedProductCallback(fCallback, fCallbackData, result.success, result.errorCode, result.message);
                }
            });
            return true;
        } catch (Exception ex) {
            Logger.error(_tag, ex);
            return false;
        }
    }

    /**
     * Returns kNoError as soon as the reset is requested; the reset itself runs later and does
     * nothing if initialize has not run.
     */
    private static int _resetPurchasesFromJNI() {
        if (InAppPurchase._instance == null)
            return Types.ErrorCode.kUninitialized.toInt();

        InAppPurchase._instance.resetPurchases();

        return Types.ErrorCode.kNoError.toInt();
    }

    /**
     * Tells whether a purchase has succeeded since the flag was last reset; false when there is no
     * instance.
     */
    private static boolean _purchasesChangedFromJNI() {
        if (InAppPurchase._instance != null)
            return InAppPurchase._instance._purchasesChanged;
        return false;
    }

    private static void _resetPurchasesChangedFromJNI() {
        if (InAppPurchase._instance != null)
            InAppPurchase._instance._purchasesChanged = false;
    }

    /**
     * Outcome handed to OnPurchaseFinishedListener: success, errorCode and message come from the
     * billing result, and token is "" when no purchase came back.
     */
    public static class IapResult {
        public boolean success;
        public int errorCode;
        public String message;
        public String token;

        /**
         * A null source leaves every field unchanged.
         */
        void copy(IapResult result) {
            if (result != null) {
                this.token = result.token;
                this.success = result.success;
                this.errorCode = result.errorCode;
                this.message = result.message;
            }
        }
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IapResult result);
    }
}
