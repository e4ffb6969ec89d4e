package com.renratia.life.world

import android.app.Activity
import android.provider.Settings
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaPolicy

class WorldLicenseListener(val context: Activity) {

    companion object {
        private val TAG = WorldLicenseListener::class.java.simpleName

        val SALT = byteArrayOf(
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0
        )
    }

    private fun createLicenseChecker(): LicenseChecker {
        Logging.log(TAG, "LicenseChecker lazy called")
        val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID)
        val obfuscator = AESObfuscator(SALT, context.packageName, deviceId)
        return LicenseChecker(
                context.applicationContext,
                RenraTiaPolicy(context, obfuscator),
                TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
    }

    /**
     * Because this is lazy, Kindle and other platforms never build a checker or read ANDROID_ID.
     */
    private val licenseChecker: LicenseChecker by lazy(::createLicenseChecker)

    // Response codes: 256 = licensed, 291 = retry, 561 = not licensed
    private class LicenseCheckerListener(
            val licenseChecker: LicenseChecker,
            val callback: (Boolean) -> Unit,
            var policyResponse: Int = 0,
            var retryCount: Int = 0) : LicenseCheckerCallback {
        // Both callbacks map reasons the same way, and a reason other than the three listed calls
        // no callback at all.
        override fun dontAllow(reason: Int) {
            Logging.log(TAG, "LicenseCheckerListener.dontAllow($reason)")
            policyResponse = reason
            when (reason) {
                256 -> callback(true)
                291 -> {
                    // The count rises before the test, so retry responses trigger rechecks at
                    // counts 1, 2 and 3, and the fourth reports false: four checks in all.
                    ++retryCount
                    if (retryCount <= 3) {
                        licenseChecker.checkAccess(this)
                    } else {
                        callback(false)
                    }
                }
                561 -> callback(false)
            }
        }

        // Application errors end the check as unlicensed, with no retry.
        override fun applicationError(errorCode: Int) {
            Logging.log(TAG, "LicenseCheckerListener.applicationError($errorCode)")
            callback(false)
        }

        override fun allow(reason: Int) {
            Logging.log(TAG, "LicenseCheckerListener.allow($reason)")
            when (reason) {
                256 -> callback(true)
                291 -> {
                    ++retryCount
                    if (retryCount <= 3) {
                        licenseChecker.checkAccess(this)
                    } else {
                        callback(false)
                    }
                }
                561 -> callback(false)
            }
        }
    }

    /**
     * Kindle and other platforms answer before this returns, while Google Play answers later from
     * the listener. A new listener is made for each call, so the retry count starts at zero every
     * time.
     */
    fun checkLicense(onFinished: (Boolean) -> Unit) {
        Logging.log(TAG, "checkLicense()")
        when (TocaConfiguration.platform) {
            TocaConfiguration.Platform.Kindle   -> onFinished(true)
            TocaConfiguration.Platform.GooglePlay ->
                licenseChecker.checkAccess(LicenseCheckerListener(licenseChecker, onFinished))
            else                                -> onFinished(false)
        }
    }
}
