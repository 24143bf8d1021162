package net.talveren.asdk.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for asynchronous getting response of request of products.
 * <p>When there is unknown product name in order,
 * ProductList try request repeatedly again and again
 * and change all related products name that has same product id.
 *
 */
public class ProductList {
    private static final String TAG = "ProductList";

    /**
     * Listening interface. 
     */
    public interface UpdateListener {
        /**
         * This method is called when names of unknown products are received.
         */
        void onUpdate();
    }

    public static class Response {
        public Product[] mProducts;

        public Response() {
        }
        
        /**
         * A null argument is turned into JSONException so callers handle it with malformed JSON.
         */
        public static Response fromJson(String json) throws JSONException {
            Response response = new Response();
            if (json == null) {
                throw new JSONException("parameter is null.");
            }
            JSONObject responseJson = new JSONObject(json);
            
            JSONArray array = responseJson.optJSONArray("products");
            // A response without "products" leaves mProducts null, which getProduct and the
            // matching loop then dereference.
            if (array != null) {
                response.mProducts = new Product[array.length()];
                for (int i = 0; i < array.length(); ++i) {
                    response.mProducts[i] = new Product();

                    // optJSONObject returns null for a non-object entry, and the next line would
                    // then throw NullPointerException.
                    JSONObject productJson = array.optJSONObject(i);
                    response.mProducts[i].mDisplayName = productJson.optString("displayName", null);
                    // A missing price becomes 0 instead of absent.
                    response.mProducts[i].mTotalPrice = productJson.optDouble("totalPrice", 0);
                    response.mProducts[i].mProductId = productJson.optString("productId", null);
                }
            }

            return response;
        }
    }
    public static class Product {
        public String mDisplayName;
        public double mTotalPrice;
        public String mProductId;
    }

    private static ArrayList<String> sNamelessProductIds = new ArrayList<String>();
    private static List<UpdateListener> sListener = Collections.synchronizedList(new ArrayList<UpdateListener>());
    private static Response sProductList = null;

    /**
     * Get display name of product. 
     * 
     * @param productId Id of product
     * @return display name of product. if there is no product display name, return null. 
     */
    public static String getName(String productId) {
        String name = null;
        
        Product p = getProduct(productId);
        
        if (p != null) {
            name = p.mDisplayName;
        }
        
        return name;
    }

    /**
     * Get price of product.
     * 
     * @param productId Id of product
     * @return price of product. if there is no product price, return null. 
     */
    public static String getPrice(String productId) {
        String price = null;
        
        Product p = getProduct(productId);
        
        if (p != null) {
            // Formatted as a double, so 120 becomes "120.0"; a product without a price still
            // returns "0.0".
            price = String.valueOf(p.mTotalPrice);
        }
        
        return price;
    }

    /**
     * Get product from local cache.
     * 
     * @param productId Id of product
     * @return product data. if there is no product, return null. 
     */
    private static Product getProduct(String productId) {
        Product foundProduct = null;

        if (productId != null && sProductList != null) {
            // Linear scan; the first entry with a matching ID wins when IDs repeat.
            for (Product p : sProductList.mProducts) {
                if (productId.equals(p.mProductId)) {
                    foundProduct = p;
                    break;
                }
            }
        }
        
        return foundProduct;
    }

    /**
     * Method for non-UI thread.
     * <p>Request to server repeatedly until success to get product list.
     * It waits until user becomes logged.
     * It ends if there is no unknown product.
     */
    public static void requestUntilSuccess() {
        Callable<Boolean> c = new Callable<Boolean>() {
            private boolean isSuccess = false;

            @Override
            public Boolean call() throws Exception {
                boolean isDone = false;
                isSuccess = false;
                
                // No token means not done, so the repeat loop tries again later.
                if (!Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
                    isDone = false;
                }
                else {
                    JsonClient client = new JsonClient();

                    final String url = BillingUrl.getProductListUrl();
                    // GET
                    final int method = 0;
                    boolean isApiSign = true;

                    // The success flag is set inside the callback, so the check below only sees it
                    // if the client calls back before http() returns.
                    client.http(url, method, null, isApiSign, new OnResponseCallback<String>() {
                        @Override
                        public void onSuccess(int httpStatusCode, HeaderIterator headerIterator, String response) {
                            List<String> receivedProductIds = new ArrayList<String>();

                            try {
                                Response products = Response.fromJson(response);
                                if (products != null) {
                                    // Set after a successful parse even when no nameless ID
                                    // matched.
                                    isSuccess = true;
                                    sProductList = products;

                                    synchronized (sNamelessProductIds) {
                                        // Matches go into a separate list because removing
                                        // while iterating would throw
                                        // ConcurrentModificationException.
                                        for (String productId : sNamelessProductIds) {
                                            for (Product p : products.mProducts) {
                                                if (productId.equals(p.mProductId)) {
                                                    receivedProductIds.add(productId);
                                                    break;
                                                }
                                            }
                                        }
                                        for (String productId : receivedProductIds) {
                                            sNamelessProductIds.remove(productId);
                                        }
                                    }

                                    if (!receivedProductIds.isEmpty()) {
                                        notifyUpdate();
                                    }
                                }
                            }
                            catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        }
                        
                        @Override
                        public void onFailure(int httpStatusCode, HeaderIterator headerIterator, String response) {
                        }
                    });

                    // Read without the lock; an ID added meanwhile keeps the loop going another
                    // round.
                    if (isSuccess && sNamelessProductIds.isEmpty()) {
                        // リクエストが成功し、名前の無い商品が残っていなければ完了
                        isDone = true;
                    }
                }

                return isDone;
            }
        };
        // The callable is retried until it returns true.
        BillingResource.repeat(c);
    }
    
    /**
     * Request to server repeatedly for unknown product.
     * It's not request an unknown product to server. It's request for product list only.
     * Unknown products are automatically updated when we have product list.
     * <p>Registers unknown products as unknown products.
     * Registered in repeated transaction is to get the product list.
     * 
     * @param productId Id of product
     */
    public static void requestUntilSuccess(String productId) {
        synchronized (sNamelessProductIds) {
            // Duplicates are ignored, but a new ID still starts another repeat loop alongside any
            // that is already running.
            if (sNamelessProductIds.contains(productId)) {
                // すでにリクエスト済みの商品は登録しない
                return;
            }
            sNamelessProductIds.add(productId);
        }

        GLog.d(TAG, "request product list to get unknown product name.");
        requestUntilSuccess();
    }

    public static void addListener(UpdateListener l) {
        sListener.add(l);
    }

    public static void removeListener(UpdateListener l) {
        sListener.remove(l);
    }
    
    private static void notifyUpdate() {
        // The lock is required to iterate a synchronizedList; a listener that removes itself in
        // onUpdate would throw ConcurrentModificationException.
        synchronized (sListener) {
            for (UpdateListener l : sListener) {
                l.onUpdate();
            }
        }
    }
}
