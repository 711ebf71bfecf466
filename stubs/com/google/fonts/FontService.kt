// Stand-in for the web font service, which this machine can't reach: an HTTP server on the loopback interface
// that serves the font list (webfonts), the family metadata (metadata/fonts) and the font files (fonts/<file>),
// each computed from the catalogue and the folder of font files that it is given.
package com.google.fonts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * [catalogue] holds one object per family: family, category, subsets, dateAdded, popularity, trending, files
 * (variant to file name in [folder]) and fonts (style key to its properties).
 */
class FontService(private val catalogue: JsonArray, private val folder: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** How many times the font list was asked for. */
    val listRequests = AtomicInteger()

    val url get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/webfonts") { exchange ->
            listRequests.incrementAndGet()
            val items = catalogue.map { it.jsonObject }.map { family ->
                val files = family["files"]!!.jsonObject
                buildJsonObject {
                    put("family", family["family"]!!)
                    put("variants", JsonArray(files.keys.map(::JsonPrimitive)))
                    put("subsets", family["subsets"]!!)
                    put("version", "v1")
                    put("lastModified", family["dateAdded"]!!)
                    put("files", JsonObject(files.mapValues { JsonPrimitive(url + "fonts/" + it.value.jsonPrimitive.content) }))
                    put("category", family["category"]!!)
                    put("kind", "webfonts#webfont")
                }
            }
            answer(exchange, buildJsonObject { put("kind", "webfonts#webfontList"); put("items", JsonArray(items)) })
        }
        server.createContext("/metadata/fonts") { exchange ->
            val families = catalogue.mapIndexed { index, family ->
                JsonObject(family.jsonObject.filterKeys { it != "files" } + ("lastModified" to family.jsonObject["dateAdded"]!!) +
                    ("defaultSort" to JsonPrimitive(index)))
            }
            answer(exchange, buildJsonObject { put("familyMetadataList", JsonArray(families)) })
        }
        server.createContext("/fonts/") { exchange ->
            val file = File(folder, exchange.requestURI.path.substringAfterLast('/'))
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().copyTo(it) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun answer(exchange: HttpExchange, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
