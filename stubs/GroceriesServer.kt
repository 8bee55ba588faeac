// STAND-IN: not the real groceries server, which can't be had here. A small working replacement,
// written from Api.kt's calls alone, that keeps lists and items in memory. The tests start it on
// a free loopback port; main() starts it alone (see the README).
package org.velsatra.groceries.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class GroceriesServer(port: Int = 0) {
    private class StoredList(val id: Int, var name: String, val secret: String)

    private class StoredItem(val id: Int, val listId: Int, var text: String, var checked: Boolean)

    // Ends a request with this status.
    private class Status(val code: Int) : Exception()

    private val lists = mutableMapOf<Int, StoredList>()
    private val items = mutableMapOf<Int, StoredItem>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val root: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    private fun handle(exchange: HttpExchange) {
        val (code, reply) =
            try {
                200 to route(exchange)
            } catch (e: Status) {
                e.code to ""
            }
        val bytes = reply.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): String {
        val path = exchange.requestURI.path.trim('/').split('/')
        val secret = exchange.requestHeaders.getFirst("X-Groceries-Secret")
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val id = path.getOrNull(1)?.toIntOrNull()
        return when ("${exchange.requestMethod} ${path[0]} ${path.size}") {
            "POST list 1" -> {
                val list = StoredList(nextId++, body.getString("name"), UUID.randomUUID().toString().replace("-", ""))
                lists[list.id] = list
                JSONObject().put("id", list.id).put("name", list.name).put("secret", list.secret).toString()
            }
            "GET list 2" -> listFor(id, secret).let { JSONObject().put("id", it.id).put("name", it.name).toString() }
            "PUT list 2" -> {
                listFor(id, secret).name = body.getString("name")
                "{}"
            }
            "GET list_items 2" -> {
                val listId = listFor(id, secret).id
                JSONArray(
                    items.values.filter { it.listId == listId }.map {
                        JSONObject().put("id", it.id).put("text", it.text).put("checked", it.checked)
                    },
                ).toString()
            }
            "DELETE list_items 3" -> {
                if (path[2] != "checked") throw Status(404)
                val listId = listFor(id, secret).id
                items.values.removeAll { it.listId == listId && it.checked }
                "{}"
            }
            "POST item 1" -> {
                val listId = listFor(body.getInt("list_id"), secret).id
                val item = StoredItem(nextId++, listId, body.getString("text"), false)
                items[item.id] = item
                JSONObject().put("id", item.id).toString()
            }
            "PUT item 2" -> {
                val item = itemFor(id, secret)
                item.text = body.getString("text")
                item.checked = body.getBoolean("checked")
                "{}"
            }
            "DELETE item 2" -> {
                items.remove(itemFor(id, secret).id)
                "{}"
            }
            else -> throw Status(404)
        }
    }

    private fun listFor(id: Int?, secret: String?): StoredList {
        val list = lists[id] ?: throw Status(404)
        if (list.secret != secret) throw Status(403)
        return list
    }

    private fun itemFor(id: Int?, secret: String?): StoredItem {
        val item = items[id] ?: throw Status(404)
        listFor(item.listId, secret)
        return item
    }
}

fun main(args: Array<String>) {
    val server = GroceriesServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Groceries server stand-in at ${server.root}")
}
