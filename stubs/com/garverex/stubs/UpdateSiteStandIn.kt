// Stand-in for the app's update website (the page WebsiteAppUpdateDataSource reads and the APK host
// AppUpdateInstaller downloads from), which cannot be had here. It serves the files of one folder over
// HTTP on a loopback port: a try puts update.json and an APK file into that folder.
package com.garverex.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateSiteStandIn(private val folder: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The page URL to give the app, without a trailing slash. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.trimStart('/')
            val file = File(folder, name).canonicalFile
            val found = name.isNotEmpty() && file.isFile && file.parentFile == folder.canonicalFile
            if (!found) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val type = when (file.extension.lowercase()) {
                    "json" -> "application/json"
                    "apk" -> "application/vnd.android.package-archive"
                    "html", "htm" -> "text/html"
                    else -> "application/octet-stream"
                }
                exchange.responseHeaders.add("Content-Type", type)
                // a fixed length sets Content-Length, from which the installer shows its progress (-1: empty body)
                exchange.sendResponseHeaders(200, file.length().takeIf { it > 0 } ?: -1)
                exchange.responseBody.use { body -> file.inputStream().use { it.copyTo(body) } }
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** A try: `main <folder> [port]` serves the folder and prints the base URL. */
fun main(args: Array<String>) {
    val folder = File(args.getOrElse(0) { "." })
    val site = UpdateSiteStandIn(folder, args.getOrNull(1)?.toInt() ?: 0)
    println(site.baseUrl)
}
