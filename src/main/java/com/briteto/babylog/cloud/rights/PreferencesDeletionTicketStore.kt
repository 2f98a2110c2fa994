/*
 * Keeps one AccountDeletionTicket as JSON in a private SharedPreferences file named per
 * environment through rightsStorageHash. A volatile in-memory copy sits in front of it, and read
 * returns that copy before touching disk. write sets the copy and then commits synchronously,
 * while clear commits first and only then drops the copy. Both parse failures and commit failures
 * surface as RightsException(STORAGE).
 */
package com.briteto.babylog.cloud.rights

import android.content.Context
import android.content.SharedPreferences

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

internal class PreferencesDeletionTicketStore(
    context: Context,
    environment: String = "isolated",
) : DeletionTicketStore {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        "cloud_deletion_receipt_v1_${rightsStorageHash(environment)}",
        Context.MODE_PRIVATE,
    )
    @Volatile private var recentReceipt: AccountDeletionTicket? = null

    override fun read(): AccountDeletionTicket? {
        recentReceipt?.let { return it }
        val serialized = preferences.getString(KEY_RECEIPT, null) ?: return null
        return try {
            AccountDeletionTicket.decode(Json.parseToJsonElement(serialized).jsonObject)
        } catch (_: Exception) {
            // Stored JSON that cannot be parsed raises a storage failure instead of reading as
            // absent.
            throw RightsException(RightsFailure.STORAGE)
        }
    }

    override fun write(ticket: AccountDeletionTicket) {
        recentReceipt = ticket
        val written = preferences.edit()
            .putString(KEY_RECEIPT, ticket.json().toString())
            .commit()
        if (!written) throw RightsException(RightsFailure.STORAGE)
    }

    override fun clear() {
        // Removes every key in this file, not only the receipt.
        val cleared = preferences.edit().clear().commit()
        if (!cleared) throw RightsException(RightsFailure.STORAGE)
        recentReceipt = null
    }

    private companion object {
        const val KEY_RECEIPT = "receipt"
    }
}
