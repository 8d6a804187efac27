/*
 * Gson-mapped pair of product name and version strings.
 */
package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

data class GetProduct(
    @SerializedName("product") val product: String,
    @SerializedName("version") val version: String,
)
