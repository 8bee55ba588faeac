/*
 * Wraps each grocery-list endpoint of the HTTP API in a suspend function that returns an ApiResult
 * instead of throwing. Every call goes through one shared Ktor client built on OkHttp and builds
 * its URL from apiRoot. All calls except createList send the list's secret in the
 * X-Groceries-Secret header. A non-2xx status becomes an Error naming that status, and any
 * exception other than coroutine cancellation becomes an Error carrying its message. createList is
 * where a secret first comes from: its reply supplies one, and the other calls need a
 * GroceriesList or a secret to authenticate.
 */
package org.velsatra.groceries

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// The real server. The system property groceries.apiRoot points the app at another one, as the
// tests and the README's start command do for the stand-in in stubs/.
val apiRoot: String = System.getProperty("groceries.apiRoot") ?: "https://groceries.example"

/**
 * A single client is built once when the file loads and is reused by all the requests below; the
 * Logging plugin is installed with its default settings.
 */
private val client = HttpClient(OkHttp) {
    install(Logging)
}
/**
 * Hands out the same instance these functions use, so anything done to it, such as closing it,
 * also affects them.
 */
fun getClient(): HttpClient = client

/**
 * Removes every checked item of the list in one request; for a list with id 7 the DELETE goes to
 * apiRoot/list_items/7/checked.
 */
suspend fun deleteCheckedItems(list: GroceriesList): ApiResult<Unit> {
    return try {
        val url = "$apiRoot/list_items/${list.id}/checked"
        val response = client.delete(url) {
            header("X-Groceries-Secret", list.secret)
        }

        // isSuccess accepts only 2xx codes, so a reply such as 404 or 403 yields an Error whose
        // text includes that status.
        if (response.status.isSuccess()) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error("Failed to delete checked items: ${response.status}")
        }
    } catch (e: Exception) {
        // A cancelled caller stops here instead of carrying on with an error result.
        if (e is CancellationException) throw e
        ApiResult.Error("Error deleting checked items: ${e.message}")
    }
}

/**
 * The item URL holds only the item id; the list is used just for its secret, which the server
 * receives in the header.
 */
suspend fun deleteItem(list: GroceriesList, itemId: Int): ApiResult<Unit> {
    return try {
        val url = "$apiRoot/item/$itemId"
        val response = client.delete(url) {
            header("X-Groceries-Secret", list.secret)
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error("Failed to delete item: ${response.status}")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Error("Error deleting item: ${e.message}")
    }

}

suspend fun addItem(list: GroceriesList, text: String): ApiResult<Unit> {
    return try {
        val url = "$apiRoot/item"
        val response = client.post(url) {
            header("X-Groceries-Secret", list.secret)
            contentType(ContentType.Application.Json)
            // The body is a JSON object such as {"list_id":3,"text":"milk"}, and JSONObject takes
            // care of quoting the text.
            setBody(JSONObject(mapOf("list_id" to list.id, "text" to text)).toString())
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error("Failed to add item: ${response.status}")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Error("Error adding item: ${e.message}")
    }
}

/**
 * Fetches the list's items and turns the JSON array reply into CheckListElement values, in the
 * order the server sent them.
 */
suspend fun listItems(list: GroceriesList): ApiResult<List<CheckListElement>> {
    return try {
        val url = "$apiRoot/list_items/${list.id}"
        Log.i("myApp", url)
        val response = client.get(url) {
            header("X-Groceries-Secret", list.secret)
        }
        // The early return leaves with an Error before any body is read, so parsing runs only on
        // 2xx replies.
        if (!response.status.isSuccess()) {
            return ApiResult.Error("Failed to list items: ${response.status}")
        }
        val body = response.bodyAsText()
        val array = JSONArray(body)
        val items = mutableListOf<CheckListElement>()
        for (i in 0 until array.length()) {
            // A non-object element throws ClassCastException, and a missing or mistyped id, text
            // or checked field throws JSONException. Both land in the catch below, so one bad
            // element fails the whole call instead of being skipped.
            val obj = array.get(i) as JSONObject
            val id = obj.getInt("id")
            val text = obj.getString("text")
            val checked = obj.getBoolean("checked")
            items.add(CheckListElement(id, text, checked))
        }
        ApiResult.Success(items)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Error("Error listing items: ${e.message}")
    }
}

/**
 * Both fields are sent every time, so the caller must pass the current text even when it only
 * toggles checked.
 */
suspend fun updateItem(list: GroceriesList, itemId: Int, checked: Boolean, text: String): ApiResult<Unit> {
    return try {
        val url = "$apiRoot/item/$itemId"
        val response = client.put(url) {
            header("X-Groceries-Secret", list.secret)
            contentType(ContentType.Application.Json)
            setBody(JSONObject(mapOf("checked" to checked, "text" to text)).toString())
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error("Failed to update item: ${response.status}")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Error("Error updating item: ${e.message}")
    }
}

/**
 * Sends no secret header. The new list's secret comes back in the reply and is kept in the
 * returned GroceriesList for later calls.
 */
suspend fun createList(name: String): ApiResult<GroceriesList> {
    return try {
        val url = "${apiRoot}/list"
        val response = client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(JSONObject(mapOf("name" to name)).toString())
        }
        if (response.status.isSuccess()) {
            val body = response.bodyAsText()
            val obj = JSONObject(body)
            ApiResult.Success(
                GroceriesList(
                    obj.getInt("id"),
                    obj.getString("name"),
                    obj.getString("secret")
                )
            )
        } else {
            ApiResult.Error("Failed to create list: ${response.status}")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Error("Error creating list: ${e.message}")
    }
}

/**
 * The returned GroceriesList takes its id and name from the reply but reuses the secret passed in,
 * since no secret is read from the body.
 */
suspend fun getList(id: Int, secret: String): ApiResult<GroceriesList> {
    return try {
        val url = "$apiRoot/list/$id"
        val response = client.get(url) {
            header("X-Groceries-Secret", secret)
        }
        if (response.status.isSuccess()) {
            val body = response.bodyAsText()
            val obj = JSONObject(body)
            ApiResult.Success(
                GroceriesList(
                    obj.getInt("id"),
                    obj.getString("name"),
                    secret
                )
            )
        } else {
            ApiResult.Error("Failed to get list: ${response.status}")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Error("Error getting list: ${e.message}")
    }
}

/**
 * Renames the list with a PUT whose body carries only the new name; the reply body is not read.
 */
suspend fun updateList(list: GroceriesList, newName: String): ApiResult<Unit> {
    return try {
        val url = "$apiRoot/list/${list.id}"
        val response = client.put(url) {
            header("X-Groceries-Secret", list.secret)
            contentType(ContentType.Application.Json)
            setBody(JSONObject(mapOf("name" to newName)).toString())
        }
        if (response.status.isSuccess()) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error("Failed to update list: ${response.status}")
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ApiResult.Error("Error updating list: ${e.message}")
    }
}
