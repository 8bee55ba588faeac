/*
 * Imports a shared grocery list from a copied link: it takes a list id and secret from the
 * clipboard text, fetches the list with getList, saves it through the list DAO and calls
 * onRefresh, or shows the error message as a toast.
 */
package org.velsatra.groceries

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PasteListLink(
    private val clipboardManager: ClipboardManager,
    private val coroutineScope: CoroutineScope,
    private val db: AppDatabase,
    private val onRefresh: () -> Unit,
    private val context: Context
) : () -> Unit {
    override operator fun invoke() {
        val listUrl = clipboardManager.getText()?.text ?: ""

        // The secret is the last part of the URL, the list id the part before it
        val urlParts: List<String> =
            listUrl.split("#", "/").reversed()

        coroutineScope.launch {
            // For "host/lists/42#abc" the reversed parts are ["abc", "42", "lists", "host"],
            // giving id 42 and secret "abc"; empty clipboard text or a non-numeric id ends the
            // coroutine silently.
            val listId = urlParts.getOrNull(1)?.toIntOrNull() ?: return@launch
            val secret = urlParts[0]

            when (val result = getList(listId, secret)) {
                is ApiResult.Success -> {
                    val dao = db.groceriesListDao()
                    dao.save(result.data)
                    onRefresh()
                }

                is ApiResult.Error -> {
                    Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
