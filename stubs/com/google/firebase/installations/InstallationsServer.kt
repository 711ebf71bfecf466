// Stand-in for the installations server (a web service this machine cannot reach): on this machine's loopback
// interface, it answers each POST /installations with a new installation id made from the app id in the request.
package com.google.firebase.installations

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject

class InstallationsServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    private var registrations = 0

    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/installations") { exchange ->
            val appId = JSONObject(exchange.requestBody.reader().readText()).getString("appId")
            val fid = UUID.nameUUIDFromBytes("$appId/${++registrations}".toByteArray())
            val body = JSONObject().put("fid", fid.toString()).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
