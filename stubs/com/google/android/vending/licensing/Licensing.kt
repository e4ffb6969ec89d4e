// Stand-in for the licensing library, which no package registry serves: the members this project
// calls, written from their callers. Its licence server always refuses.
package com.google.android.vending.licensing

import android.content.Context
import android.util.Base64
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

interface Policy {
    fun processServerResponse(response: Int, rawData: ResponseData?)
    fun allowAccess(): Boolean

    companion object {
        const val LICENSED = 0x100
        const val NOT_LICENSED = 0x231
        const val RETRY = 0x123
    }
}

class ResponseData

interface Obfuscator {
    fun obfuscate(original: String, key: String): String
    fun unobfuscate(obfuscated: String, key: String): String
}

/** AES with a key derived from the salt, the package name and the device id. */
class AESObfuscator(salt: ByteArray, applicationId: String, deviceId: String?) : Obfuscator {
    private val secret = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256)).encoded, "AES")

    private fun cipher(mode: Int) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, secret, IvParameterSpec(ByteArray(16)))
    }

    override fun obfuscate(original: String, key: String): String {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal((key + original).toByteArray()), Base64.NO_WRAP)
    }

    override fun unobfuscate(obfuscated: String, key: String): String {
        val plain = String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)))
        if (!plain.startsWith(key)) throw GeneralSecurityException("Stored under another key")
        return plain.substring(key.length)
    }
}

interface LicenseCheckerCallback {
    fun allow(reason: Int)
    fun dontAllow(reason: Int)
    fun applicationError(errorCode: Int)
}

class LicenseChecker(context: Context, private val policy: Policy, encodedPublicKey: String) {
    /** The licence server always answers NOT_LICENSED; the policy then decides. */
    fun checkAccess(callback: LicenseCheckerCallback) {
        // Unlike the library's LicenseChecker, which answers allow(LICENSED) at once when the
        // policy already allows access and otherwise replies asynchronously, this always records
        // NOT_LICENSED first and calls back synchronously.
        policy.processServerResponse(Policy.NOT_LICENSED, null)
        if (policy.allowAccess()) callback.allow(Policy.NOT_LICENSED) else callback.dontAllow(Policy.NOT_LICENSED)
    }
}
