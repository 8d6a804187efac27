/*
 * Gson-mapped holder for a single domain string.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class GetUrl(
    @SerializedName("domain") val domain: String,
)
