// Stand-in for the ticketing server that ControlAcceso talks to, which can't be had here: on JDK's
// HttpServer at 127.0.0.1, a free port. It serves the APK download (the file's address, then the file,
// 404 while it has none), takes log uploads and keeps every request it got for the tests.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class TicketingServer(var apk: ByteArray? = null) {
    class Request(val headers: Headers, val body: String)

    var apkBytesMissing = 0L
    val requests = CopyOnWriteArrayList<Request>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address = "127.0.0.1:${server.address.port}"

    init {
        server.createContext("/apims/tickantel-controlacceso/admin/apk/descarga") {
            answer(it, "http://$address/apims/apk/TA_Control_Acceso.apk".toByteArray())
        }
        server.createContext("/apims/apk/") { answer(it, apk, apkBytesMissing) }
        server.createContext("/apims/tickantel-controlacceso/ca/logs") { answer(it, ByteArray(0)) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, body: ByteArray?, missing: Long = 0) = exchange.use {
        requests += Request(it.requestHeaders, it.requestBody.readBytes().decodeToString())
        val bytes = body ?: ByteArray(0)
        it.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size + missing)
        it.responseBody.write(bytes)
    }
}
