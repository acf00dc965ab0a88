/*
 * Downloads an APK update on a background coroutine, tracks its progress in a process-wide map
 * keyed by a generated id, and hands the finished file to the system installer through a
 * FileProvider URI. startDownload clears older files, stores a first status and launches
 * performDownload, which streams into a .part file, renames it into place and replaces the record
 * at each step; callers poll queryDownload with the returned id. openInstaller and openDownloads
 * use the record's file or fall back to the newest APK in the cache's updates folder. Redirects
 * are followed by hand, and a downgrade from HTTPS to HTTP is refused.
 */
package com.garverex.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppUpdateInstaller(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing download from cancelling the scope for later ones, and the
     * IO dispatcher suits the blocking network and file calls.
     */
    private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    sealed interface DownloadStatus {
        // progressPercent is null while the server's content length is unknown.
        data class InProgress(
            val progressPercent: Int?,
            val detail: String,
        ) : DownloadStatus
        data class Successful(val uri: Uri) : DownloadStatus
        data class Failed(val message: String) : DownloadStatus
        // Returned by queryDownload for an id with no record.
        data object Missing : DownloadStatus
    }

    /**
     * Only setup errors before the launch surface in this Result; errors during the transfer
     * appear later as a Failed status.
     */
    fun startDownload(downloadUrl: String, versionName: String?): Result<Long> = runCatching {
        // A version of " 2.1 beta" becomes "2.1_beta", giving GarveRex-2.1_beta.apk; a null or
        // blank version gives "latest".
        val safeVersion = sanitiseVersion(versionName)
        val downloadId = downloadIdGenerator.incrementAndGet()
        val targetFile = File(updateDirectory(), "GarveRex-$safeVersion.apk")
        val partialFile = File(updateDirectory(), "GarveRex-$safeVersion.apk.part")
        // Removing a finished file of the same version stops openInstaller from taking the old APK
        // as this download's result.
        targetFile.delete()
        partialFile.delete()

        // Deletes every other file in the updates folder, including other versions and their
        // partial files.
        cleanupOldDownloads(targetFile.name)
        // Stored before the launch so a query made right after this returns sees InProgress rather
        // than Missing.
        downloadRecords[downloadId] = DownloadRecord(
            status = DownloadStatus.InProgress(
                progressPercent = null,
                detail = "Preparing the GarveRex update download...",
            ),
            apkFile = targetFile,
        )

        downloadScope.launch {
            performDownload(
                downloadId = downloadId,
                downloadUrl = downloadUrl,
                partialFile = partialFile,
                targetFile = targetFile,
            )
        }
        downloadId
    }

    fun queryDownload(downloadId: Long): DownloadStatus =
        downloadRecords[downloadId]?.status ?: DownloadStatus.Missing

    fun canRequestPackageInstalls(): Boolean =
        appContext.packageManager.canRequestPackageInstalls()

    fun openUnknownAppsSettings() {
        // NEW_TASK is needed because this starts an activity from the application context.
        appContext.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${appContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun openDownloads() {
        // Prefers a local APK; only when none exists does it open the download web page.
        val apkFile = latestDownloadedApkFile()
        if (apkFile != null) {
            appContext.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        FileProvider.getUriForFile(appContext, authority(), apkFile),
                        APK_MIME_TYPE,
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            return
        }
        appContext.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/garverex"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun openInstaller(downloadId: Long): Result<Unit> = runCatching {
        // Falls back to the newest APK when the record is gone or its file no longer exists, as
        // after a process restart empties the map.
        val apkFile = downloadRecords[downloadId]?.apkFile?.takeIf(File::exists)
            ?: latestDownloadedApkFile()
            ?: error("Downloaded GarveRex APK not found.")

        // getUriForFile throws if no FileProvider with this authority covers the file; runCatching
        // turns that into a failed Result.
        val installUri = FileProvider.getUriForFile(appContext, authority(), apkFile)
        appContext.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(installUri, APK_MIME_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private suspend fun performDownload(
        downloadId: Long,
        downloadUrl: String,
        partialFile: File,
        targetFile: File,
    ) {
        // Any exception, from the connection, the copy or the rename, reaches onFailure.
        runCatching {
            downloadRecords[downloadId] = DownloadRecord(
                status = DownloadStatus.InProgress(
                    progressPercent = null,
                    detail = "Connecting to the GarveRex update server...",
                ),
                apkFile = targetFile,
            )
            val connection = openConnection(downloadUrl)
            connection.useInputStream { input ->
                val totalBytes = connection.contentLengthLong
                partialFile.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var downloadedBytes = 0L
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        // The record is replaced after every read; the concurrent map lets polling
                        // threads see each update.
                        downloadRecords[downloadId] = DownloadRecord(
                            status = DownloadStatus.InProgress(
                                progressPercent = progressPercent(downloadedBytes, totalBytes),
                                detail = progressLabel(downloadedBytes, totalBytes),
                            ),
                            apkFile = targetFile,
                        )
                    }
                    // Flushes the bytes to storage before the rename, so the final name only ever
                    // points to a complete copy.
                    output.fd.sync()
                }
            }
            // A failed rename throws, so the download ends as Failed rather than Successful.
            if (!partialFile.renameTo(targetFile)) {
                throw IOException("GarveRex could not move the downloaded APK into place.")
            }
            downloadRecords[downloadId] = DownloadRecord(
                status = DownloadStatus.Successful(
                    FileProvider.getUriForFile(appContext, authority(), targetFile),
                ),
                apkFile = targetFile,
            )
        }.onFailure { throwable ->
            partialFile.delete()
            // The file is kept in the record only if it exists, for example when the rename worked
            // but building the URI failed.
            downloadRecords[downloadId] = DownloadRecord(
                status = DownloadStatus.Failed(
                    throwable.message ?: "GarveRex update download failed.",
                ),
                apkFile = targetFile.takeIf(File::exists),
            )
        }
    }

    // Follows redirects manually so that relative Location headers resolve against the current URL.
    private fun openConnection(downloadUrl: String): HttpURLConnection {
        var currentUrl = downloadUrl
        // Each pass makes one request, so at most five requests are sent and a chain of five
        // redirects fails.
        repeat(MAX_REDIRECTS) {
            val connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                // Automatic redirects are off so that every hop passes through isAllowedRedirect.
                instanceFollowRedirects = false
                requestMethod = "GET"
                setRequestProperty("User-Agent", "GarveRex/1.0.74")
            }
            val responseCode = connection.responseCode
            if (responseCode in 300..399) {
                val location = connection.getHeaderField("Location")
                    ?: throw IOException("GarveRex update download was redirected without a location.")
                val previousUrl = URL(currentUrl)
                // Resolves a relative Location against the current URL, so a Location of
                // /files/a.apk keeps the current scheme and host.
                val nextUrl = URL(previousUrl, location)
                connection.disconnect()
                if (!isAllowedRedirect(previousUrl, nextUrl)) {
                    throw IOException("GarveRex update download was redirected to an unsupported location.")
                }
                currentUrl = nextUrl.toString()
                return@repeat
            }
            // 1xx, 4xx and 5xx responses all end the download here.
            if (responseCode !in 200..299) {
                val responseMessage = connection.responseMessage ?: "HTTP $responseCode"
                connection.disconnect()
                throw IOException("GarveRex update server returned $responseMessage.")
            }
            // Returned still open; useInputStream disconnects it after reading.
            return connection
        }
        throw IOException("GarveRex update download hit too many redirects.")
    }

    /**
     * Allows only http and https targets, and refuses a move from https to http; a move from http
     * to https is allowed.
     */
    private fun isAllowedRedirect(from: URL, to: URL): Boolean {
        val targetProtocol = to.protocol.lowercase()
        if (targetProtocol != "https" && targetProtocol != "http") return false
        return !(from.protocol.equals("https", ignoreCase = true) && targetProtocol != "https")
    }

    private fun updateDirectory(): File =
        File(appContext.cacheDir, "updates").apply { mkdirs() }

    private fun latestDownloadedApkFile(): File? =
        updateDirectory()
            .listFiles { file -> file.extension.equals("apk", ignoreCase = true) }
            ?.filter(File::exists)
            ?.maxByOrNull { file -> file.lastModified() }

    private fun cleanupOldDownloads(except: String) {
        updateDirectory()
            .listFiles()
            ?.filter { file -> file.name != except && file.name != "$except.part" }
            ?.forEach(File::delete)
    }

    private fun sanitiseVersion(versionName: String?): String {
        val normalised = versionName?.trim().orEmpty().ifBlank { "latest" }
        return normalised.map { char ->
            if (char.isLetterOrDigit() || char == '.' || char == '-' || char == '_') char else '_'
        }.joinToString(separator = "")
    }

    private fun progressPercent(downloadedBytes: Long, totalBytes: Long): Int? =
        if (downloadedBytes >= 0L && totalBytes > 0L) {
            ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
        } else {
            null
        }

    private fun progressLabel(downloadedBytes: Long, totalBytes: Long): String {
        val percent = progressPercent(downloadedBytes, totalBytes)
        return if (percent != null) {
            "Downloading the GarveRex update... $percent%"
        } else {
            "Downloading the GarveRex update..."
        }
    }

    private fun authority(): String = "${appContext.packageName}.fileprovider"

    private fun HttpURLConnection.useInputStream(block: (InputStream) -> Unit) {
        try {
            // The stream closes first, and the connection is then closed in finally even if the
            // block throws.
            inputStream.use(block)
        } finally {
            disconnect()
        }
    }

    /**
     * Pairs the status with the APK file that openInstaller looks up for the same id.
     */
    private data class DownloadRecord(
        val status: DownloadStatus,
        val apkFile: File?,
    )

    private companion object {
        // Held for the process, so the installer of a screen rebuilt during a download (after a
        // rotation, say) still finds it. Ids come from one generator, so no two installers share
        // one.
        val downloadRecords = ConcurrentHashMap<Long, DownloadRecord>()
        /**
         * Seeded with the current time, then raised by one for each download.
         */
        val downloadIdGenerator = AtomicLong(System.currentTimeMillis())
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val CONNECT_TIMEOUT_MILLIS = 15_000
        const val READ_TIMEOUT_MILLIS = 30_000
        const val MAX_REDIRECTS = 5
    }
}
