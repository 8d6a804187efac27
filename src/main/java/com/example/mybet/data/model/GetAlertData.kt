/*
 * Alert payload nested as AlertBaseUrlRequest.data, sharing AlertBody's seven JSON keys.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

/**
 * Fields are var, so their values can be changed after parsing.
 */
data class GetAlertData(
    @SerializedName("baseURL")var baseURL: String,
    @SerializedName("domain")var domain: String,
    @SerializedName("ldpID")var ldpID: String,
    @SerializedName("httpCode")var httpCode: Int,
    @SerializedName("response")var response: String,
    @SerializedName("remark")var remark: String,
    @SerializedName("type")var type: String,

)
