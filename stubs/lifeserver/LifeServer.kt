// Stand-in for the life server, which is not part of this project: a small HTTP server on
// localhost port 80 (lifeserver_url is http://localhost; isLifeServerReachable knocks on port 80).
// POST /accounts makes an account and answers {"token": ...}; POST /products/standalone with
// "Authorization: Bearer <token>" records the body's productId for a known token (200), else 401.
package lifeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object LifeServer {
    /** The products registered under each account's token. */
    val products = ConcurrentHashMap<String, MutableSet<String>>()

    private val server by lazy {
        HttpServer.create(InetSocketAddress("localhost", 80), 0).apply {
            createContext("/accounts") { exchange ->
                val token = UUID.randomUUID().toString()
                products[token] = ConcurrentHashMap.newKeySet()
                respond(exchange, 200, JSONObject().put("token", token).toString())
            }
            createContext("/products/standalone") { exchange ->
                val productIds = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { products[it] }
                if (productIds == null) {
                    respond(exchange, 401, "")
                } else {
                    productIds.add(JSONObject(exchange.requestBody.reader().readText()).getString("productId"))
                    respond(exchange, 200, "")
                }
            }
            start()
        }
    }

    /** Starts the server on the first call; later calls find it running. */
    fun start(): InetSocketAddress = server.address

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
