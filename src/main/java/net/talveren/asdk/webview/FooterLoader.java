/*
 * Loads footer settings and then banner settings from the platform as JSON, and downloads the
 * images they reference into two maps keyed by item index. loadFooterSettings has to complete
 * before loadBannerSettings does anything, because banner loading is gated on the parsed footer
 * settings. A successful footer reply starts the text image downloads and reports visibility
 * through the FooterListener. A parsed banner reply fires OnTookBannerInfo, after which
 * loadBannerIcon fetches one icon per banner item. bannerCount then fires OnBannerIconDownloaded
 * once every icon request in the batch has finished.
 */
package net.talveren.asdk.webview;

import android.graphics.Bitmap;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.BitmapClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

public class FooterLoader {
    /**
     * Parsed footer settings from the last footer request that parsed without throwing; null until
     * then, and it gates banner loading and the text image downloads.
     */
    private FooterSetting   mSetting;
    private BannerSetting   mBanner;
    /**
     * Number of banner icon requests finished in the current batch, counting successes, failures
     * and items with no URL alike; it is compared against the banner item count and reset to 0
     * once they match.
     */
    private int             mBannerCount = 0;
    /**
     * Both bitmap maps are keyed by the item's array index as a decimal string, so item 2 is
     * stored under "2".
     */
    private Map<String, Bitmap> mBannerIcon = new HashMap<String, Bitmap>();
    private Map<String, Bitmap> mTextImage = new HashMap<String, Bitmap>();
    private FooterListener  mListener;
    
    public FooterSetting getFooterSetting(){
        return mSetting;
    }
    public BannerSetting getBannerSetting(){
        return mBanner;
    }

    /**
     * The id is the item's position in the banner items array. The result is null for an index not
     * yet downloaded, one whose URL was null, or one whose download failed.
     */
    public Bitmap getBannerIcon(int id){
        return ( mBannerIcon != null ) ? mBannerIcon.get(String.valueOf(id)) : null;
    }

    public Bitmap getTextImage(int id){
        return ( mTextImage != null ) ? mTextImage.get(String.valueOf(id)) : null;
    }

    public void setUp() {
    }
    
    /**
     * @param callback listener notified about footer and banner events
     */
    public void setFooterListener(FooterListener callback) {
        mListener = callback;
    }
    
    public void loadFooterSettings(){
        // The query string selects the footer action for this app, and the reply is handled
        // asynchronously in requestFooterSettings.
        String url = Url.getPfUrl()+"?action=ggp_footer_get&app_id=" + CoreData.get("applicationId");
        requestFooterSettings(url);
    }
    
    public void loadBannerSettings(){
        // Does nothing until a footer request has completed with banner_visible set, so call it
        // after the footer settings have arrived.
        if( mSetting != null && mSetting.banner_visible ){
            String url = Url.getPfUrl()+"?action=ggp_footer_banner&app_id=" + CoreData.get("applicationId");
            requestBannerInfo(url);
        }
    }
    
    public void loadBannerIcon(){
        // Each banner item starts one icon request. bannerCount fires OnBannerIconDownloaded once
        // all of them have finished, in whatever order they complete.
        if( mBanner != null ){
            for( int i = 0; i < mBanner.items.length; i++ ){
                requestBannerIcon(String.valueOf(i), mBanner.items[i].image_url);
            }
        }
    }
    
    private void loadTextImage(){
        for( int i = 0; i < mSetting.items.length; i++ ){
            requestTextImage(String.valueOf(i), mSetting.items[i].image_url);
        }
    }
    
    private void requestFooterSettings(final String url){
        Map<String, String> header = new HashMap<String, String>();
        // Sends the WebView cookie store's cookies for this URL so the request shares the web
        // session.
        header.put("cookie", CookieManager.getInstance().getCookie(url));
        JsonClient client = new JsonClient();
        client.oauth(url, "GET", header, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String data) {
                try {
                    // If parsing throws, mSetting keeps its previous value, so an older setting
                    // stays in effect.
                    mSetting = Injector.getInstance(Gson.class).fromJson(data, FooterSetting.class);
                } catch(Exception e) {
                }
                
                // Text images start downloading before the listener is told. They arrive later in
                // mTextImage and have no callback of their own.
                if( mSetting != null && mSetting.visible ){
                    // load text image
                    loadTextImage();
                    if( mListener != null ){
                        // footer visible change
                        mListener.OnFooterVisibleChanged(mSetting.visible);
                    }
                }
                else{
                    if( mListener != null ){
                        // footer visible change
                        mListener.OnFooterVisibleChanged(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String data) {
                // footer visible change
                if( mListener != null ){
                    // A failed request reports the footer as hidden, even if an earlier load
                    // showed it.
                    mListener.OnFooterVisibleChanged(false);
                }
            }

        });
    }
    
    /**
     * Request to execute
     */
    private void requestBannerInfo(final String url){
        // Clearing the icon map here makes getBannerIcon return null until new banner info
        // arrives; icons of an earlier request still arriving go into the cleared map.
        mBannerIcon = new HashMap<String, Bitmap>();
        Map<String, String> header = new HashMap<String, String>();
        header.put("cookie", CookieManager.getInstance().getCookie(url));
        JsonClient client = new JsonClient();
        client.oauth(url, "GET", header, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String data) {
                try {
                    mBanner = Injector.getInstance(Gson.class).fromJson(data, BannerSetting.class);
                } catch(Exception e) {
                }
                
                if( mBanner != null ){
                    if( mListener != null ){
                        // The map is recreated only when a listener is set.
                        mBannerIcon = new HashMap<String, Bitmap>();
                        // Nothing downloads icons here; loadBannerIcon has to be called
                        // separately, for example from this callback.
                        mListener.OnTookBannerInfo();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String data) {
            }

        });
    }
    
    /**
     * Request to execute
     */
    private void requestBannerIcon(final String index, final String url){
        if( url == null ){
            // A missing URL still counts as a finished request so the batch can complete. For
            // example, with 3 items where one has no URL, the two downloads plus this entry bring
            // the count to 3.
            mBannerIcon.put(index, null);
            bannerCount();
        }
        else{
            Map<String, String> header = new HashMap<String, String>();
            header.put("cookie", CookieManager.getInstance().getCookie(url));
            BitmapClient client = new BitmapClient();
            client.oauth(url, 0, header, false, new OnResponseCallback<Bitmap>() {
                @Override
                public void onSuccess(int status, HeaderIterator headers, Bitmap response) {
                    if( response != null ){
                        // A null bitmap stores nothing, so getBannerIcon returns null for that
                        // index.
                        mBannerIcon.put(index, response);
                    }

                    // banner icon download count
                    bannerCount();
                }
                
                @Override
                public void onFailure(int statusCode, HeaderIterator headers, String data) {
                    // banner icon download count
                    bannerCount();
                }
            });
        }
    }
    
    /**
     * Banner icon count
     */
    private void bannerCount(){
        mBannerCount++;
        // For example, with 4 banner items the listener fires on the fourth completion, whether
        // each one succeeded or failed, and the counter then resets for the next batch.
        if( mBannerCount == mBanner.items.length ){
            if( mListener != null ){
                mListener.OnBannerIconDownloaded();
            }
            mBannerCount = 0;
        }
    }
    
    /**
     * Request to execute
     */
    private void requestTextImage(final String index, final String url){
        if( url == null ){
            // Unlike banner icons, text image completions are not counted and no listener is
            // notified.
            mTextImage.put(index, null);
        }
        else{
            Map<String, String> header = new HashMap<String, String>();
            header.put("cookie", CookieManager.getInstance().getCookie(url));
            BitmapClient client = new BitmapClient();
            client.oauth(url, 0, header, false, new OnResponseCallback<Bitmap>() {
                @Override
                public void onSuccess(int status, HeaderIterator headers, Bitmap response) {
                    if( response != null ){
                        mTextImage.put(index, response);
                    }
                }
                
                @Override
                public void onFailure(int statusCode, HeaderIterator headers, String data) {
                }
            });
        }
    }
    
    /**
     * OnFooterVisibleChanged fires once per footer request. OnTookBannerInfo fires once per parsed
     * banner reply. OnBannerIconDownloaded fires once per completed icon batch.
     */
    public interface FooterListener
    {
        /**
         * Banner info was received
         */
        public abstract void OnTookBannerInfo();
        
        /**
         * Footer visibility of Changes
         */
        public abstract void OnFooterVisibleChanged(boolean visible);
        
        /**
         * All banner icon downloads have finished
         */
        public abstract void OnBannerIconDownloaded();
    }
    
    /**
     * Field names match the JSON keys of the reply because Gson maps fields by name, so renaming a
     * field stops it from being filled.
     */
    public class FooterSetting{
        public boolean visible;
        public int update_interval;
        public FooterItems items[];
        public ColorSetting color;
        public boolean banner_visible;
    }
    public class ColorSetting{
        public String background;
        public String button_background;
        public String button_pressed_background;
        public String button_text;
        public String button_pressed_text;
    }
    public class FooterItems{
        public String text;
        public String image_position;
        public String font_size;
        public String image_url;
        public String command;
    }
    public class BannerSetting{
        BannerItems items[];
    }
    public class BannerItems{
        public String app_id;
        public String icon;
        public String image_url;
    }
}
