package com.example.mybet.data.model

import com.google.gson.annotations.SerializedName

/**
 * Maps a single {"path": ...} object with a non-null string.
 */
data class GetPath(
    @SerializedName("path") val path: String,
)
