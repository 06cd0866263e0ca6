package com.cyvivan.poster.data

/** One Instagram account = one connected Facebook Page's token. */
data class Account(
    val id: String,
    val label: String,
    val pageId: String,
    val pageToken: String,
    val igUserId: String,
)
