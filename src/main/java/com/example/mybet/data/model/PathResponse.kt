package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

/**
 * Response envelope whose `data` is a [GetPath]:
 * `{ "code": int, "msg": string, "data": {...} }`.
 */
data class PathResponse(
    @SerializedName("code") val code: Int = 400,
    @SerializedName("msg") val msg: String,
    @SerializedName("data") val data: GetPath,
) {
    /**
     * Same success rule as AlertBaseUrlRequest: code 0 or 200; anything else fails.
     */
    fun isSuccess(): Boolean = code == 0 || code == 200
}
