/*
 * Checks a website for a newer APK of the app: it first reads a JSON metadata file under the page
 * URL and, if that cannot be fetched or parsed as a JSON object, scans the page's HTML for .apk
 * links. Both paths share one timestamp and feed the same test, isNewerVersion, which trusts a
 * numeric version code first, then compares version parts, and last checks whether the download
 * link mentions the current version name. HTTP requests go through fetchText, and relative links
 * are resolved against the page URL. Any exception from the page fetch ends up as a failed Result.
 */
package com.garverex.app.data.update

import com.garverex.app.domain.model.AppUpdateCheckResult
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WebsiteAppUpdateDataSource(
    private val pageUrl: String = ""
) : AppUpdateDataSource {

    /**
     * Runs on the IO dispatcher because fetchText blocks, and runCatching turns any thrown
     * exception into a failed Result instead of propagating it.
     */
    override suspend fun checkForUpdate(
        currentVersionCode: Int,
        currentVersionName: String
    ): Result<AppUpdateCheckResult> = withContext(Dispatchers.IO) {
        runCatching {
            val normalizedPageUrl = pageUrl
                .trim()
                .ifBlank { "" }
                .trimEnd(*charArrayOf())
            // Taken once, so both the JSON and HTML results report the same check time.
            val checkedAtEpochMillis = System.currentTimeMillis()

            // Prefer the update.json metadata; fall back to scanning the page for APK links.
            val metadata = fetchTextOrNull("$normalizedPageUrl/update.json")?.let { metadataJson ->
                parseJsonResult(
                    jsonText = metadataJson,
                    sourcePageUrl = normalizedPageUrl,
                    currentVersionCode = currentVersionCode,
                    currentVersionName = currentVersionName,
                    checkedAtEpochMillis = checkedAtEpochMillis
                )
            }

            // The page is fetched only when metadata is null; if that fetch fails, its exception
            // becomes the failed Result.
            metadata ?: parseHtmlResult(
                html = fetchText(normalizedPageUrl),
                sourcePageUrl = normalizedPageUrl,
                currentVersionCode = currentVersionCode,
                currentVersionName = currentVersionName,
                checkedAtEpochMillis = checkedAtEpochMillis
            )
        }
    }

    /**
     * Returns null only when the text is not a JSON object, so a valid but empty object still
     * yields a result and stops the HTML fallback.
     */
    private fun parseJsonResult(
        jsonText: String,
        sourcePageUrl: String,
        currentVersionCode: Int,
        currentVersionName: String,
        checkedAtEpochMillis: Long
    ): AppUpdateCheckResult? {
        val json = runCatching { JSONObject(jsonText) }.getOrNull() ?: return null
        // optInt gives 0 for a missing or non-numeric key, so zero or negative codes count as
        // absent.
        val latestVersionCode = json.optInt("versionCode").takeIf { it > 0 }
        val latestVersionName = json.optString("versionName").takeIf { it.isNotBlank() }
        // apkUrl wins over downloadUrl, and a relative value is resolved against the page URL.
        val downloadUrl = json.optString("apkUrl").ifBlank { json.optString("downloadUrl") }
            .takeIf { it.isNotBlank() }
            ?.let { resolveUrl(sourcePageUrl, it) }
        val releaseNotes = json.optString("notes").takeIf { it.isNotBlank() }
        // With versionCode 42 and a current code of 41, this is true without looking at the names.
        val isUpdateAvailable = isNewerVersion(
            candidateVersionCode = latestVersionCode,
            candidateVersionName = latestVersionName,
            currentVersionCode = currentVersionCode,
            currentVersionName = currentVersionName,
            fallbackSource = downloadUrl
        )

        return AppUpdateCheckResult(
            sourcePageUrl = sourcePageUrl,
            checkedAtEpochMillis = checkedAtEpochMillis,
            updateAvailable = isUpdateAvailable,
            latestVersionName = latestVersionName,
            latestVersionCode = latestVersionCode,
            downloadUrl = downloadUrl,
            releaseNotes = releaseNotes,
            detail = when {
                isUpdateAvailable && latestVersionName != null -> "GarveRex update $latestVersionName is available."
                isUpdateAvailable -> "A newer GarveRex APK is available."
                else -> "GarveRex is already on the latest available build."
            }
        )
    }

    private fun parseHtmlResult(
        html: String,
        sourcePageUrl: String,
        currentVersionCode: Int,
        currentVersionName: String,
        checkedAtEpochMillis: Long
    ): AppUpdateCheckResult {
        // Each captured href is resolved to an absolute URL, and the index records its order of
        // appearance on the page.
        val apkCandidates = APK_LINK_REGEX.findAll(html)
            .map { match -> resolveUrl(sourcePageUrl, match.groupValues[1]) }
            .mapIndexed { index, url ->
                val versionName = extractVersionName(url)
                ApkCandidate(
                    url = url,
                    versionName = versionName,
                    versionCode = extractVersionCode(versionName),
                    index = index
                )
            }
            .toList()

        // Picks the highest parsed version; between equal versions the later link wins, and an
        // empty list gives null.
        val latestCandidate = apkCandidates.maxWithOrNull(::compareCandidates)
        if (latestCandidate == null) {
            // Only the detail is set, so every other field keeps the constructor's defaults.
            return AppUpdateCheckResult(
                sourcePageUrl = sourcePageUrl,
                checkedAtEpochMillis = checkedAtEpochMillis,
                detail = "No APK link was found on the GarveRex update page."
            )
        }

        // A link's file name gives a version name only: its parts are compared with the app's
        // version name, since a code built from them is no app version code.
        val isUpdateAvailable = isNewerVersion(
            candidateVersionCode = null,
            candidateVersionName = latestCandidate.versionName,
            currentVersionCode = currentVersionCode,
            currentVersionName = currentVersionName,
            fallbackSource = latestCandidate.url
        )

        return AppUpdateCheckResult(
            sourcePageUrl = sourcePageUrl,
            checkedAtEpochMillis = checkedAtEpochMillis,
            updateAvailable = isUpdateAvailable,
            latestVersionName = latestCandidate.versionName,
            latestVersionCode = latestCandidate.versionCode,
            downloadUrl = latestCandidate.url,
            detail = when {
                isUpdateAvailable && latestCandidate.versionName != null -> {
                    "GarveRex update ${latestCandidate.versionName} is available."
                }
                isUpdateAvailable -> "A newer GarveRex APK was found on the update page."
                else -> "GarveRex is already on the latest APK found on the update page."
            }
        )
    }

    /**
     * Follows redirects, allows 12 seconds each to connect and to read, and throws
     * IllegalStateException for any non-2xx status; the finally block disconnects on success and
     * on failure alike.
     */
    private fun fetchText(url: String): String {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 12000
                readTimeout = 12000
                requestMethod = "GET"
                setRequestProperty("User-Agent", USER_AGENT)
                connect()
            }

            if (connection.responseCode !in 200..299) {
                error("GarveRex update check failed with HTTP ${connection.responseCode}.")
            }

            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Swallows any failure, which is what lets checkForUpdate fall back to scanning the HTML.
     */
    private fun fetchTextOrNull(url: String): String? = runCatching {
        fetchText(url)
    }.getOrNull()

    private fun resolveUrl(baseUrl: String, candidateUrl: String): String {
        return runCatching {
            val baseUri = URI(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            baseUri.resolve(candidateUrl).toString()
        }.getOrElse { candidateUrl }
    }

    private fun extractVersionName(url: String): String? {
        return VERSION_REGEX.find(url)
            ?.value
            ?.removePrefix("")
            ?.replace('_', '.')
            ?.replace('-', '.')
    }

    private fun extractVersionCode(versionName: String?): Int? {
        val parts = parseVersionParts(versionName) ?: return null
        // Packs each part into three decimal digits: [1, 2, 3] becomes 1002003. Longer lists or
        // parts of 1000 or more can overlap or exceed the Int range.
        return parts.fold(0) { acc, part -> (acc * 1000) + part }
    }

    /**
     * Candidates without parsable parts sort below any that have them.
     */
    private fun compareCandidates(left: ApkCandidate, right: ApkCandidate): Int {
        val versionNameComparison = compareVersionParts(parseVersionParts(left.versionName), parseVersionParts(right.versionName))
        if (versionNameComparison != 0) return versionNameComparison
        return left.index.compareTo(right.index)
    }

    private fun isNewerVersion(
        candidateVersionCode: Int?,
        candidateVersionName: String?,
        currentVersionCode: Int,
        currentVersionName: String,
        fallbackSource: String?
    ): Boolean {
        // A known code decides outright; names are consulted only when it is null.
        if (candidateVersionCode != null) {
            return candidateVersionCode > currentVersionCode
        }

        val candidateParts = parseVersionParts(candidateVersionName)
        val currentParts = parseVersionParts(currentVersionName)
        if (candidateParts != null && currentParts != null) {
            return compareVersionParts(candidateParts, currentParts) > 0
        }

        // Last resort when either side has no numeric parts: the candidate counts as newer unless
        // its URL contains the current name. For example, current 1.4 against app-1.4.apk gives
        // false.
        return fallbackSource != null && !fallbackSource.contains(currentVersionName)
    }

    private fun parseVersionParts(raw: String?): List<Int>? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return value
            .split(*charArrayOf())
            .mapNotNull { part -> part.filter { char -> char.isDigit() }.takeIf { it.isNotEmpty() }?.toIntOrNull() }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * A null list sorts lowest, and missing trailing parts count as 0, so [1, 2] equals [1, 2, 0]
     * and [1, 10] beats [1, 9].
     */
    private fun compareVersionParts(left: List<Int>?, right: List<Int>?): Int {
        if (left == null && right == null) return 0
        if (left == null) return -1
        if (right == null) return 1

        val maxParts = maxOf(left.size, right.size)
        for (index in 0 until maxParts) {
            val leftValue = left.getOrElse(index) { 0 }
            val rightValue = right.getOrElse(index) { 0 }
            if (leftValue != rightValue) {
                return leftValue.compareTo(rightValue)
            }
        }
        return 0
    }

    /**
     * Holds one APK link from the page; index is its position in page order and breaks ties
     * between equal versions.
     */
    private data class ApkCandidate(
        val url: String,
        val versionName: String?,
        val versionCode: Int?,
        val index: Int
    )

    private companion object {
        /**
         * Sent as the User-Agent header on every request made by fetchText.
         */
        private const val USER_AGENT = "GarveRexUpdater/1.0"

        /**
         * Captures a single- or double-quoted href value ending in .apk, optionally followed by a
         * query string, matching case-insensitively.
         */
        private val APK_LINK_REGEX = Regex(
            pattern = "href\\s*=\\s*[\"']([^\"']+?\\.apk(?:\\?[^\"']*)?)[\"']",
            option = RegexOption.IGNORE_CASE
        )

        private val VERSION_REGEX = Regex(
            pattern = "",
            option = RegexOption.IGNORE_CASE
        )
    }
}
