package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

/**
 * Common response envelope: `{ "code": int, "msg": string }`.
 */
open class BaseResponse (
    @SerializedName("code") open val code: Int = 400,
    @SerializedName("msg") open val msg: String = "",
)
