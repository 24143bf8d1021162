/*
 * Base activity for billing screens. It prepares billing URLs and resources, then calls the
 * subclass's start() once an OAuth access token exists, running the account setup flow first when
 * no token is present. Subclasses can stop the flow by returning false from setup(), and can
 * override cancel() and error(), which finish the activity by default. The IabHelper field is
 * disposed and cleared when the activity is destroyed.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import net.talveren.asdk.billing.util.IabHelper;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;

/**
 * Base Authorize Activity
 *
 */
abstract class AbstractAuthorizeActivity extends Activity {
    /**
     * 課金ライブラリ管理クラス
     */
    protected IabHelper mHelper;

    /**
     * 認証して問題なければ、startメソッドを実行する。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("GreeBillingLib", "3.4.7");

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // BillingUrl is initialised before BillingResource, because the resource index request
        // reads the URL suffix that BillingUrl.initialize() sets.
        BillingUrl.initialize();

        BillingResource.initialize();

        // When setup() returns false, neither start() nor the setup flow runs.
        if (setup()) {
            if (Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
                start();
            } else {
                // アカウントが未連携ならセットアップを実行する。
                BillingSetupActivity.setup(this, new SetupActivity.SetupListener() {
                    @Override
                    public void onSuccess() {
                        AbstractAuthorizeActivity.this.start();
                    }

                    @Override
                    public void onCancel() {
                        AbstractAuthorizeActivity.this.cancel();
                    }

                    @Override
                    public void onError() {
                        AbstractAuthorizeActivity.this.error();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    /**
     * 認証処理の前に実行される。
     * @return falseなら以降の処理を行わない
     */
    protected boolean setup() {
        return true;
    }

    /**
     * セットアップでエラーが発生した場合に実行される。
     */
    protected void error() {
        finish();
    }

    /**
     * 認証がキャンセルされた場合に実行される。
     */
    protected void cancel() {
        finish();
    }

    /**
     * Authorize認証して問題なければstart()を実行する。
     */
    protected abstract void start();
}
