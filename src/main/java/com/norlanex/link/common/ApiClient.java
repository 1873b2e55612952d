/*
 * Builds one shared Retrofit RestAdapter for the library's HTTP calls. The first call sets up Gson
 * date parsing and 60-second OkHttp timeouts. It also adds an interceptor that puts bearer auth,
 * JSON content type, a user agent and OS/device query parameters on every request. A log hook
 * forwards full HTTP traffic to AimingLinkLogger, minus noisy header lines. Every later call
 * returns that same adapter, so the endpoint passed then is ignored.
 */
package com.norlanex.link.common;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ApiClient {
    /*************************
     * Properties
     *************************/
    private static RestAdapter restAdapter;


    /*************************
     * Public
     *************************/
    public static RestAdapter createRestAdapter(String apiEndpoint) {
        // Only the first endpoint counts: a later call with a different apiEndpoint still gets the
        // adapter built for the first one.
        if (restAdapter == null) {
            GsonBuilder builder = new GsonBuilder();
            // The quoted characters are literals, so dates are read as year-month-day, T,
            // hour:minute:second.millis and a literal Z. The Z is matched as text, not parsed as a
            // time zone.
            builder.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
            Gson gson = builder.create();

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // The token is read when each request is made, so a changed token applies to
                    // the next request without rebuilding the adapter.
                    String auth = "Bearer " + AimingLinkGlobal.getInstance().getLinkAccessToken();
                    String ua = getUserAgent();

                    request.addHeader("Authorization", auth);
                    request.addHeader("Content-Type", "application/json");
                    request.addHeader("User-Agent", ua);
                    request.addQueryParam("os_name", "android");
                    request.addQueryParam("os_version", android.os.Build.VERSION.RELEASE);
                    request.addQueryParam("device", android.os.Build.BRAND + " " + android.os.Build.MODEL);
                }
            };

            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
            OkClient okClient = new OkClient(okHttpClient);

            restAdapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setEndpoint(apiEndpoint)
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(requestInterceptor)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            // Any log line starting with one of these names is dropped by a
                            // case-sensitive prefix match. This includes the Authorization header,
                            // so the bearer token never reaches the logger. A body line that
                            // happens to start with one of these words is dropped as well.
                            String[] ignoreHeaders =  new String[] {"Authorization", "Access-Control", "Cache-Control", "Connection",
                                "Content-Type", "Keep-Alive", "Pragma", "Server", "Vary", "X-Powered-By", "Transfer-Encoding",
                                "X-Frame-Options", "X-XSS-Protection", "X-Content-Type-Options", "ETag", "X-Request-Id",
                                "OkHttp-Sent-Millis", "OkHttp-Received-Millis"};

                            for(String aHeader : ignoreHeaders) {
                                if (message.startsWith(aHeader)) {
                                    return;
                                }
                            }

                            // Lines that survive the filter are still subject to
                            // AimingLinkLogger's debug switch.
                            AimingLinkLogger.info("LinkLib_HTTP", message);
                        }
                    })
                    .setClient(okClient)
                    .build();
        }

        return restAdapter;
    }


    /*************************
     * Private
     *************************/
    private static String getUserAgent() {

        String ua;
        try {
            // Package and lib names are joined with no separator. The result reads
            // "(com.norlanex.linkLinkLib /2.0.0/4; Android <release>; <brand> <model>)".
            String packageName = "com.norlanex.link";
            String libName = "LinkLib";
            String releaseName = "2.0.0";
            int buildVersion = 4;
            String osVersion = Build.VERSION.RELEASE;

            ua = "";
            ua += "(";
            ua += packageName;
            ua += libName;
            ua += " /";
            ua += releaseName;
            ua += "/";
            ua += buildVersion;
            ua += "; Android ";
            ua += osVersion;
            ua += "; ";
            ua += Build.BRAND + " " + Build.MODEL;
            ua += ")";
        } catch (Exception e) {
            // If building the string throws, the exception text itself becomes the User-Agent
            // value.
            ua = e.toString();
        }

        return ua;
    }
}
