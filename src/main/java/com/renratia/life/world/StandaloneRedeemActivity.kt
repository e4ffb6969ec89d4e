/*
 * Shows an animated loader while it checks the app's entitlement in the background, then hands its
 * caller a "status" extra of "ok" or "failed" and closes. onCreate chooses a path from
 * TocaConfiguration.platform. On Google Play, a license check through WorldLicenseListener runs
 * first and continues to registration only if it passes. On Kindle, registration starts directly,
 * and any other platform fails at once. Registration asks for a token, then calls registerInCloud
 * and stores a flag in the life preferences when that call succeeds.
 */
package com.renratia.life.world

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.plugins.jarfilereader.R
import com.renratia.utils.ViewUtil

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.runBlocking

import kotterknife.bindView

class StandaloneRedeemActivity : Activity() {

    val textView: TextView by bindView(R.id.redeem_text)
    val loader: ImageView by bindView(R.id.redeem_loading_indicator)

    override fun onCreate(savedInstanceState: Bundle?) {
        log(TAG, "onCreate()")
        super.onCreate(savedInstanceState)

        // Must run before the background task reads TocaConfiguration.platform.
        TocaConfiguration.init(this)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.activity_standalone_redeem)

        loadFont()

        // The cast below only works if this drawable resource is an animation list.
        loader.setBackgroundResource(R.drawable.redeem_loader_animation)
        val anim = loader.background as AnimationDrawable
        anim.start()

        // The platform branch runs off the main thread, so every path reaches setResultAndFinish
        // from a background thread.
        async(CommonPool) {
            when (TocaConfiguration.platform) {
                TocaConfiguration.Platform.GooglePlay -> {
                    log(TAG, "Will validate google play")
                    validateGooglePlay()
                }

                TocaConfiguration.Platform.Kindle -> {
                    log(TAG, "Will register async")
                    registerAsync()
                }
                else -> {
                    log(TAG, "Unknown platform, will just abort")
                    setResultAndFinish(false)
                }
            }
        }
    }

    /**
     * runBlocking waits on each suspend call in turn, so registerInCloud runs only after a
     * non-empty token has come back. An empty token, or any exception from either call, ends with
     * a failed result.
     */
    private fun registerAsync() {
        async(CommonPool) {
            try {
                log(TAG, "Calling requestToken")
                val token = runBlocking { requestToken(this@StandaloneRedeemActivity) }
                if (token.isNotEmpty()) {
                    log(TAG, "Calling registerInCloud with " + packageName)
                    val success = runBlocking { registerInCloud(this@StandaloneRedeemActivity, packageName, true) }
                    // The preference flag is written only on a true result, so a failed
                    // registration leaves it as it was.
                    if (success) {
                        getLifePrefs(this@StandaloneRedeemActivity).edit()
                                .putBoolean(LIFE_SERVER_HAS_REGISTERED, true)
                                .apply()
                    }
                    setResultAndFinish(success)
                } else {
                    log(TAG, "Failed to request token....")
                    setResultAndFinish(false)
                }
            } catch (ex: Exception) {
                log(TAG, "Ouch, something just died: " + ex.message)
                setResultAndFinish(false)
            }
            // Runs on every path, after finish has already been requested.
            log(TAG, "Done executing async http requests.")
        }
    }

    /**
     * Both outcomes use result code 200, so the caller has to read the "status" extra to tell
     * success from failure.
     */
    internal fun setResultAndFinish(status: Boolean) {
        log(TAG, "setResultAndFinish($status)")
        val result = Intent()
        result.putExtra("status", if (status) "ok" else "failed")
        setResult(200, result)
        finish()
    }

    private fun validateGooglePlay() {
        log(TAG, "validateGooglePlay()")
        val licenseCheck = WorldLicenseListener(this)
        // A passing check continues into registration, and a failing one closes the screen with
        // "failed" straight away.
        licenseCheck.checkLicense { status ->
            log(TAG, "licensecheck returns with: " + status)

            if (status) {
                registerAsync()
            } else {
                setResultAndFinish(false)
            }
        }
    }

    /**
     * If the asset cannot be loaded, the error is logged and the text view keeps its default
     * typeface.
     */
    private fun loadFont() {
        log(TAG, "loadFont()")
        try {
            val font = Typeface.createFromAsset(assets, "fonts/vag_rounded_bold.ttf")
            textView.typeface = font
            val paint = textView.paint
            // Adds subpixel and linear text flags with OR, so the flags the paint already has are
            // kept.
            paint.flags = paint.flags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
            paint.isAntiAlias = true
        } catch (e: RuntimeException) {
            Logging.logErrorWithException(TAG, "Failed to load custom font", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        log(TAG, "onDestroy()")
    }

    override fun onPause() {
        super.onPause()
        log(TAG, "onPause()")
    }

    override fun onResume() {
        super.onResume()
        log(TAG, "onResume()")
        // Immersive mode is applied again on every resume.
        ViewUtil.enableImmersive(this)
    }

    companion object {

        val TAG = StandaloneRedeemActivity::class.java.simpleName

        val IS_VALIDATED_ON_SERVER = "is_validated_on_server"
    }
}
