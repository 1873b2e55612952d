/*
 * Static entry point for store purchases and purchase-availability checks, keyed by the calling
 * Activity. initialize creates one PurchaseManager per Activity, stores it in a static map and
 * starts its setup, and later calls for the same Activity only swap the BuyListener.
 * onActivityResult, onDestroy, fetchStoreProducts, buyProduct and restoreProducts look up that
 * manager. The last three throw IllegalStateException when initialize was not called first,
 * onActivityResult returns false, and onDestroy does nothing. buyProduct, restoreProducts,
 * requestBirthDate, checkAvailableByAge and inputAge also reject an empty link auth token. The
 * nested listener interfaces and result enums carry each outcome back to the caller.
 */
package com.norlanex.link.purchase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.purchase.flow.AgeConfirmCheck;
import com.norlanex.link.purchase.flow.AgeInputFlow;
import com.norlanex.link.purchase.flow.BirthdateRequester;
import com.norlanex.link.purchase.flow.PurchaseManager;
import com.norlanex.link.purchase.flow.SettingAvailabilityCheck;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.util.Purchase;

import java.util.HashMap;
import java.util.List;

public class AimingLinkPurchase {

    /**
     * One manager per Activity instance. Activity does not override equals, so a recreated
     * Activity object is a new key and needs its own initialize call.
     */
    private static final HashMap<Activity, PurchaseManager> managers = new HashMap<Activity, PurchaseManager>();

    public static void initialize(Activity activity, BuyListener listener) {
        AimingLinkLogger.logMethodName();
        PurchaseManager manager = managers.get(activity);
        // Setup starts only when the first manager for this Activity is created. A repeated
        // initialize does not restart setup, so onInitializeSuccess or onInitializeFailure is not
        // raised again for that manager.
        if (manager == null) {
            manager = new PurchaseManager(activity, listener);
            managers.put(activity, manager);
            manager.startSetup();
        } else {
            manager.setBuyListener(listener);
        }
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AimingLinkLogger.logMethodName();
        PurchaseManager manager = managers.get(activity);
        // Short-circuits to false when this Activity has no manager, so the caller handles the
        // result itself. Otherwise the manager decides whether the request code belongs to it.
        return manager != null && manager.handleActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy(Activity activity) {
        AimingLinkLogger.logMethodName();
        PurchaseManager manager = managers.get(activity);
        if (manager != null) {
            // A missing entry is ignored, so calling onDestroy without initialize is harmless.
            manager.dispose();
        }
    }

    public static void fetchStoreProducts(Activity activity, List<String> productIds, FetchProductsListener listener) throws IllegalStateException {
        AimingLinkLogger.logMethodName();
        PurchaseManager manager = managers.get(activity);
        if (manager == null) {
            throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
        }
        // Results go to the given FetchProductsListener, not to the BuyListener passed to
        // initialize.
        manager.fetchProducts(productIds, listener);
    }

    public static void buyProduct(Activity activity, String productId, String linkBuyId) throws IllegalStateException {
        AimingLinkLogger.logMethodName();
        // The token is checked before the manager lookup. When both are missing, the caller sees
        // the token message rather than the initialize message.
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }
        PurchaseManager manager = managers.get(activity);
        if (manager == null) {
            throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
        }
        // The outcome arrives later through the BuyListener registered in initialize, not through
        // a return value.
        manager.startPurchase(productId, linkBuyId);
    }

    public static void restoreProducts(Activity activity) throws IllegalStateException {
        AimingLinkLogger.logMethodName();
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }
        PurchaseManager manager = managers.get(activity);
        if (manager == null) {
            throw new IllegalStateException("You must call AimingLinkPurchase.initialize() at first.");
        }
        // Progress is reported through onRestoreBegin and onRestoreFinished on the BuyListener
        // registered in initialize.
        manager.restore();
    }

    public static void requestBirthDate(Activity activity, final RequestBirthDateListener listener) throws IllegalStateException {
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }
        // A new requester is built on each call and needs no PurchaseManager, only the auth token
        // checked above.
        BirthdateRequester requester = new BirthdateRequester(activity, listener);
        requester.requestBirthdate();
    }

    public static void checkAvailableBySetting(Activity activity, AvailableListenerSetting listener) {
        AimingLinkLogger.logMethodName();
        // Needs neither initialize nor an auth token, because the check uses only device
        // restrictions and a server status query.
        SettingAvailabilityCheck check = new SettingAvailabilityCheck(activity, listener);
        check.check();
    }

    public static void checkAvailableByAge(Activity activity, AvailableListenerAge listener) throws IllegalStateException {
        AimingLinkLogger.logMethodName();
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }
        // A new check is built on each call. Its age request sends the token verified just above.
        AgeConfirmCheck availability = new AgeConfirmCheck(activity, listener);
        availability.check();
    }

    /**
     * IllegalStateException is unchecked, so it can be thrown here even though this signature does
     * not declare it.
     */
    public static void inputAge(Activity activity, AvailableListenerAge listener) {
        AimingLinkLogger.logMethodName();
        if (TextUtils.isEmpty(AimingLinkAuth.getLinkAuthToken(activity))) {
            throw new IllegalStateException("Required LinkAuthToken. You must call requestLinkAuthToken at first.");
        }
        AgeInputFlow flow = new AgeInputFlow(activity, listener);
        flow.start();
    }

    /** 課金状況通知インターフェース */
    public interface BuyListener {
        void onInitializeSuccess();
        void onInitializeFailure(String message);
        void onBuySuccess(String productId, String linkBuyId, boolean restored);
        void onBuyFailure(BuyResult errorCode, String message);
        void onRestoreBegin();
        /**
         * Receives both the purchases that were restored and the ones still pending, along with
         * the result code.
         */
        void onRestoreFinished(BuyResult errorCode, String message, List<Purchase> restoredPurchases, List<Purchase> pendingPurchases);
    }

    /** 有効性チェック通知インターフェース */
    public interface AvailableListenerSetting {
        void onResult(AvailableResultSetting result);
    }

    /** 有効性チェック通知インターフェース */
    public interface AvailableListenerAge {
        void onResult(AvailableResultAge result);
    }

    /** 商品情報取得通知インターフェース */
    public interface FetchProductsListener {
        void onSuccess(List<ProductInfo> products);
        void onFailure(String message);
    }

    /** 誕生日取得通知インターフェース */
    public interface RequestBirthDateListener {
        /**
         * The registered birth year and month; no day is passed.
         */
        void onSuccess (int year, int month);
        /**
         * errorCode is one of the RequestBirthDateResult values declared below.
         */
        void onFailure (RequestBirthDateResult errorCode, String message);
    }

    /** 課金結果 */
    public enum BuyResult {
        ERROR_NETWORK,                      // 課金時のネットワークエラー
        ERROR_INVALID_RESPONSE,             // 無効なHTTPレスポンス
        ERROR_LINK_USER_NOT_FOUND,          // LINK U登録が必要
        ERROR_NOT_FOUND,                    // リクエストが見つからなかった
        ERROR_INCORRECT_RECEIPT,            // 処理に失敗した旨レスポンス
        ERROR_RETRY_LIMIT_EXCEEDED,         // リトライ上限に達しました
        ERROR_LINK_SERVER_PURCHASE_DISABLED,
        ERROR_GAME_SERVER_DELIVER_FAILED,   // ゲーム側でアイテム付与に失敗
        ERROR_EXTERNAL_SERVICE_UNAVAILABLE,
        ERROR_GOOGLE_PURCHASE_FAILURE,      // Googleでのレシート生成に失敗
        ERROR_INVALID_PAYLOAD,
        ERROR_CONSUME_FAILURE,              // アイテム消化に失敗
        ERROR_UNKNOWN,                      // 課金時の未知のエラー
        ERROR_INVENTORY_FAILURE_FOR_RESTORE,// Inventory でエラーが発生したのでリストアを継続できなない
        ERROR_NO_NEED_TO_RESTORE,           // リストアの必要なし
        ERROR_DIFFERENT_LINK_AUTH_TOKEN,    // リストアするレコードに異なるLinkUserが紐付けられているので処理を継続できなかった
        /**
         * The only constant here without the ERROR_ prefix.
         */
        RESTORE_FINISHED,                   // リストア完了
        ERROR_PROCESS_CONFLICTED            // 他に処理が走っているのでキャンセル or 直前に走った処理がdispose()された
    }

    /** 有効性チェック結果(by setting) */
    public enum AvailableResultSetting {
        /**
         * Reported only by the on-device restricted-profile check in SettingAvailabilityCheck,
         * before any server call.
         */
        UNAVAILABLE_RESTRICTED_PROFILE,     // 設定で有効化されていない状態
        ERROR_NETWORK,                      // エラー(チェック無効) ネットワークエラー
        ERROR_SERVER,                       // エラー(チェック無効) サーバーエラー
        ERROR_UNKNOWN,                      // エラー(チェック無効) エラー
        UNAVAILABLE_SERVER_SETTING,         // サーバー設定により有効化されていない状態
        AVAILABLE                           // 有効化されている状態
    }

    /** 有効性チェック結果(by age) */
    public enum AvailableResultAge {
        ERROR_NETWORK,                      // エラー(チェック無効) ネットワークエラー
        ERROR_SERVER,                       // エラー(チェック無効) サーバーエラー
        ERROR_LINKUSER_NOT_FOUND,           // エラー(チェック無効) 未登録
        ERROR_UNKNOWN,                      // エラー(チェック無効) エラー
        /**
         * Reported by AgeConfirmCheck after a child declines the purchase confirmation.
         */
        UNAVAILABLE_CHILD_WITHOUT_PARENT,   // 年齢が低いため有効化されていない状態
        UNAVAILABLE_CANCELED,               // ユーザが誕生日の選択をキャンセルしたので有効化されていない状態
        AVAILABLE,                          // 有効化されている状態
        /**
         * AgeConfirmCheck reports AVAILABLE for adults and never returns this value.
         */
        REGISTERED                          // 年齢が十分あるため有効化されている状態
    }

    /** 誕生日取得結果 */
    public enum RequestBirthDateResult {
        ERROR_NETWORK,                      // エラー(取得失敗) ネットワークエラー
        ERROR_SERVER,                       // エラー(取得失敗) サーバーエラー
        ERROR_UNKNOWN,                      // エラー(取得失敗) エラー
        ERROR_NOT_REGISTERED,               // エラー(取得失敗) ユーザに未登録（未ログインあるいは未サインイン）
        ERROR_LINK_USER_NOT_FOUND           // エラー(取得失敗) アカウント未登録
    }


}
