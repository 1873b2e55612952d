/*
 * Declares the link server's purchase endpoints as a Retrofit 1 interface, built on the same
 * ApiClient adapter as the auth API. Every call is asynchronous: it returns nothing and delivers
 * the decoded model or an error through its Callback.
 */
package com.norlanex.link.purchase.api;

import com.norlanex.link.common.ApiClient;
import com.norlanex.link.purchase.model.LinkOrderId;
import com.norlanex.link.purchase.model.PurchaseAge;
import com.norlanex.link.purchase.model.PurchaseAgesRequestBody;
import com.norlanex.link.purchase.model.PurchaseBirthdate;
import com.norlanex.link.purchase.model.PurchaseOrderIdRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersResponse;
import com.norlanex.link.purchase.model.PurchaseStatus;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Link server's purchase API.
 */
public class PurchaseApi {
    public static Service create(String baseUrl) {
        // Each call returns a proxy bound to baseUrl; the nested interface holds no state.
        return ApiClient.createRestAdapter(baseUrl).create(Service.class);
    }

    public interface Service {
        @GET("/purchase/status")
        void getPurchaseStatus(Callback<PurchaseStatus> callback);

        /**
         * Read calls pass the token as a query parameter, while write calls carry it inside the
         * JSON body.
         */
        @GET("/purchase/ages/child")
        void getPurchaseAgesChild(@Query("link_auth_token") String linkAuthToken, Callback<PurchaseAge> callback);

        @POST("/purchase/ages")
        void postPurchaseAges(@Body PurchaseAgesRequestBody body, Callback<PurchaseAge> callback);

        @GET("/purchase/ages/birth_date")
        void getAgeBirthdate(@Query("link_auth_token") String linkAuthToken, Callback<PurchaseBirthdate> callback);

        /**
         * Returns the server's order id for a link buy id, wrapped in LinkOrderId.
         */
        @POST("/purchase/orders/identifier")
        void postPurchaseOrdersIdentifier(@Body PurchaseOrderIdRequestBody body, Callback<LinkOrderId> callback);

        @POST("/purchase/orders")
        void postPurchaseOrders(@Body PurchaseOrdersRequestBody body, Callback<PurchaseOrdersResponse> callback);
    }
}
