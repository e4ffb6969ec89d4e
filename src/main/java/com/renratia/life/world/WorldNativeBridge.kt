/*
 * Connects the Unity player to other installed apps that expose a LifeContentProvider. It finds
 * them by scanning the provider authorities of installed packages and talks to them through
 * content URIs ending in /redeem, /register and /token. The token lives in the prefs returned by
 * getLifePrefs: getTokenWithContext reads it and falls back to same-signer providers, and
 * setTokenWithContext writes it and pushes it to every same-signer provider. Redeeming either
 * queries a provider's register path directly or starts a StandaloneRedeemActivity for a result,
 * with this object registered on EventBus until onActivityResult unregisters it. Most calls use
 * UnityPlayer.currentActivity as their context, so they need a live activity.
 */
package com.renratia.life.world

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Process

import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.events.Events
import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.runBlocking

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject

object WorldNativeBridge {
    val TAG = WorldNativeBridge::class.java.simpleName
    /**
     * This suffix is searched for inside provider authorities, and lookups by bundle id build
     * authorities as the bundle id, a dot, then this name.
     */
    val CONTENT_PROVIDER_NAME = "LifeContentProvider"

    /**
     * This method will attempt to launch an Activity in a Standalone app if one is found.
     */
    fun launchRedeem(bundleId: String) {
        log(TAG, "launchRedeem($bundleId)")
        launchStandaloneApp(bundleId)
    }

    /**
     * This method will attempt to perform a simple redeem from a Standalone app's contentprovider if one is found.
     */
    fun simpleRedeem(bundleId: String): Boolean {
        log(TAG, "simpleRedeem($bundleId)")
        return contentProviderRedeem(bundleId)
    }

    /**
     * Registers the app on the Life api with a requested token, unless it has already registered.
     * Only done on Google Play and Kindle.
     */
    fun register() {
        // On any other platform the method returns without logging anything.
        if (TocaConfiguration.platform == TocaConfiguration.Platform.GooglePlay || TocaConfiguration.platform == TocaConfiguration.Platform.Kindle) {
            val context = UnityPlayer.currentActivity

            val prefs = getLifePrefs(context)
            // The flag defaults to false, so a device that never stored it goes on to register.
            val hasRegisteredOnServer = prefs.getBoolean(LIFE_SERVER_HAS_REGISTERED, false)
            if (hasRegisteredOnServer) {
                log(TAG, "App has already registered on server, will not register on server again")
                return
            }

            // The work runs on a background pool and the caller returns at once; the registration
            // result is only logged and never reaches the caller.
            async(CommonPool) {
                // runBlocking waits for requestToken inside the background coroutine, so the empty
                // check below sees its finished result.
                val token = runBlocking {
                    requestToken(context)
                }
                if(token.isEmpty()) {
                    Logging.logWarning(TAG, "register() -> Cannot register, failed to get valid token. Token was empty.")
                    return@async
                }
                log(TAG, "register() -> Registering Standalone ${context.packageName} on Life api with token.")
                // retryOnUnauthorized is passed as true, and the returned value is only logged.
                val success = registerInCloud(context, retryOnUnauthorized = true)
                log(TAG, "register() -> Using science to measure the success rate on API registration -> $success")

            }
        }
    }

    /**
     * Tries to find and redeem apps with simple redeem status and redeems them automatically.
     */
    fun redeemAllSimpleRedeems() {
        log(TAG, "redeemAllSimpleRedeems()")
        val context = UnityPlayer.currentActivity

        /*
         * Collect the authority of all installed Life contentproviders that have "simple" redeem active.
         */
        val redeemableSimpleBundles = ArrayList<String>()
        // GET_PROVIDERS fills PackageInfo.providers; packages with no providers give null and
        // mapNotNull drops them.
        context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).mapNotNull {
            it.providers
        }.flatMap {
            it.asList()
        }.filter { providerInfo ->
            providerInfo.authority?.contains(".$CONTENT_PROVIDER_NAME") ?: false
        }.forEach {
            // A failure on one provider is swallowed, so the scan moves on to the next one.
            try {
                log(TAG, "redeemAllSimpleRedeems() -> Found a content provider (${it.authority}. Will launch silent redeem flow.")
                // The status is the first column of the first row; a null cursor or an empty
                // result gives an empty string, which falls into the else branch.
                val redeemStatus = context.contentResolver.query(Uri.parse("content://${it.authority}/redeem"), null, null, null, null).getStringValue("")
                when (redeemStatus) {
                    "simple" -> {
                        // Authorities are collected rather than package names, because the second
                        // pass matches on authority.
                        redeemableSimpleBundles.add(it.authority)
                    }
                    else -> {
                        log(TAG, "redeemAllSimpleRedeems() -> Cannot simple redeem ${it.authority}. Redeem status: $redeemStatus")
                    }
                }
            } catch (ex: Exception) {
            }
        }

        log(TAG, "redeemAllSimpleRedeems() -> Found installed and redeemable apps: $redeemableSimpleBundles")

        /*
         * Go through all found simple redemable apps and trigger the register().
         */

        context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).mapNotNull {
            it.providers
        }.flatMap {
            it.asList()
        }.filter { providerInfo ->
            redeemableSimpleBundles.contains(providerInfo.authority)
        }.forEach {
            // This second pass rescans the installed packages and queries /register only for the
            // authorities collected above; a failure on one is swallowed.
            try {
                log(TAG, "redeemAllSimpleRedeems() -> Will silently redeem: ${it.authority}.")
                val isSuccess = context.contentResolver.query(Uri.parse("content://${it.authority}/register"), null, null, null, null).getBooleanValue(false)
                log(TAG, "redeemAllSimpleRedeems() -> Is good? $isSuccess")

            } catch (ex: Exception) {
            }
        }
    }


    /**
     * This method will attempt to query the contentprovider in the Standalone app and return the redeem status if one is found.
     */
    fun appStatus(bundleIds: String): String {
        log(TAG, "appStatus($bundleIds)")

        try {

            // An empty argument returns before JSON parsing; malformed JSON or a non-string entry
            // throws and is caught below, which also returns "{}".
            if (bundleIds.isEmpty()) {
                return "{}"
            }
            // For example, the input ["a.b","c.d"] gives the list [a.b, c.d]; an empty array makes
            // the range 0..-1 empty, so the list is empty.
            val appBundles = JSONArray(bundleIds)
            val bundleIdsInJson = (0..appBundles.length() - 1).map {
                appBundles.get(it) as String
            }
            val context = UnityPlayer.currentActivity

            // Only packages that are both requested and installed are kept, in the package
            // manager's order.
            val installedApps = context.packageManager.getInstalledApplications(
                    PackageManager.GET_META_DATA).filter {
                bundleIdsInJson.contains(it.packageName)
            }.map {
                it.packageName
            }
            log(TAG, "appStatus() -> found ${installedApps.size} installed apps")
            if (installedApps.isEmpty()) {
                return "{}"
            }

            // Each installed bundle maps to its redeem status, and a failed query maps it to an
            // empty string. If a.b reports simple and c.d throws, the result is
            // {"a.b":"simple","c.d":""}.
            val pairs = installedApps.map { bundleId ->

                try {
                    // The authority is built as the bundle id plus ".LifeContentProvider", not
                    // read from the package's provider list.
                    bundleId to context.contentResolver.query(Uri.parse("content://$bundleId.$CONTENT_PROVIDER_NAME/redeem"), null, null, null, null).getStringValue("")
                } catch (ex: Exception) {
                    bundleId to ""
                }
            }.toMap()
            return JSONObject(pairs).toString()

        } catch (ex: Exception) {
            Logging.logErrorWithException(TAG, "Exception thrown when getting app status for $bundleIds. Ex: ${ex.message}", ex)
            return "{}"
        }
    }

    /**
     * Returns the token for the current activity.
     */
    fun getToken(): String {
        return getTokenWithContext(UnityPlayer.currentActivity)
    }

    /**
     * Returns the stored token, or else the first non-empty token found in the LifeContentProvider of another app with the same signer.
     */
    fun getTokenWithContext(context: Context = UnityPlayer.currentActivity): String {
        log(TAG, "getToken()")

        val currentToken = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY, "")!!
        // A stored non-empty token is returned without looking at any provider.
        if (currentToken.isNotEmpty()) {
            return currentToken
        } else {
            return try {
                // map on a list is eager, so every package with providers is checked before the
                // first non-empty token is picked.
                context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).mapNotNull {
                    it.providers
                }.map { arr ->
                    log(TAG, "Will check providerinfos for legit contentprovider..")
                    var token = ""
                    try {
                        // first throws when no provider in this package has a matching authority
                        // and signer; the catch then leaves the token empty for this package.
                        arr.first { providerInfo ->
                            (providerInfo.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) &&
                                    isSameSigner(context, providerInfo.packageName)
                        }.let { providerInfo ->
                            log(TAG, "Fetching token from ${providerInfo.authority}")
                            token = context.contentResolver.query(Uri.parse("content://${providerInfo.authority}/token"), null, null, null, null).getStringValue("")
                        }
                    } catch (ex: Exception) {
                    }
                    token
                }.first {
                    it.isNotEmpty()
                }
            } catch (ex: Exception) {
                log(TAG, "getToken() -> Failed to get propagated token.")
                ""
            }
        }
    }

    /**
     * Stores the token and propagates it to other Life Standalones if they exist in this device.
     */
    fun setToken(token: String) {
        log(TAG, "setToken()")
        setTokenWithContext(token, UnityPlayer.currentActivity)
    }

    fun setTokenWithContext(token: String, context: Context) {
        log(TAG, "setToken()")
        // The local copy is written before propagation starts, so it is saved even if every
        // provider update fails.
        getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()

        // Every provider whose authority contains the name and whose package passes isSameSigner
        // is updated.
        context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).mapNotNull {
            it.providers
        }.flatMap {
            it.asList()
        }.filter { providerInfo ->
            (providerInfo.authority?.contains(CONTENT_PROVIDER_NAME) ?: false) &&
                    isSameSigner(context, providerInfo.packageName)
        }.forEach { providerInfo ->
            try {
                log(TAG, "Propagating token to provider Auth: ${providerInfo.authority}, Name: ${providerInfo.name}, Package: ${providerInfo.packageName}")
                val values = ContentValues(1)
                values.put("token", token)
                // A single "token" value is sent to the /token path with an empty selection; a
                // failure is logged for that provider and the loop continues.
                context.contentResolver.update(Uri.parse("content://${providerInfo.authority}/token"), values, "", arrayOf<String>())
            } catch (ex: Exception) {
                Logging.logError(TAG, "Failed to update token for provider with authority: ${providerInfo.authority}, name: ${providerInfo.name}, package: ${providerInfo.packageName}: ${ex.message}")
            }
        }
    }

    /**
     * Should receive a result based on user scenario after the exiting Activity closes.
     */
    @Subscribe
    fun onActivityResult(event: Events.OnActivityResultEvent) {
        log(TAG, "Received result from activity: Requestcode: ${event.requestCode}, Resultcode: ${event.resultCode}")

        // Unregistering on the first result pairs with the registration in launchStandaloneApp, so
        // each launch leaves the subscriber attached only until one result arrives.
        EventBus.getDefault().unregister(this)
    }

    private fun contentProviderRedeem(bundleId: String): Boolean {
        log(TAG, "contentProviderRedeem($bundleId)")

        val context = UnityPlayer.currentActivity

        context.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).mapNotNull {
            it.providers
        }.flatMap {
            it.asList()
        }.filter {
            // The match uses contains, so an authority with extra text before the bundle id also
            // matches.
            it.authority?.contains("$bundleId.$CONTENT_PROVIDER_NAME") ?: false
        }.forEach {
            try {
                log(TAG, "Found a content provider (${it.authority}. Will launch silent redeem flow.")
                // Returns on the first matching provider whose query does not throw; a thrown
                // query moves on to the next match, and with no match the method returns false.
                return context.contentResolver.query(Uri.parse("content://${it.authority}/register"), null, null, null, null).getBooleanValue(false)

            } catch (ex: Exception) {
            }
        }
        return false
    }

    private fun launchStandaloneApp(bundleId: String) {
        log(TAG, "launchStandaloneApp($bundleId)")
        val context = UnityPlayer.currentActivity

        // getPackageInfo throws NameNotFoundException when the bundle is not installed; nothing
        // here catches it, so it reaches the caller of launchRedeem.
        val packageInfo: PackageInfo = context.packageManager.getPackageInfo(bundleId, PackageManager.GET_ACTIVITIES)
        var startActivity: ActivityInfo? = null
        // A package with no activities yields an empty array, so startActivity stays null and
        // nothing is launched.
        for (activity: ActivityInfo in packageInfo.activities ?: arrayOf()) {
            // Only the first activity whose class name ends with StandaloneRedeemActivity is used.
            if (activity.name.endsWith("StandaloneRedeemActivity")) {
                startActivity = activity
                break
            }
        }

        startActivity?.let {
            log(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")
            val compName = ComponentName(it.applicationInfo.packageName,
                    it.name)
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.component = compName
            //We expect a result back from the started Activity.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
            log(TAG, "launchStandaloneApp -> Will start activity from pid: ${Process.myPid()}")
            // The activity is started for a result with request code 100, while the EventBus
            // registration above stays in place until onActivityResult runs.
            context.startActivityForResult(intent, 100)

        }
    }

    /**
     * A null package name counts as not matching; otherwise both packages must return
     * SIGNATURE_MATCH from checkSignatures.
     */
    private fun isSameSigner(context: Context, packageName: String?): Boolean {
        if (packageName == null) {
            return false
        }
        return context.packageManager.checkSignatures(context.packageName, packageName) == PackageManager.SIGNATURE_MATCH
    }

    /**
     * Reads column 0 of the first row and always closes a non-null cursor; a null cursor or a
     * cursor with no rows returns def.
     */
    private fun Cursor?.getStringValue(def: String): String {
        this?.let {
            var result = def
            if (it.moveToFirst()) {
                result = it.getString(0)
            }
            it.close()
            return result
        }
        return def
    }

    private fun Cursor?.getBooleanValue(def: Boolean): Boolean {
        this?.let {
            var result = def
            if (it.moveToFirst()) {
                // Only an int of exactly 1 counts as true; 0, 2 or any other value gives false
                // even when def is true, and def applies only when there is no row.
                result = it.getInt(0) == 1
            }
            it.close()
            return result
        }
        return def
    }
}
