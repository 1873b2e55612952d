/*
 * Holds an error body parsed by Gson, mapping the JSON keys "error" and "error_description" onto
 * two string fields with plain getters and setters.
 */
package com.norlanex.link.common.request;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
    @SerializedName("error")
    String errorContent;
    @SerializedName("error_description")
    String errorDescription;

    public String getErrorContent() {
        return errorContent;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorContent(String errorContent) {
        this.errorContent = errorContent;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
