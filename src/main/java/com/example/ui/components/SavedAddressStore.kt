/*
 * Keeps two JSON-encoded lists in one private SharedPreferences file: saved user addresses and at
 * most five recent places. Each load reads the stored string, parses it as a JSONArray and
 * rebuilds objects, filling any missing field with a default. Each write serializes the whole list
 * and replaces what is stored under its key. pushRecent reads through loadRecent, so the two must
 * agree on field names. Every method catches exceptions: a failed read returns an empty list, and
 * a failed write is skipped silently.
 */
package com.example.ui.components

import android.content.Context

import com.example.location.PlaceSearchResult

import org.json.JSONArray
import org.json.JSONObject

object SavedAddressStore {
    private const val PREFS = "heybuddy_saved_locations_prefs"
    private const val KEY_SAVED = "saved_addresses_json"
    private const val KEY_RECENT = "recent_locations_json"

    /**
     * Removes every key in the file, so saved addresses and recent places are cleared together;
     * apply() commits the change asynchronously.
     */
    fun clearAll(context: Context) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {
        }
    }

    fun loadSaved(context: Context): List<SavedUserAddress> {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_SAVED, null)
            // A missing or blank entry returns an empty list without parsing.
            if (raw.isNullOrBlank()) {
                emptyList()
            } else {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // Absent fields get defaults: the id becomes "addr_" plus the index (for
                        // example "addr_2" for the third element), the label "Home", text fields
                        // empty and coordinates 0.0.
                        add(
                            SavedUserAddress(
                                id = obj.optString("id", "addr_$i"),
                                label = obj.optString("label", "Home"),
                                fullAddress = obj.optString("fullAddress", ""),
                                phoneNumber = obj.optString("phoneNumber", ""),
                                latitude = obj.optDouble("latitude", 0.0),
                                longitude = obj.optDouble("longitude", 0.0)
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // One malformed element, or unparsable JSON, discards the whole list rather than only
            // the bad entry.
            emptyList()
        }
    }

    /**
     * Replaces the stored list wholesale; the keys written here must match the ones loadSaved
     * reads back.
     */
    fun persistSaved(context: Context, list: List<SavedUserAddress>) {
        try {
            val arr = JSONArray()
            list.forEach { item ->
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("label", item.label)
                    put("fullAddress", item.fullAddress)
                    put("phoneNumber", item.phoneNumber)
                    put("latitude", item.latitude)
                    put("longitude", item.longitude)
                }
                arr.put(obj)
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SAVED, arr.toString())
                .apply()
        } catch (_: Exception) {
        }
    }

    fun loadRecent(context: Context): List<PlaceSearchResult> {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val raw = prefs.getString(KEY_RECENT, null)
            if (raw.isNullOrBlank()) {
                emptyList()
            } else {
                val arr = JSONArray(raw)
                buildList {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // Uses the same defaulting as saved addresses, with ids "rec_" plus the
                        // index and a distance of 0.0.
                        add(
                            PlaceSearchResult(
                                id = obj.optString("id", "rec_$i"),
                                title = obj.optString("title", ""),
                                fullAddress = obj.optString("fullAddress", ""),
                                cityArea = obj.optString("cityArea", ""),
                                latitude = obj.optDouble("latitude", 0.0),
                                longitude = obj.optDouble("longitude", 0.0),
                                distanceKm = obj.optDouble("distanceKm", 0.0)
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun pushRecent(context: Context, place: PlaceSearchResult) {
        try {
            // If the stored history cannot be read, loadRecent returns empty and the history
            // restarts with only this place.
            val current = loadRecent(context).toMutableList()

            // Keep one record per title, newest first, and cap the list. Title
            // matching ignores case.
            current.removeAll { it.title.equals(place.title, ignoreCase = true) }

            // The new place goes first, then take(5) trims the list. For example, stored [A, B, C,
            // D, E] plus a new F gives [F, A, B, C, D], and pushing "b" with B's title gives [b,
            // A, C, D, E].
            val updated = listOf(place) + current
            val clipped = updated.take(5)

            val arr = JSONArray()
            clipped.forEach { item ->
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("title", item.title)
                    put("fullAddress", item.fullAddress)
                    put("cityArea", item.cityArea)
                    put("latitude", item.latitude)
                    put("longitude", item.longitude)
                    put("distanceKm", item.distanceKm)
                }
                arr.put(obj)
            }

            // Only the clipped list is written, so the stored history never holds more than five
            // places.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_RECENT, arr.toString())
                .apply()
        } catch (_: Exception) {
        }
    }
}
