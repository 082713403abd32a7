/*
 * STAND-IN: the remote settings server, on loopback. It answers GET ?id=<managerId> with that
 * app's settings from stubs/settings.json, and 404 for an app it does not know.
 */
package settingsserver

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class SettingsServer(port: Int = 0) : AutoCloseable {
    private val apps = JsonParser.parseString(File("stubs/settings.json").readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String
        get() = "http://" + server.address.hostString + ":" + server.address.port + "/settings"

    init {
        server.createContext("/settings") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val app = apps.get(query["id"])
            val body = (app?.toString() ?: "Unknown app").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (app == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
