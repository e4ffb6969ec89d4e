/*
 * Exposes per-device Life server settings (account id, token, device id, registration flag) and
 * app version data to other processes as one-row, one-column cursors. Most of these values live in
 * the preferences returned by getLifePrefs. onCreate must register every path on the lazily built
 * matcher before query or update can dispatch, because unregistered URIs fall to the exception
 * branch. Query reads values, creates the device id on first request, clears stored state on reset
 * and runs cloud registration synchronously. Update overwrites the account id, token or device id,
 * while insert and delete do nothing.
 */
package com.renratia.life.world

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.renratia.Logging
import com.renratia.TocaConfiguration

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.runBlocking

class LifeContentProvider : ContentProvider()
{
	// URIs
	private val AUTHORITY by lazy {
		context!!.packageName + ".LifeContentProvider"
	}

	/**
	 * Stays empty until onCreate adds the paths, so every URI would match NO_MATCH before then.
	 */
	private val matcher by lazy {
		UriMatcher(UriMatcher.NO_MATCH)
	}

	companion object
	{
		private val TAG = LifeContentProvider::class.java.simpleName

		private val ACCOUNTID_PATH = "apps"
		private val ACCOUNTID_STATUS = 1

		private val VERSION_PATH = "version"
		private val VERSION_STATUS = 2

		private val TOKEN_PATH = "token"
		private val TOKEN_STATUS = 3

		private val REDEEM_PATH = "redeem"
		private val REDEEM_STATUS = 4

		private val REGISTER_PATH = "register"
		private val REGISTER_STATUS = 5

		private val DEVICE_PATH = "device"
		private val DEVICE_STATUS = 6

		private val RESET_PATH = "reset"
		private val RESET_STATUS = 7
	}

	override fun onCreate(): Boolean
	{
		matcher.addURI(AUTHORITY, ACCOUNTID_PATH, ACCOUNTID_STATUS)
		matcher.addURI(AUTHORITY, VERSION_PATH, VERSION_STATUS)
		matcher.addURI(AUTHORITY, TOKEN_PATH, TOKEN_STATUS)
		matcher.addURI(AUTHORITY, REDEEM_PATH, REDEEM_STATUS)
		matcher.addURI(AUTHORITY, REGISTER_PATH, REGISTER_STATUS)
		matcher.addURI(AUTHORITY, DEVICE_PATH, DEVICE_STATUS)
		matcher.addURI(AUTHORITY, RESET_PATH, RESET_STATUS)

		return true
	}

	/**
	 * Projection, selection, arguments and sort order are ignored; each matched path builds a
	 * fresh single-cell MatrixCursor.
	 */
	override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor?
	{
		when (matcher.match(uri))
		{
			ACCOUNTID_STATUS ->
			{
				// Column is named accountid although the path is apps, so readers must ask for
				// that column name.
				val cursor = MatrixCursor(arrayOf("accountid"))
				Logging.log(TAG, "ContentProvider URI match for accountid")
				cursor.newRow().add(accountId())
				return cursor
			}
			VERSION_STATUS   ->
			{
				val cursor = MatrixCursor(arrayOf(VERSION_PATH))
				Logging.log(TAG, "ContentProvider URI match for version")
				cursor.newRow().add(version())
				return cursor
			}
			TOKEN_STATUS     ->
			{
				val cursor = MatrixCursor(arrayOf(TOKEN_PATH))
				Logging.log(TAG, "ContentProvider URI match for token")
				cursor.newRow().add(token())
				return cursor
			}
			REDEEM_STATUS    ->
			{
				val cursor = MatrixCursor(arrayOf(REDEEM_PATH))
				Logging.log(TAG, "ContentProvider URI match for redeem")

				// Once the registered flag is true, the answer is "registered" whatever the
				// platform.
				if (getLifePrefs(context!!).getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
					cursor.newRow().add("registered")
				else
					cursor.newRow().add(redeemStatus())

				return cursor
			}
			REGISTER_STATUS  ->
			{
				val cursor = MatrixCursor(arrayOf(REGISTER_PATH))
				val thisContext = context!!
				// runBlocking holds the calling binder thread until registerInCloud finishes on
				// CommonPool, then the Boolean is reported as 1 or 0.
				val success = runBlocking(CommonPool)
				{
					registerInCloud(thisContext)
				}
				cursor.newRow().add(if (success) 1 else 0)
				return cursor
			}
			DEVICE_STATUS    ->
			{
				val cursor = MatrixCursor(arrayOf(DEVICE_PATH))
				Logging.log(TAG, "ContentProvider URI match for device")

				// Check if already stored
				val storedId = getLifePrefs(context!!).getString(LIFE_SERVER_DEVICEID, "")!!
				// An empty default means a missing key counts as not stored, so an id is generated
				// and saved once and reused until reset removes it.
				if (!storedId.isEmpty())
				{
					cursor.newRow().add(storedId)
				}
				else
				{
					// Generate an obscured device id
					val device = obscureDeviceId(context!!)

					// Store this
					getLifePrefs(context!!).edit().putString(LIFE_SERVER_DEVICEID, device).apply()

					cursor.newRow().add(device)
				}

				return cursor
			}
			RESET_STATUS     ->
			{
				val cursor = MatrixCursor(arrayOf(RESET_PATH))
				Logging.log(TAG, "ContentProvider URI match for reset")

				// Clear configuration on this device
				val prefs = getLifePrefs(context!!).edit()
				// Putting null removes the key, so later reads fall back to their defaults: empty
				// strings and false.
				prefs.putBoolean(LIFE_SERVER_HAS_REGISTERED, false)
				prefs.putString(LIFE_SERVER_TOKEN_KEY, null)
				prefs.putString(LIFE_SERVER_DEVICEID, null)

				prefs.putString(LIFE_SERVER_ACCOUNTID_KEY, null)
				prefs.putString(LIFE_SERVER_WORLDVERSION_KEY, null)
				prefs.apply()

				cursor.newRow().add("Ok")

				return cursor
			}
			else             -> throw IllegalArgumentException("Unsupported uri " + uri)
		}
	}

	/**
	 * GooglePlay maps to "launch", Kindle to "simple" and any other platform to "false".
	 */
	private fun redeemStatus(): String
	{
		return when (getCurrentPlatform(context!!))
		{
			TocaConfiguration.Platform.GooglePlay ->
				"launch"
			TocaConfiguration.Platform.Kindle     ->
				"simple"
			else                                  ->
				"false"
		}
	}

	/**
	 * Returns how many values were stored, 1 or 0; null ContentValues, a missing key or an empty
	 * string all give 0, and a non-String value makes the cast throw ClassCastException.
	 */
	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int
	{
		return when (matcher.match(uri))
		{
			ACCOUNTID_STATUS ->
			{
				val accountId = values?.get("accountid") as String? ?: ""

				if (accountId.isEmpty())
					0
				else
				{
					getLifePrefs(context!!).edit().putString(LIFE_SERVER_ACCOUNTID_KEY, accountId).apply()
					1
				}
			}

			TOKEN_STATUS     ->
			{
				val token = values?.get(TOKEN_PATH) as String? ?: ""

				if (token.isEmpty())
					0
				else
				{
					getLifePrefs(context!!).edit().putString(LIFE_SERVER_TOKEN_KEY, token).apply()
					1
				}
			}

			DEVICE_STATUS    ->
			{
				val device = values?.get(DEVICE_PATH) as String? ?: ""

				if (device.isEmpty())
					0
				else
				{
					getLifePrefs(context!!).edit().putString(LIFE_SERVER_DEVICEID, device).apply()
					1
				}
			}

			else             -> throw IllegalArgumentException("Unsupported uri " + uri)
		}
	}

	override fun getType(uri: Uri): String
	{
		// Every URI gets the same MIME type, matched or not.
		return "vnd.android.cursor.item/vnd.$AUTHORITY.item"
	}

	/**
	 * Always reports zero rows deleted, leaving stored values untouched.
	 */
	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int
	{
		// This should be a query (don't delete)
		return 0
	}

	/**
	 * Always returns null, so no row is ever added.
	 */
	override fun insert(uri: Uri, values: ContentValues?): Uri?
	{
		// This should be a query (don't add)
		return null
	}

	private fun token(): String
	{
		return getLifePrefs(context!!).getString(LIFE_SERVER_TOKEN_KEY, "")!!
	}

	private fun accountId(): String
	{
		return getLifePrefs(context!!).getString(LIFE_SERVER_ACCOUNTID_KEY, "")!!
	}

	/**
	 * Bundle.getInt gives 0 when the key is absent; null metaData throws inside try and yields an
	 * empty string.
	 */
	private fun worldversion(): String
	{
		// Pull version number from AndroidManifest.xml
		return try
		{
			val app = context!!.packageManager.getApplicationInfo(context!!.packageName, PackageManager.GET_META_DATA)
			val bundle = app.metaData

			"" + bundle.getInt("com.renratia.world.version")
		}
		catch (e : Exception)
		{
			Log.e(TAG, "Failed to get version from AndroidManifest: " + e.message)
			""
		}
	}

	private fun version(): String
	{
		return try
		{
			// A null versionName fails the non-null assertion, which the catch turns into an empty
			// string.
			context!!.packageManager.getPackageInfo(context!!.packageName, 0).versionName!!
		}
		catch (e : Exception)
		{
			Log.e(TAG, "Failed to get version")
			""
		}
	}
}
