/*
 * Bundles the secure token store, API client and database into one value that callers share.
 */
package com.example.pttradio

import com.example.pttradio.data.ApiClient
import com.example.pttradio.data.AppDatabase
import com.example.pttradio.data.SecureTokenStore

data class AppGraph(
    val tokens: SecureTokenStore,
    val api: ApiClient,
    val database: AppDatabase,
)
