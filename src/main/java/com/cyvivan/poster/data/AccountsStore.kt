/*
 * Persists connected Account records as one JSON array string under a single key in encrypted
 * SharedPreferences. accounts() parses that string back, and save() overwrites it whole, so
 * callers read, change and write back the full list.
 */
package com.cyvivan.poster.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Holds all connected accounts in encrypted storage.
 */
class AccountsStore(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "metro_accounts_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun accounts(): List<Account> {
        // With nothing stored, "[]" yields an empty list.
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        // Malformed JSON or a non-object element makes the whole read return an empty list instead
        // of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // An entry lacking "id" gets a fresh random UUID on every read, so its id changes
                // between calls until saved.
                Account(
                    o.optString("id", UUID.randomUUID().toString()),
                    o.optString("label", ""),
                    o.optString("pageId", ""),
                    o.optString("pageToken", ""),
                    o.optString("igUserId", ""),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(list: List<Account>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("id", it.id).put("label", it.label)
                .put("pageId", it.pageId).put("pageToken", it.pageToken)
                .put("igUserId", it.igUserId))
        }
        // apply() commits asynchronously and replaces the previous array entirely.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    fun newId(): String = UUID.randomUUID().toString()

    companion object {
        private const val KEY = "accounts"
    }
}
