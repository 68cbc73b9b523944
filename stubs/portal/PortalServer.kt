// Stand-in for the portal's update server (portal.example), which can't be had here: it serves a body as
// /app/update.json over HTTP on 127.0.0.1, handing the serving on to the JDK's com.sun.net.httpserver.
package portal

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object PortalServer {

    /** Serves [json] on a free port and answers the URL of /app/update.json. */
    fun serve(json: String): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/app/update.json") { exchange ->
            val body = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/app/update.json"
    }
}
