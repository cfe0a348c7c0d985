// Stand-in for the app's update server and its video site, on this machine only:
//   GET /update.json  -> the update information, read anew from a file at each request
//   GET /old/...      -> 301 redirect to <newSite>, for the site address auto-detection
//   anything else     -> 200 with a small page
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StubServer(private val updateJson: File, private val newSite: String = "") {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            when {
                path == "/update.json" && updateJson.isFile -> {
                    val body = updateJson.readBytes()
                    exchange.responseHeaders.add("Content-Type", "application/json")
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
                path.startsWith("/old") && newSite.isNotEmpty() -> {
                    exchange.responseHeaders.add("Location", newSite)
                    exchange.sendResponseHeaders(301, -1)
                }
                path == "/update.json" -> exchange.sendResponseHeaders(404, -1)
                else -> {
                    val body = "<html><body>stub site</body></html>".toByteArray()
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            }
            exchange.close()
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
