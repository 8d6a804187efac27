/*
 * Immutable Gson-mapped alert record: base URL, domain, ldpID, HTTP status code, response body,
 * remark and type.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

/**
 * Uses the same JSON keys as GetAlertData.
 */
data class AlertBody(
    // 请求的baseURL
    @SerializedName("baseURL")val baseURL: String,
    @SerializedName("domain")val domain: String,
    @SerializedName("ldpID")val ldpID: String,
    @SerializedName("httpCode")val httpCode: Int,
    @SerializedName("response")val response: String,
    @SerializedName("remark")val remark: String,
    @SerializedName("type")val type: String,
)
