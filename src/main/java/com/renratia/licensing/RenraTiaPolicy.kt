package com.renratia.licensing

import android.content.Context
import com.google.android.vending.licensing.Obfuscator
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ResponseData

/**
 * Keeps the last licence server response in its own SharedPreferences, obfuscated, and allows
 * access only when that response is LICENSED.
 */
class RenraTiaPolicy(context: Context, private val obfuscator: Obfuscator) : Policy {
    private val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    /**
     * Declared after prefs because readLastResponse reads it during construction; swapping the two
     * would touch an uninitialized field.
     */
    private var lastResponse = readLastResponse()

    override fun processServerResponse(response: Int, rawData: ResponseData?) {
        lastResponse = response
        prefs.edit().putString(LAST_RESPONSE_KEY, obfuscator.obfuscate(response.toString(), LAST_RESPONSE_KEY)).commit()
    }

    override fun allowAccess(): Boolean {
        return lastResponse == Policy.LICENSED
    }

    private fun readLastResponse(): Int {
        // With nothing stored, and below with a value that fails to decode or is not a number, the
        // result is RETRY, which allowAccess denies.
        val stored = prefs.getString(LAST_RESPONSE_KEY, null) ?: return Policy.RETRY
        return try {
            obfuscator.unobfuscate(stored, LAST_RESPONSE_KEY).toInt()
        } catch (e: Exception) {
            Policy.RETRY
        }
    }

    companion object {
        private const val PREFS_FILE = "com.renratia.licensing.RenraTiaPolicy"
        private const val LAST_RESPONSE_KEY = "lastResponse"
    }
}
