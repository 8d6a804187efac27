/*
 * Gson-mapped envelope wrapping GetAlertData under a code and message.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class AlertBaseUrlRequest(
    @SerializedName("code")val code: Int = 400,
    @SerializedName("msg")val msg: String,
    @SerializedName("data")
    val data: GetAlertData,
){
    /**
     * Codes 0 and 200 succeed; the default 400 fails.
     */
    fun isSuccess(): Boolean = code == 0 || code == 200
}
