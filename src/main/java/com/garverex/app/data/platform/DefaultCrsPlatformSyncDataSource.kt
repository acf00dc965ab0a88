/*
 * Connects the app to a remote CRS platform with an authorization-code login flow, then pushes
 * daily summaries to it and pulls a current BioTime reading from it over HttpURLConnection.
 * Connection data that must persist (pending state, token and expiry, pulled BioTime, timestamps,
 * last error) is written to SettingsDataStore. An in-memory StateFlow holds a CrsPlatformSyncState
 * that buildState rebuilds from the settings and that stored record after each operation. The
 * expected order is prepareConnection, then completeAuthorization with the browser callback, then
 * any number of syncNow calls; disconnect clears the stored connection. Failures are saved as
 * lastError and shown in the flow, while the returned Result carries the exception.
 */
package com.garverex.app.data.platform

import android.net.Uri
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.domain.model.AppSettings
import com.garverex.app.domain.model.CrsPlatformBiotimeSnapshot
import com.garverex.app.domain.model.CrsPlatformSyncState
import com.garverex.app.domain.model.CrsSyncDirection
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.domain.model.StoredCrsPlatformConnection
import com.garverex.app.util.DateUtils
import com.garverex.app.util.PatentRhythmMath
import com.garverex.app.util.TimeUtils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONException
import org.json.JSONObject

/**
 * Every public operation runs its blocking work on ioDispatcher. Each one ends by publishing a new
 * state, so observers see the result of the most recent call.
 */
class DefaultCrsPlatformSyncDataSource(
    private val settingsDataStore: SettingsDataStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : CrsPlatformSyncDataSource {
    /**
     * Starts as a default state and changes only when a method of this class assigns it. Changes
     * made to the store from elsewhere appear here only after refresh or another operation runs.
     */
    private val _syncState = MutableStateFlow(CrsPlatformSyncState())

    override fun observeSyncState(): StateFlow<CrsPlatformSyncState> = _syncState.asStateFlow()

    /**
     * Rebuilds the published state from one read of the stored connection. It makes no network
     * call, so it is cheap to run whenever the settings change.
     */
    override suspend fun refresh(settings: AppSettings) {
        _syncState.value = buildState(
            settings = settings,
            stored = settingsDataStore.platformConnectionFlow.first(),
        )
    }

    /**
     * Returns the authorization URL for the caller to open in a browser. It does not start the
     * browser itself.
     */
    override suspend fun prepareConnection(settings: AppSettings): Result<String> = withContext(ioDispatcher) {
        val validationError = validateSettings(settings)
        if (validationError != null) {
            settingsDataStore.setPlatformLastError(validationError)
            val stored = settingsDataStore.platformConnectionFlow.first()
            // The copy places the new error into the published state. This avoids depending on
            // whether the store's flow has already emitted the write.
            _syncState.value = buildState(settings, stored.copy(lastError = validationError))
            return@withContext Result.failure(IllegalStateException(validationError))
        }

        // The 32-character hex value is the anti-forgery state. It is saved so that
        // completeAuthorization can check that the callback belongs to this request.
        val authState = UUID.randomUUID().toString().replace("-", "")
        settingsDataStore.setPlatformPendingAuthState(authState)
        settingsDataStore.setPlatformLastError(null)

        // The redirect URI goes through the same normalisation as in exchangeToken. The token
        // request must send the same redirect value that the authorize request sent.
        val authorizationUri = Uri.parse(joinUrl(settings.platformBaseUrl, AUTHORIZE_PATH)).buildUpon()
            .appendQueryParameter("client_id", settings.platformClientId)
            .appendQueryParameter("redirect_uri", normaliseRedirectUri(settings.platformRedirectUri))
            .appendQueryParameter("scope", READ_BIOTIME_SCOPE)
            .appendQueryParameter("state", authState)
            .build()
            .toString()

        // The fields just written are copied into the stored value, so the published state shows
        // the pending authorization straight away.
        val stored = settingsDataStore.platformConnectionFlow.first().copy(pendingAuthState = authState, lastError = null)
        _syncState.value = buildState(settings, stored)
        Result.success(authorizationUri)
    }

    override suspend fun completeAuthorization(
        callbackUri: Uri,
        settings: AppSettings,
    ): Result<CrsPlatformSyncState> = withContext(ioDispatcher) {
        // Checks run in a fixed order: a server-reported error, then a missing pending state, then
        // a state mismatch, then a missing code. Only after all of them pass is the code exchanged
        // for a token.
        val result = runCatching {
            val stored = settingsDataStore.platformConnectionFlow.first()
            val pendingState = stored.pendingAuthState
            val returnedState = callbackUri.getQueryParameter("state")
            val errorText = callbackUri.getQueryParameter("error")
            if (!errorText.isNullOrBlank()) {
                throw IllegalStateException("CRS platform access was not granted: $errorText")
            }
            check(!pendingState.isNullOrBlank()) {
                "CRS platform authorization was not started from this GarveRex install."
            }
            check(returnedState == pendingState) {
                "CRS platform authorization state did not match. Please try again."
            }

            val code = callbackUri.getQueryParameter("code")
                ?: throw IllegalStateException("CRS platform callback did not include an authorization code.")
            val tokenResponse = exchangeToken(settings, code)
            // Assume a 30-day token lifetime when the server omits expires_in.
            val expiresIn = tokenResponse.optLong("expires_in", 30L * 24L * 60L * 60L)
            // expires_in is in seconds. For example, 3600 adds 3,600,000 ms to the current time.
            // The 30-day default is 2,592,000 seconds.
            val expiresAt = System.currentTimeMillis() + (expiresIn * 1000L)
            val scope = tokenResponse.optString("scope", READ_BIOTIME_SCOPE)
            // optString returns an empty string when the key is absent. The check below therefore
            // rejects both a missing token and a blank one.
            val accessToken = tokenResponse.optString("access_token")
            check(accessToken.isNotBlank()) { "CRS platform token response did not include an access token." }

            // The token is saved before the optional pull. If the pull then fails, the Result is a
            // failure even though the token stays stored and usable.
            settingsDataStore.setPlatformAuthToken(accessToken, expiresAt, scope)
            settingsDataStore.setPlatformPendingAuthState(null)
            settingsDataStore.setPlatformLastError(null)

            // Only a pull happens during authorization. The push timestamp is carried over
            // unchanged from the stored record.
            var lastPullEpochMillis = stored.lastPullEpochMillis
            if (settings.platformSyncDirection.includesPull) {
                val pulledBiotime = pullCurrentBiotime(
                    baseUrl = settings.platformBaseUrl,
                    accessToken = accessToken,
                )
                lastPullEpochMillis = pulledBiotime.receivedAtEpochMillis
                settingsDataStore.setPlatformPulledBiotime(
                    bioTime = pulledBiotime.bioTimeNow,
                    anchorBioTime = pulledBiotime.anchorBioTime,
                    anchorUpdatedAtEpochMillis = pulledBiotime.anchorUpdatedAtEpochMillis,
                    freshness = pulledBiotime.freshness,
                )
            }
            settingsDataStore.setPlatformSyncMetadata(
                lastSyncEpochMillis = System.currentTimeMillis(),
                lastPullEpochMillis = lastPullEpochMillis,
                lastPushEpochMillis = stored.lastPushEpochMillis,
            )
            // The store is read again so that the returned state reflects every write made above.
            buildState(settings, settingsDataStore.platformConnectionFlow.first())
        }
        // Clearing the pending state means a later attempt must go through prepareConnection
        // again.
        result.exceptionOrNull()?.let { error ->
            settingsDataStore.setPlatformPendingAuthState(null)
            settingsDataStore.setPlatformLastError(error.message ?: "CRS platform authorization failed.")
            val stored = settingsDataStore.platformConnectionFlow.first()
            _syncState.value = buildState(settings, stored.copy(lastError = error.message ?: stored.lastError))
        }
        result.onSuccess { state ->
            _syncState.value = state
        }
        result
    }

    /**
     * Preconditions are a stored token that has not expired. The push runs before the pull, so a
     * failed push throws before any pull is attempted.
     */
    override suspend fun syncNow(
        settings: AppSettings,
        latestSnapshot: DailySummarySnapshot?,
        normalisedInput: NormalisedRhythmInput?,
    ): Result<CrsPlatformSyncState> = withContext(ioDispatcher) {
        val result = runCatching {
            val stored = settingsDataStore.platformConnectionFlow.first()
            val accessToken = stored.accessToken
                ?: throw IllegalStateException("CRS platform is not connected yet.")
            // A token whose expiry has passed is rejected here instead of being sent to the
            // server.
            check(isTokenUsable(stored)) { "CRS platform access has expired. Please reconnect." }

            var lastPushEpochMillis = stored.lastPushEpochMillis
            var lastPullEpochMillis = stored.lastPullEpochMillis
            val now = System.currentTimeMillis()

            if (settings.platformSyncDirection.includesPush) {
                // When the direction includes push, a missing snapshot fails the whole sync. This
                // happens even if a pull was also due.
                val snapshot = latestSnapshot
                    ?: throw IllegalStateException("No local daily summary is available to send yet.")
                pushDailySummary(
                    settings = settings,
                    accessToken = accessToken,
                    snapshot = snapshot,
                    normalisedInput = normalisedInput,
                )
                // The push time is the moment captured before the request was sent, not the moment
                // it finished.
                lastPushEpochMillis = now
            }

            if (settings.platformSyncDirection.includesPull) {
                val pulledBiotime = pullCurrentBiotime(
                    baseUrl = settings.platformBaseUrl,
                    accessToken = accessToken,
                )
                // The pull time is the moment the response was received, taken in
                // pullCurrentBiotime.
                lastPullEpochMillis = pulledBiotime.receivedAtEpochMillis
                settingsDataStore.setPlatformPulledBiotime(
                    bioTime = pulledBiotime.bioTimeNow,
                    anchorBioTime = pulledBiotime.anchorBioTime,
                    anchorUpdatedAtEpochMillis = pulledBiotime.anchorUpdatedAtEpochMillis,
                    freshness = pulledBiotime.freshness,
                )
            }

            settingsDataStore.setPlatformLastError(null)
            settingsDataStore.setPlatformSyncMetadata(
                lastSyncEpochMillis = System.currentTimeMillis(),
                lastPullEpochMillis = lastPullEpochMillis,
                lastPushEpochMillis = lastPushEpochMillis,
            )
            buildState(settings, settingsDataStore.platformConnectionFlow.first())
        }
        result.exceptionOrNull()?.let { error ->
            settingsDataStore.setPlatformLastError(error.message ?: "CRS platform sync failed.")
            val stored = settingsDataStore.platformConnectionFlow.first()
            _syncState.value = buildState(settings, stored.copy(lastError = error.message ?: stored.lastError))
        }
        result.onSuccess { state ->
            _syncState.value = state
        }
        result
    }

    /**
     * The published state is replaced by a plain default carrying only the disabled message. It is
     * not rebuilt from settings, so refresh is needed to show configured values again.
     */
    override suspend fun disconnect(): Result<Unit> = withContext(ioDispatcher) {
        val result = runCatching {
            settingsDataStore.clearPlatformConnection()
        }
        result.onSuccess {
            _syncState.value = CrsPlatformSyncState(
                detail = "CRS platform sync is disabled in GarveRex.",
            )
        }
        result
    }

    /**
     * Reads only the in-memory state and does no I/O. A connected source counts as available even
     * when enabled is false.
     */
    override fun getStatus(enabled: Boolean): DataSourceStatus {
        val state = _syncState.value
        val available = state.connected || (enabled && state.isConfigured)
        // The first matching tier wins. For example, a connected two-way source with a pulled
        // snapshot and a pull-capable direction scores 10, not 8.
        val qualityContribution = when {
            state.connected && state.latestBiotimeSnapshot != null && state.syncDirection.includesPull -> 10
            state.connected && state.syncDirection == CrsSyncDirection.TWO_WAY -> 8
            state.connected -> 5
            enabled && state.isConfigured -> 2
            else -> 0
        }
        return DataSourceStatus(
            type = DataSourceType.CRS_PLATFORM_SYNC,
            enabled = enabled,
            available = available,
            lastSyncEpochMillis = state.lastSyncEpochMillis,
            qualityContribution = qualityContribution,
            detail = state.detail,
        )
    }

    /**
     * Sends the client secret in the form body, not in an Authorization header. The redirect value
     * must match the one used in prepareConnection.
     */
    private suspend fun exchangeToken(
        settings: AppSettings,
        code: String,
    ): JSONObject {
        val url = joinUrl(settings.platformBaseUrl, TOKEN_PATH)
        val body = buildFormData(
            "grant_type" to "authorization_code",
            "code" to code,
            "client_id" to settings.platformClientId,
            "client_secret" to settings.platformClientSecret,
            "redirect_uri" to normaliseRedirectUri(settings.platformRedirectUri),
        )
        return executeJsonRequest(
            url = url,
            method = "POST",
            body = body,
            contentType = "application/x-www-form-urlencoded",
        )
    }

    /**
     * Only biotime_now is required. The anchor fields, freshness and minutes_since_anchor are
     * optional, and minutes_since_anchor defaults to 0.
     */
    private suspend fun pullCurrentBiotime(
        baseUrl: String,
        accessToken: String,
    ): CrsPlatformBiotimeSnapshot {
        val json = executeJsonRequest(
            url = joinUrl(baseUrl, BIOTIME_NOW_PATH),
            method = "GET",
            headers = mapOf("Authorization" to "Bearer $accessToken"),
        )
        val receivedAtEpochMillis = System.currentTimeMillis()
        // A missing or blank value throws. A value that cannot be parsed even after padding throws
        // DateTimeParseException from parseLocalTime.
        val bioTimeNow = json.optString("biotime_now")
            .takeIf(String::isNotBlank)
            ?.let(::parseLocalTime)
            ?: throw IllegalStateException("CRS platform did not return a usable BioTime value.")

        return CrsPlatformBiotimeSnapshot(
            bioTimeNow = bioTimeNow,
            anchorBioTime = json.optString("anchor_biotime")
                .takeIf(String::isNotBlank)
                ?.let(::parseLocalTime),
            anchorUpdatedAtEpochMillis = json.optString("anchor_updated_at_utc")
                .takeIf(String::isNotBlank)
                ?.let(::parseInstantMillis),
            minutesSinceAnchor = json.optInt("minutes_since_anchor", 0),
            freshness = json.optString("freshness").takeIf(String::isNotBlank),
            receivedAtEpochMillis = receivedAtEpochMillis,
        )
    }

    /**
     * Reference and biological times are derived locally from the snapshot before upload. The
     * server response is read but discarded.
     */
    @Throws(JSONException::class)
    private suspend fun pushDailySummary(
        settings: AppSettings,
        accessToken: String,
        snapshot: DailySummarySnapshot,
        normalisedInput: NormalisedRhythmInput?,
    ) {
        val sleepMidpointTime = TimeUtils.minutesToLocalTime(snapshot.sleepMidpointMinutes)
        val referenceTime = PatentRhythmMath.referenceTime(sleepMidpoint = sleepMidpointTime)
        val standardTime = TimeUtils.minutesToLocalTime(snapshot.standardTimeMinutes)
        val biologicalTime = PatentRhythmMath.biologicalTimeFromCrs(
            referenceTime = referenceTime,
            crsScore = snapshot.crsScore,
            currentClockTime = standardTime,
        )
        // With org.json, putting a Kotlin null removes the key, so absent sleep values are left
        // out of the payload. Putting JSONObject.NULL instead sends an explicit JSON null.
        val payload = JSONObject().apply {
            put("date", DateUtils.formatIso(snapshot.date))
            put("privacy_mode", if (settings.privacyModeEnabled) "high" else "standard")
            put("ReferenceTime", referenceTime.toString())
            put("BiologicalTime", biologicalTime.toString())
            put("BioTimeMidpoint", biologicalTime.toString())
            put("", snapshot.crsScore)
            put("CRSmin", 0)
            put("CRSmax", 100)
            // Hours are converted to minutes. For example, 7.5 becomes 450.0.
            put("sleep_duration", snapshot.sleepDurationHours?.times(60.0))
            put("sleep_midpoint", snapshot.sleepMidpointMinutes)
            put("sleep_regularity_7d", normalisedInput?.sleepRegularityScore)
            put("sleep_regularity_14d", normalisedInput?.sleepRegularityScore)
            put("steps", normalisedInput?.stepsCount ?: JSONObject.NULL)
            put("activity_minutes", normalisedInput?.activityMinutes ?: JSONObject.NULL)
            // The night-specific HRV score is used when present, otherwise the general HRV score,
            // otherwise null. The light-exposure fields below follow the same fallback.
            put("HRV_night", normalisedInput?.nightHrvScore ?: normalisedInput?.hrvScore ?: JSONObject.NULL)
            put("", normalisedInput?.dayHrvScore ?: normalisedInput?.hrvScore ?: JSONObject.NULL)
            put("LE_morning", normalisedInput?.morningLightExposureScore ?: normalisedInput?.lightExposureScore ?: JSONObject.NULL)
            put("LE_evening", normalisedInput?.eveningLightExposureScore ?: normalisedInput?.lightExposureScore ?: JSONObject.NULL)
            // Offset in minutes for the device's zone at send time, not at the snapshot date. For
            // example, +05:30 gives 19800 / 60 = 330.
            put("timezone_offset", ZonedDateTime.now().offset.totalSeconds / 60)
            put("data_coverage_pct", snapshot.dataQualityScore)
        }
        executeJsonRequest(
            url = joinUrl(settings.platformBaseUrl, UPLOAD_DAILY_PATH),
            method = "POST",
            headers = mapOf("Authorization" to "Bearer $accessToken"),
            body = payload.toString(),
            contentType = "application/json",
        )
    }

    /**
     * Returns the parsed JSON body of a 2xx response. Any other status throws with the server's
     * message when one can be extracted.
     */
    private suspend fun executeJsonRequest(
        url: String,
        method: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        contentType: String? = null,
    ): JSONObject = withContext(ioDispatcher) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The 15-second limit applies separately to connecting and to reading.
            connectTimeout = NETWORK_TIMEOUT_MILLIS
            readTimeout = NETWORK_TIMEOUT_MILLIS
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            if (contentType != null) {
                setRequestProperty("Content-Type", contentType)
            }
            // Output is enabled only when there is a body, so GET requests send no request body.
            doOutput = body != null
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val responseCode = connection.responseCode
            // On error statuses the body comes from errorStream, which can be null. In that case
            // the response text becomes empty.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                throw IllegalStateException(
                    extractErrorMessage(responseText) ?: "CRS platform request failed with HTTP $responseCode.",
                )
            }
            // An empty 2xx body yields an empty object. A non-JSON 2xx body throws JSONException.
            if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            // The connection is disconnected on both success and failure.
            connection.disconnect()
        }
    }

    /**
     * Combines user settings with the stored connection. It does no I/O and reads the clock only
     * for the token and anchor calculations.
     */
    private fun buildState(
        settings: AppSettings,
        stored: com.garverex.app.domain.model.StoredCrsPlatformConnection,
    ): CrsPlatformSyncState {
        val tokenUsable = isTokenUsable(stored)
        val latestBiotimeSnapshot = stored.lastBioTime?.let {
            CrsPlatformBiotimeSnapshot(
                bioTimeNow = it,
                anchorBioTime = stored.lastAnchorBioTime,
                anchorUpdatedAtEpochMillis = stored.lastAnchorUpdatedAtEpochMillis,
                minutesSinceAnchor = stored.lastAnchorUpdatedAtEpochMillis?.let { anchor ->
                    ((System.currentTimeMillis() - anchor) / 60_000L).coerceAtLeast(0L).toInt()
                } ?: 0,
                freshness = stored.lastFreshness,
                receivedAtEpochMillis = stored.lastPullEpochMillis ?: stored.lastSyncEpochMillis ?: System.currentTimeMillis(),
            )
        }
        // The first matching case wins. For example, a pending authorization is reported even
        // while an older token is still usable.
        val detail = when {
            !settings.platformSyncEnabled -> "CRS platform sync is disabled in GarveRex."
            !isConfigured(settings) -> {
                "Ask your CRS portal admin to register GarveRex in /admin/register_client.php, then enter the base URL, client ID, and client secret here."
            }
            stored.pendingAuthState != null -> "CRS platform authorization is waiting for the browser callback."
            tokenUsable && latestBiotimeSnapshot != null -> {
                "CRS platform connected. ${directionLabel(settings.platformSyncDirection)} is active and a pulled BioTime snapshot is available."
            }
            tokenUsable -> {
                "CRS platform connected. ${directionLabel(settings.platformSyncDirection)} is active and ready to sync."
            }
            stored.accessToken != null && !tokenUsable -> {
                "CRS platform token has expired. Reconnect to continue syncing."
            }
            // A stored error appears in detail only when no earlier case matched. It is always
            // exposed in the lastError field.
            stored.lastError != null -> stored.lastError
            else -> "CRS platform is configured but not connected yet."
        }

        return CrsPlatformSyncState(
            enabled = settings.platformSyncEnabled,
            baseUrl = settings.platformBaseUrl,
            clientId = settings.platformClientId,
            clientSecret = settings.platformClientSecret,
            redirectUri = normaliseRedirectUri(settings.platformRedirectUri),
            syncDirection = settings.platformSyncDirection,
            preference = settings.platformSyncPreference,
            connected = tokenUsable,
            tokenScope = stored.tokenScope,
            tokenExpiresAtEpochMillis = stored.tokenExpiresAtEpochMillis,
            pendingAuthState = stored.pendingAuthState,
            lastSyncEpochMillis = stored.lastSyncEpochMillis,
            lastPullEpochMillis = stored.lastPullEpochMillis,
            lastPushEpochMillis = stored.lastPushEpochMillis,
            lastError = stored.lastError,
            detail = detail,
            latestBiotimeSnapshot = latestBiotimeSnapshot,
        )
    }

    /**
     * Unlike validateSettings, this does not check the URL scheme or the redirect URI.
     */
    private fun isConfigured(settings: AppSettings): Boolean {
        return settings.platformBaseUrl.isNotBlank() &&
            settings.platformClientId.isNotBlank() &&
            settings.platformClientSecret.isNotBlank()
    }

    /**
     * A token without a stored expiry is treated as never expiring.
     */
    private fun isTokenUsable(stored: com.garverex.app.domain.model.StoredCrsPlatformConnection): Boolean {
        return !stored.accessToken.isNullOrBlank() &&
            (stored.tokenExpiresAtEpochMillis == null || stored.tokenExpiresAtEpochMillis > System.currentTimeMillis())
    }

    /**
     * Checks are made in order and only the first failing message is returned; null means the
     * settings passed every check.
     */
    private fun validateSettings(settings: AppSettings): String? {
        if (settings.platformBaseUrl.isBlank()) {
            return "Enter the CRS platform base URL first. Your admin can copy it from the CRS portal root."
        }
        if (!settings.platformBaseUrl.startsWith("http://") && !settings.platformBaseUrl.startsWith("https://")) {
            return "The CRS platform base URL must start with http:// or https://."
        }
        if (settings.platformClientId.isBlank()) {
            return "Enter the CRS platform client ID first. It is created in /admin/register_client.php."
        }
        if (settings.platformClientSecret.isBlank()) {
            return "Enter the CRS platform client secret first. The portal shows it only once when the client is created."
        }
        if (settings.platformRedirectUri.isBlank()) {
            return "Enter the CRS platform redirect URI first."
        }
        return null
    }

    /**
     * Strips any query and fragment first. A blank value, or any path at or under the app's own
     * callback, collapses to that fixed callback. Any other URI only loses its trailing slashes.
     */
    private fun normaliseRedirectUri(rawValue: String): String {
        val base = rawValue.trim()
            .substringBefore('?')
            .substringBefore('#')
            .trim()
        if (base.isBlank()) {
            return "garverex://oauth/crs"
        }

        if (
            base.equals("garverex://oauth/crs/auth", ignoreCase = true) ||
            base.startsWith("garverex://oauth/crs/", ignoreCase = true) ||
            base.equals("garverex://oauth/crs", ignoreCase = true)
        ) {
            return "garverex://oauth/crs"
        }

        return base.trimEnd('/')
    }

    /**
     * Each endpoint constant starts with a slash, so trimming the base's trailing slashes avoids a
     * double slash.
     */
    private fun joinUrl(baseUrl: String, endpointPath: String): String =
        baseUrl.trimEnd('/') + endpointPath

    /**
     * Builds a URL-encoded form body. URLEncoder encodes spaces as '+', as form encoding expects.
     */
    private fun buildFormData(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (name, value) ->
            "${encode(name)}=${encode(value)}"
        }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Prefers a non-blank "message" field from a JSON body. Otherwise it returns the first 180
     * characters of the raw text.
     */
    private fun extractErrorMessage(responseText: String): String? {
        if (responseText.isBlank()) return null
        val json = runCatching { JSONObject(responseText) }.getOrNull()
        return json?.optString("message")?.takeIf(String::isNotBlank) ?: responseText.take(180)
    }

    /**
     * If the first parse fails, the value is left-padded to five characters. For example, "7:30"
     * becomes "07:30"; a value that still fails throws.
     */
    private fun parseLocalTime(raw: String): LocalTime =
        try {
            LocalTime.parse(raw)
        } catch (_: DateTimeParseException) {
            val padded = raw.padStart(5, '0')
            LocalTime.parse(padded)
        }

    /**
     * Unparseable timestamps become null, so a bad anchor time does not fail the whole pull.
     */
    private fun parseInstantMillis(raw: String): Long? =
        runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()

    /**
     * Produces the user-facing direction name used inside the connected detail messages.
     */
    private fun directionLabel(direction: CrsSyncDirection): String =
        when (direction) {
            CrsSyncDirection.PULL_FROM_PLATFORM -> "Pull from platform"
            CrsSyncDirection.PUSH_TO_PLATFORM -> "Push to platform"
            CrsSyncDirection.TWO_WAY -> "Two-way sync"
        }

    /**
     * Endpoint paths are appended to the configured base URL by joinUrl. The timeout is in
     * milliseconds.
     */
    private companion object {
        const val AUTHORIZE_PATH = "/connect/authorize.php"
        const val BIOTIME_NOW_PATH = "/api/v1/biotime/now.php"
        const val NETWORK_TIMEOUT_MILLIS = 15_000
        const val READ_BIOTIME_SCOPE = "read:biotime"
        const val TOKEN_PATH = "/connect/token.php"
        const val UPLOAD_DAILY_PATH = "/api/upload_daily.php"
    }
}
