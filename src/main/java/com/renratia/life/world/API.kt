/*
 * Talks to the life server and keeps its state in one private SharedPreferences store: the cached
 * platform, the bearer token and a flag set after a successful registration. requestToken looks
 * for a token in prefs, then in WorldNativeBridge, and only then creates an account with POST
 * /accounts. registerInCloud gets a token that way, POSTs a product registration with it, and on
 * 401 forces a new token and may retry once. isLifeServerReachable is a quick TCP probe of the
 * server host. The HTTP calls block the calling thread.
 */
package com.renratia.life.world

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log
import com.renratia.Logging
import com.renratia.TocaConfiguration
import com.renratia.utils.ResourceUtil
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.experimental.runBlocking
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.BasicResponseHandler
import org.apache.http.impl.client.DefaultHttpClient
import org.json.JSONObject

/**
 * Shared tag for every log call in this file.
 */
const val TAG = "com.renratia.life.API"
const val LIFE_SERVER_PREFS = "lifeserver"
const val LIFE_SERVER_DEVICEID = "lifeserver_device"
const val PREFS_PLATFORM_KEY = "life_platform"
const val LIFE_SERVER_URL_KEY = "lifeserver_url"
const val LIFE_SERVER_ACCOUNTID_KEY = "lifeserver_accountid"
const val LIFE_SERVER_HAS_REGISTERED = "lifeserver_hasregistered_on_server"
const val LIFE_SERVER_TOKEN_KEY = "lifeserver_token"
const val LIFE_SERVER_WORLDVERSION_KEY = "com.renratia.world.version"

/**
 * Paths such as "/accounts" are appended directly to this resource string, with no separator
 * handling.
 */
fun getLifeBaseUrl(context:Context):String {
    return ResourceUtil.getResourceString(context, LIFE_SERVER_URL_KEY)
}

/**
 * Prefers the platform name cached in prefs; an empty or unparsable name falls through to
 * TocaConfiguration, whose value then overwrites the cache.
 */
fun getCurrentPlatform(context:Context): TocaConfiguration.Platform {
    if(getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")!!.isNotEmpty()) {
        try {
            // valueOf throws for a name with no matching constant, which lands in the catch below.
            return TocaConfiguration.Platform.valueOf(getLifePrefs(context).getString(PREFS_PLATFORM_KEY, "")!!)
        }
        catch(e:Exception) {
            log(TAG, "Failed to parse platform")
        }
    }

    // No usable stored platform: take it from the configuration and cache it
    TocaConfiguration.init(context)
    val current =  TocaConfiguration.platform
    // commit() writes synchronously, so the next call finds the enum name it just stored.
    getLifePrefs(context).edit().putString(PREFS_PLATFORM_KEY, "$current").commit()
    return current
}

/**
 * True only when a network is active and a TCP connect to the host completes within 1.5 s; a
 * malformed URL, DNS failure or timeout all end in the catch and give false.
 */
fun isLifeServerReachable(context:Context):Boolean {

    try {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo

        // Checked first so no socket is opened while offline.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting) {
            return false
        }

        val host = URL(getLifeBaseUrl(context)).host
        val timeoutMs = 1500
        val sock = Socket()
        // Port 80 is fixed whatever scheme or port the base URL has.
        val sockaddr = InetSocketAddress(host, 80)
        sock.connect(sockaddr, timeoutMs)
        sock.close()
        return true
    } catch (e: Exception) {
        Log.i(TAG, "Super die")
        return false
    }
}

fun getLifePrefs(context:Context): SharedPreferences {
    return context.getSharedPreferences(LIFE_SERVER_PREFS, Context.MODE_PRIVATE)
}

/**
 * A stored id wins; otherwise the SHA-1 of ANDROID_ID is computed, and it is not written back, so
 * it is recomputed on every call.
 */
fun obscureDeviceId(context:Context): String {
    val prefs = getLifePrefs(context)
    var deviceId: String

    if(prefs.getString(LIFE_SERVER_DEVICEID, "")!!.isNotEmpty()) {
        deviceId = prefs.getString(LIFE_SERVER_DEVICEID, "")!!
    }
    else {
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val md = MessageDigest.getInstance("SHA1")
        md.reset()
        val buffer = deviceId.toByteArray(Charsets.UTF_8)
        md.update(buffer)
        val digest = md.digest()

        var hexStr = ""
        for (i in digest.indices) {
            // Adding 0x100 and dropping the first digit gives two lowercase hex digits, e.g. 0x0a
            // -> 0x10a -> "10a" -> "0a", and byte -1 -> 255 -> 511 -> "1ff" -> "ff".
            hexStr += Integer.toString((digest[i].toInt() and 0xff) + 0x100, 16).substring(1)
        }

        deviceId = hexStr
    }
    return deviceId
}

/*
* Only use this from an async operation - makes
* a network call to retrieve a token.
* --
* The token is stored in the lifeserver prefs store
* and handed to WorldNativeBridge as well.
* */
fun requestToken(context: Context, forceRefresh:Boolean = false):String {
    log(TAG, "requestToken(context, $forceRefresh)")

    // Try to find the token in the storred prefs first
    if(!forceRefresh) {
        log(TAG, "requestToken() -> Looking for token in private storage")
        val tokenFromPriv = getLifePrefs(context).getString(LIFE_SERVER_TOKEN_KEY,"")!!
        if(tokenFromPriv.isNotEmpty()) {
            return tokenFromPriv
        }

        log(TAG, "requestToken() -> Looking for token in other life apps")
        val tokenFromOther = WorldNativeBridge.getTokenWithContext(context)
        if(tokenFromOther.isNotEmpty()) {
            // A token found in another app is copied into this app's prefs so later calls return
            // at the first check.
            getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, tokenFromOther).commit()
            return tokenFromOther
        }
    }

    val newAccountUrl = getLifeBaseUrl(context) + "/accounts"

    log(TAG, "requestToken() -> No token found, creating new account at " + newAccountUrl + ".")

    val newAccountJson = "{ " +
            "\"name\": \"Default\", " +
            "\"password\": \"\", " +
            "\"email\": \"\", " +
            "\"deviceId\": \"\" }"

    val registerRequest = HttpPost(newAccountUrl)
    val entity = StringEntity(newAccountJson, "UTF-8")
    entity.setContentType("application/json")
    registerRequest.setEntity(entity)

    val registerClient = DefaultHttpClient()
    // Network exceptions from execute are not caught here and propagate to the caller.
    val registerResponse = registerClient.execute(registerRequest)

    var token = ""

    if(registerResponse == null) {
        log(TAG, "Null response when requesting token from server.")
    }
    else if(registerResponse.statusLine.statusCode != 200) {
        log(TAG, "Unexpected response code when fetching token. Status code: "+registerResponse.statusLine.statusCode+" (" + registerResponse.statusLine.reasonPhrase + ")")
    }
    else {
        log(TAG, "Ok response from server. Will handle token.")
        try {
            // The body must be JSON with a string "token"; a missing key or other type ends in the
            // catch and leaves the token empty.
            token = (JSONObject(BasicResponseHandler().handleResponse(registerResponse)).get("token")) as String
        } catch (ex: Exception) {
            log(TAG, "An exception was thrown when token was fetched: " + ex.message)
            token = ""
        }
    }
    // Runs for every response, but not when execute threw.
    registerClient.connectionManager.shutdown()

    // An empty token is never stored, so the next call asks the server again; a failed forced
    // refresh keeps the old stored token.
    if(token.isNotEmpty()) {
        log(TAG, "Storing token in private prefs.")
        getLifePrefs(context).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()

        WorldNativeBridge.setTokenWithContext(token, context)
    }

    return token
}

/**
 * Returns true only on a 200, which also sets the registered flag in prefs.
 */
fun registerInCloud(context:Context, bundleId:String = context.packageName, retryOnUnauthorized:Boolean = false):Boolean {
    log(TAG, "registerInCloud(context, $bundleId, $retryOnUnauthorized)")
    val url = getLifeBaseUrl(context) + "/products/standalone"
    // JSONObject.quote escapes bundleId so it is a valid JSON string.
    val body: String = "{ " +
            "\"applicationId\": \"com.renratia.tocalifeworld\"," +
            " \"productId\": " + JSONObject.quote(bundleId) + "," +
            " \"store\": \"toca\"" +
            "}"

    // This call is outside the try below, so an exception from requestToken reaches the caller of
    // registerInCloud.
    val token = runBlocking {
        requestToken(context)
    }

    if(token.isEmpty()) {
        Logging.log(TAG, "Failed to login to service. Have no token, aborting request.")
        return false
    }

    val request = HttpPost(url)
    request.addHeader("Authorization", "Bearer " + token)
    log(TAG, "Using Authorization header: Bearer <token>")
    val entity = StringEntity(body, "UTF-8")
    entity.setContentType("application/json")
    request.setEntity(entity)


    try {
        Logging.log(TAG, "Executing request.")
        val client = DefaultHttpClient()
        val response = client.execute(request)

        Logging.log(TAG, "Request executed. Response: " + response?.statusLine.toString())

        if (response == null) {
            log(TAG, "Null HTTP response!?")
            return false
        }
        else {
            when(response.statusLine.statusCode) {
                200 -> {
                    log(TAG, "200 from server, all is good")
                    getLifePrefs(context).edit().putBoolean(LIFE_SERVER_HAS_REGISTERED, true).apply()
                    return true
                }
                401 -> {
                    // The forced refresh replaces the stored token; the retry passes false, so at
                    // most one retry happens.
                    runBlocking {
                        requestToken(context, true)
                    }
                    log(TAG, "Unauthorized at " + getLifeBaseUrl(context)+". Will update token...")
                    if(retryOnUnauthorized) {
                        return registerInCloud(context, bundleId, false)
                    }
                    return false
                }
                else -> {
                    // BasicResponseHandler throws for status 300 and above, so those cases end in
                    // the catch and return false.
                    log(TAG, "Server returned " + response.statusLine.statusCode + ": " + BasicResponseHandler().handleResponse(response))
                    return false
                }
            }
        }

    } catch (ex: Exception) {
        Logging.log(TAG, "ex: " + ex.message)
        Logging.logErrorWithException(TAG, "Exception thrown while registering with IAP server", ex)
    }

    // Reached only after an exception was caught above.
    return false
}
