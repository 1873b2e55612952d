package com.norlanex.link.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.norlanex.link.AimingLink;
import com.norlanex.link.R;
import com.norlanex.link.auth.api.AuthApiFactory;
import com.norlanex.link.auth.login.AccountDeleter;
import com.norlanex.link.auth.login.LinkAuthTokenFetcher;
import com.norlanex.link.auth.provider.GoogleProvider;
import com.norlanex.link.auth.provider.ProviderCallback;
import com.norlanex.link.auth.provider.ProviderType;
import com.norlanex.link.auth.ui.ConnectUiDialog;
import com.norlanex.link.auth.ui.RestoreUiDialog;
import com.norlanex.link.auth.model.ConnectedProviderList;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.AimingLinkResource;
import com.norlanex.link.common.AlertDialogHelper;
import com.norlanex.link.common.Storage;
import com.facebook.FacebookSdk;
import com.twitter.sdk.android.Twitter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static facade for link auth. Most flows finish through listeners, so the host must forward
 * onActivityResult and onRequestPermissionsResult here.
 */
public class AimingLinkAuth {
    /**
     * LinkAuthToken callback
     */
    public interface LinkAuthTokenListener {
        /**
         * auth callback success
         *
         * @param linkAuthToken auth token
         */
        void onSuccess(String linkAuthToken);

        /**
         * auth callback failure
         *
         * @param error        {@link LinkAuthTokenError}
         * @param errorMessage error message
         */
        void onFailure(LinkAuthTokenError error, String errorMessage);
    }

    /**
     * LinkAuthTokenError
     */
    public enum LinkAuthTokenError {
        /**
         * no error
         */
        NOERROR,

        /**
         * network error
         */
        NETWORK,

        /**
         * Api error
         */
        API,

        /**
         * disk read/write error
         */
        DISK,

        /**
         * unknown error
         */
        UNKNOWN,

        /**
         * invalid response
         */
        INVALID_RESPONSE,

        /**
         * no write external storage permission
         */
        NO_WRITE_EXTERNAL_STORAGE_PERMISSION,
        ;

        /**
         * get error messsage
         *
         * @return english error message
         */
        public String toEnglishMessage() {
            // NOERROR maps to an empty string, so callers cannot use an empty message to tell
            // success from failure.
            final String message;
            switch (this) {
                case NOERROR:
                    message = "";
                    break;
                case NETWORK:
                    message = "Network error";
                    break;
                case API:
                    message = "Api error";
                    break;
                case DISK:
                    message = "Disk error";
                    break;
                case UNKNOWN:
                    message = "Unknown error";
                    break;
                case INVALID_RESPONSE:
                    message = "Invalid response";
                    break;
                case NO_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    message = "No WRITE_EXTERNAL_STORAGE permission";
                    break;
                default:
                    message = "Really unknown error";
            }
            return message;
        }
    }

    /**
     * @see RestoreUiListener
     */
    public enum RestoreResult {
        SUCCESS,
        ERROR_DISK,
        CANCELED,
        ;
    }

    /**
     * Restore UI Event Callbacks
     */
    public interface RestoreUiListener {
        /**
         * finish restore ui.
         *
         * @param result       result of ui.
         * @param errorMessage if result != SUCCESS, errorMessage is set.
         */
        void onEndUi(RestoreResult result, String errorMessage);
    }

    /**
     * Connect UI Event Callbacks
     */
    public interface ConnectUiListener {
        /**
         * Finish connect ui.
         */
        void onEndUi();
    }

    /**
     * @see DeleteAccountListener
     */
    public enum DeleteAccountError {
        NETWORK,
        DISK,
        UNKNOWN,
        ;

        /**
         * get error messsage
         *
         * @return english error message
         */
        public String toEnglishMessage() {
            String s;
            switch (this) {
                case NETWORK:
                    s = "Network error";
                    break;
                case DISK:
                    s = "Disk error";
                    break;
                case UNKNOWN:
                    s = "Unknown error";
                    break;
                default:
                    s = "Really unknown error";
            }
            return s;
        }
    }

    /**
     * Callback for deleteAccount success or error.
     */
    public interface DeleteAccountListener {
        /**
         * callback for success.
         */
        void onSuccess();

        /**
         * callback for error.
         *
         * @param error        error id.
         * @param errorMessage error message.
         */
        void onFailure(DeleteAccountError error, String errorMessage);
    }

    /**
     * callback for checking connections
     */
    public interface CheckConnectionsListener {
        void onGetConnectedProvider(boolean connectedProvider);
    }

    /**
     * Request new link auth token from link API server.
     * <ul>
     * <li>Found link auth token from storage: return it immediately</li>
     * <li>Not found link auth token from storage: return new one generated
     * by link API server</li>
     * </ul>
     *
     * @param activity activity
     * @param listener returns response
     */
    public static void requestLinkAuthToken(
            final Activity activity,
            LinkAuthTokenListener listener) {
        AimingLinkLogger.logMethodName();
        // Store the listener before the permission check. After a permission prompt, the result
        // comes back through onRequestPermissionsResult, which has no listener argument and reads
        // this field instead. A second call before that result replaces the first listener.
        pendingTokenListener = listener;

        // Manifest here is android.Manifest from the imports, not com.norlanex.link.Manifest.
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No callback fires on this branch. The flow resumes only when the host forwards the
            // permission result to onRequestPermissionsResult, case RC_WRITE_EXTERNAL_STORAGE.
            AimingLinkGlobal.requestWriteExternalStoragePermissionIfNeeded(
                    activity);
        } else {
            LinkAuthTokenFetcher.fetchOrLoad(activity, pendingTokenListener);
        }
    }

    /**
     * Static so the listener outlives requestLinkAuthToken and can be reached from the permission
     * callback.
     */
    private static LinkAuthTokenListener pendingTokenListener;

    /**
     * Configure link auth token explicitly.
     *
     * @param linkAuthToken token.
     */
    public static void setLinkAuthToken(
            final Activity activity,
            final String linkAuthToken) throws IOException {
        AimingLinkLogger.logMethodName();
        // Does not check for an empty token; storage failures surface as IOException.
        new Storage(activity).saveLinkAuthToken(linkAuthToken);
    }

    /**
     * Gets currently persisted link auth token.
     *
     * @return link auth token currently persisted.
     */
    public static String getLinkAuthToken(final Activity activity) {
        AimingLinkLogger.logMethodName();
        // May return null or an empty string when nothing is stored; callers test it with
        // TextUtils.isEmpty.
        return new Storage(activity).loadLinkAuthToken();
    }

    /**
     * Registers a link auth token that is explicitly obtained before.
     *
     * @param activity activity.
     * @param listener listener for end of ui.
     */
    public static void restoreLinkAuthToken(
            final Activity activity,
            RestoreUiListener listener) {
        AimingLinkLogger.logMethodName();
        // Only one restore dialog is allowed at a time. A second call while one exists only logs a
        // warning, and its listener is never called.
        if (RestoreUiDialog.instance != null) {
            AimingLinkLogger.warn("LinkLib", "Restore UI already exists.");
            return;
        }
        // Assign the static instance before show() so that closeRestoreUi can dismiss it right
        // away.
        RestoreUiDialog.instance = new RestoreUiDialog();
        RestoreUiDialog.instance.setListener(listener);
        // There is no target fragment; RC_RESTORE_UI is set only as the request code.
        RestoreUiDialog.instance.setTargetFragment(
                null, AimingLink.RC_RESTORE_UI);
        RestoreUiDialog.instance.show(
                activity.getFragmentManager(), "dialog");
    }

    /**
     * Pops up ui for connect accounts.
     *
     * @param activity activity.
     * @param listener {@link ConnectUiListener}
     * @throws IllegalStateException if there are no link auth token.
     */
    public static void connectLinkAuthToken(
            final Activity activity,
            ConnectUiListener listener) throws IllegalStateException {
        AimingLinkLogger.logMethodName();
        // The duplicate check runs before the token check, so a second call while the UI is open
        // returns quietly even without a token.
        if (ConnectUiDialog.instance != null) {
            AimingLinkLogger.warn("LinkLib", "Connect UI already exists.");
            return;
        }
        String linkAuthToken = getLinkAuthToken(activity);
        // An empty or missing token throws at once, before any dialog is created.
        if (TextUtils.isEmpty(linkAuthToken)) {
            throw new IllegalStateException("Required LinkAuthToken. " +
                    "You must call requestLinkAuthToken at first.");
        }
        ConnectUiDialog.instance = new ConnectUiDialog();
        ConnectUiDialog.instance.setListener(listener);
        ConnectUiDialog.instance.setTargetFragment(
                null, AimingLink.RC_CONNECT_UI);
        ConnectUiDialog.instance.show(
                activity.getFragmentManager(), "dialog");
    }

    /**
     * Closes the connect ui.
     */
    public static void closeConnectUi() {
        AimingLinkLogger.logMethodName();
        // Does nothing when no connect dialog exists.
        if (ConnectUiDialog.instance != null) {
            ConnectUiDialog.instance.dismiss();
        }
    }

    /**
     * Closes the restore ui.
     */
    public static void closeRestoreUi() {
        AimingLinkLogger.logMethodName();
        if (RestoreUiDialog.instance != null) {
            RestoreUiDialog.instance.dismiss();
        }
    }

    /**
     * Closes all Link Ui.
     */
    public static void closeUi() {
        AimingLinkLogger.logMethodName();
        // The two dialogs are independent; closing one does not depend on the other being open.
        closeConnectUi();
        closeRestoreUi();
    }

    /**
     * Delete accounts.
     * <ul>
     * <li>{@link AimingLink#isDebugEnable()} must be true.</li>
     * </ul>
     *
     * @param activity activity
     * @param listener callback
     * @throws IllegalStateException if there is no link auth token or not debug mode
     */
    public static void deleteAccount(Activity activity,
                                     final DeleteAccountListener listener) throws IllegalStateException {
        AimingLinkLogger.logMethodName();
        // The token and debug-mode checks that may throw IllegalStateException are done inside
        // AccountDeleter.
        AccountDeleter.deleteAccount(activity, listener);
    }

    /**
     * Initializes the global link settings from the app resources.
     *
     * @param context Context
     */
    public static void initialize(final Context context) {
        AimingLinkLogger.logMethodName();
        // Other calls read the base URL from AimingLinkGlobal.getInstance(), so this must run
        // before any server request.
        AimingLinkGlobal.initialize(
                AimingLinkResource.getLinkAccessToken(context),
                AimingLinkResource.getLinkUrlBase(context),
                AimingLinkResource.getItemDisplayName(context)
        );
    }

    /**
     * Checks whether Facebook, Twitter or Google is connected to the current link auth token.
     *
     * @param activity activity
     * @param listener receives true if any of these providers is connected
     */
    public static void isConnectedProvider(final Activity activity,
                                           final CheckConnectionsListener listener) {
        AimingLinkLogger.logMethodName();
        AuthApiFactory.create(AimingLinkGlobal.getInstance().getLinkBaseUrl())
                .getConnectedProvider(getLinkAuthToken(activity),
                        new Callback<ConnectedProviderList>() {
                            @Override
                            public void success(ConnectedProviderList list, Response response) {
                                List<String> providers = list.getProviders();
                                String facebook = ProviderType.FACEBOOK.getKey();
                                String twitter = ProviderType.TWITTER.getKey();
                                String google = ProviderType.GOOGLE.getKey();
                                // True if any one of the three keys is present. A list that holds
                                // only other provider keys gives false.
                                if (!providers.contains(facebook) && !providers.contains(google)
                                        && !providers.contains(twitter)) {
                                    listener.onGetConnectedProvider(false);
                                } else {
                                    listener.onGetConnectedProvider(true);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Any request failure is reported as false, so the listener cannot
                                // tell "not connected" apart from "could not check".
                                listener.onGetConnectedProvider(false);
                            }
                        });
    }

    /**
     * onResume
     *
     * @param activity master activity
     */
    public static void onResume(final Activity activity) {
        AimingLinkLogger.logMethodName();
        AppEventsTracker.activateApp(activity);
        // The Play Services check only logs; its result does not change behaviour.
        if (GoogleProvider.isPlayServicesAvailable(activity)) {
            AimingLinkLogger.info("CheckPlayService", "Check play service successfully!");
        } else {
            AimingLinkLogger.info("CheckPlayService", "Check play service failed!");
        }
    }

    /**
     * onPaused
     *
     * @param activity master activity
     */
    public static void onPause(final Activity activity) {
        AimingLinkLogger.logMethodName();
        AppEventsTracker.deactivateApp(activity);
    }

    /**
     * onActivityResult
     *
     * @param activity    master activity
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param data        the result data
     */
    public static void onActivityResult(
            final Activity activity,
            int requestCode,
            int resultCode,
            Intent data) {
        AimingLinkLogger.logMethodName();
        // The forwarded result reaches ActivityResultDispatcher, which also supplies the providers
        // used for login.
        AppEventsTracker.dispatchActivityResult(
                activity, requestCode, resultCode, data);
    }

    /**
     * onRequestPermissionsResult
     *
     * @param activity     master activity
     * @param requestCode  the request code
     * @param permissions  requested permissions
     * @param grantResults granted results
     */
    public static void onRequestPermissionsResult(
            final Activity activity,
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Only the two permission request codes are handled; any other code is ignored.
        switch (requestCode) {
            // WRITE_EXTERNAL_STORAGE request
            case AimingLinkGlobal.RC_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array, as from an interrupted request, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Restarts the request from the beginning with the saved listener, so the
                    // permission is checked again before the fetch.
                    requestLinkAuthToken(activity, pendingTokenListener);
                } else {
                    // True when the user denied the permission but can still be asked again. False
                    // after "don't ask again" or when asking is blocked, and the message chosen
                    // depends on it.
                    final boolean showRationale = ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    activity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    final String errorMessage = showRationale
                            ? activity.getString(R.string.linklib_error_no_write_external_storage_permission_1)
                            : activity.getString(R.string.linklib_error_no_write_external_storage_permission_2);

                    AlertDialogHelper.show(activity,
                            activity.getString(R.string.linklib_no_permission_title),
                            errorMessage,
                            new AlertDialogHelper.CancelListener() {
                                @Override
                                public void onCancel() {
                                    // The failure is reported only when the alert is cancelled,
                                    // not when it is shown.
                                    pendingTokenListener.onFailure(
                                            LinkAuthTokenError
                                                    .NO_WRITE_EXTERNAL_STORAGE_PERMISSION,
                                            "No WRITE_EXTERNAL_STORAGE " +
                                                    "permission");
                                }
                            });
                }
                break;
            }
            // GET_ACCOUNTS request
            case AimingLinkGlobal.RC_GET_ACCOUNTS: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, so the Google sign-in resumes at the account picker.
                    GoogleProvider.launchAccountPicker(activity);
                } else {
                    // The _1 or _2 error tells GoogleProvider's pending listener whether asking
                    // again makes sense.
                    if (ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                    activity,
                                    Manifest.permission.GET_ACCOUNTS)) {
                        ProviderCallback callback =
                                GoogleProvider.pendingListener;
                        callback.onError(ProviderType.GOOGLE.getKey(),
                                ProviderCallback.ProviderError
                                        .NO_GET_ACCOUNTS_PERMISSION_1,
                                "no GET_ACCOUNTS permission 1");
                    } else {
                        ProviderCallback callback =
                                GoogleProvider.pendingListener;
                        callback.onError(ProviderType.GOOGLE.getKey(),
                                ProviderCallback.ProviderError
                                        .NO_GET_ACCOUNTS_PERMISSION_2,
                                "no GET_ACCOUNTS permission 2");
                    }
                }
            }
        }
    }


    /**
     * create OS info HashMap
     *
     * @param context current context
     * @return system info HashMap
     */
    public static LinkedHashMap<String, String> systemInfo(final Context context) {
        AimingLinkLogger.logMethodName();
        // LinkedHashMap keeps insertion order, so callers get the entries in the order they are
        // added here.
        final LinkedHashMap<String, String> systemInfoMap = new LinkedHashMap<>();

        systemInfoMap.put("android release", android.os.Build.VERSION.RELEASE);
        systemInfoMap.put("device model", android.os.Build.BRAND + " " + android.os.Build.MODEL);

        systemInfoMap.put("linklib version", AimingLink.getLinkSDKVersion());
        // Each SDK lookup has its own catch, so one failure only replaces that one value with the
        // exception text.
        try {
            systemInfoMap.put("facebook sdk version", FacebookSdk.getSdkVersion());
        } catch (Exception e) {
            systemInfoMap.put("facebook sdk version", e.toString());
        }
        try {
            systemInfoMap.put("twitter sdk version", Twitter.getInstance().getVersion());
        } catch (Exception e) {
            systemInfoMap.put("twitter sdk version", e.toString());
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing version key gives 0 from getInt. A null metaData throws, and the exception
            // text is stored instead.
            Bundle aBundle = ai.metaData;
            int versionCode = aBundle.getInt("com.google.android.gms.version");
            systemInfoMap.put("google sdk version", String.valueOf(versionCode));
        } catch (Exception e) {
            systemInfoMap.put("google sdk version", e.toString());
        }
        return systemInfoMap;
    }
}
