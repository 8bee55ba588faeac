/*
 * Sends item changes for the list held in currentList and then updates the shared itemList, which
 * the screen shows. itemsForList builds the rows: a tap launches the toggle on the given coroutine
 * scope, and a long tap stores the item's id in showItemOptionsItemId before it opens the dialog.
 * deleteItem and saveEditedItem read that id later, so the dialog has to be opened through that
 * long tap for them to change the right item. A failed add shows a toast, while failed toggles,
 * deletes and saves are only logged.
 */
package org.velsatra.groceries

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The item jobs of the current list. Without a current list they do nothing. After a change the
 * items are read again from the server, which may hold changes from other phones too.
 */
suspend fun addItemToList(
    currentList: MutableState<GroceriesList?>,
    itemName: MutableState<String>,
    context: Context,
    itemList: SnapshotStateList<CheckListElement>,
) {
    // The list is read once, so the refresh below is for the list the item was sent to, even if
    // currentList changes while the call waits.
    val list = currentList.value ?: return
    when (val result = addItem(list, itemName.value)) {
        is ApiResult.Success -> {
            // The field is cleared only on success, so text the server refused stays in the field
            // and can be sent again.
            clearItemName(itemName)
            refreshItems(list, itemList)
        }
        is ApiResult.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}

fun clearItemName(itemName: MutableState<String>) {
    itemName.value = ""
}

/**
 * One row per item. A tap flips its check mark; a long tap opens the edit dialog (LongTapItem) on it.
 */
@OptIn(ExperimentalFoundationApi::class)
fun LazyListScope.itemsForList(
    listItems: SnapshotStateList<CheckListElement>,
    showItemOptionsItemId: MutableState<Int>,
    showItemOptionsDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    currentList: MutableState<GroceriesList?>,
) {
    // Keying rows by item id keeps each row tied to its item when a refresh reorders the list.
    // Compose rejects two rows with the same key, so listItems must not hold duplicate ids.
    items(listItems, key = { it.id }) { item ->
        val toggle: () -> Unit = {
            coroutineScope.launch { toggleItem(currentList, item, listItems) }
        }
        // The checkbox and the row both call the same toggle, so either one sends exactly one
        // update.
        ListItem(
            headlineContent = { Text(item.text) },
            leadingContent = { Checkbox(checked = item.checked, onCheckedChange = { toggle() }) },
            modifier =
                Modifier.combinedClickable(
                    onClick = toggle,
                    onLongClick = {
                        showItemOptionsItemId.value = item.id
                        showItemOptionsDialog.value = true
                    },
                ),
        )
    }
}

// The text is sent unchanged, as updateItem always sends both fields.
private suspend fun toggleItem(
    currentList: MutableState<GroceriesList?>,
    item: CheckListElement,
    listItems: SnapshotStateList<CheckListElement>,
) {
    // The flip starts from the item captured when the row was composed. A row shown unchecked
    // sends checked = true, even if another phone has changed it since.
    val list = currentList.value ?: return
    when (val result = updateItem(list, item.id, !item.checked, item.text)) {
        is ApiResult.Success -> refreshItems(list, listItems)
        is ApiResult.Error -> Log.e("myApp", "Failed to check the item: ${result.message}")
    }
}

/**
 * This overload shares its name with the two-argument call below. That call's (list, id) arguments
 * select the other function, so this one does not call itself.
 */
suspend fun deleteItem(
    currentList: MutableState<GroceriesList?>,
    showItemOptionsDialog: MutableState<Boolean>,
    showItemOptionsItemId: MutableState<Int>,
    itemList: SnapshotStateList<CheckListElement>,
) {
    val list = currentList.value ?: return
    val itemId = showItemOptionsItemId.value
    when (val result = deleteItem(list, itemId)) {
        is ApiResult.Success -> {
            // On an error the dialog stays open and the failure is only logged.
            showItemOptionsDialog.value = false
            // The item is removed locally instead of by a refresh. removeAll does nothing if the
            // id is already gone.
            itemList.removeAll { it.id == itemId }
        }
        is ApiResult.Error -> Log.e("myApp", "Failed to delete the item: ${result.message}")
    }
}

suspend fun saveEditedItem(
    currentList: MutableState<GroceriesList?>,
    showItemOptionsDialog: MutableState<Boolean>,
    showItemOptionsItemId: MutableState<Int>,
    itemList: SnapshotStateList<CheckListElement>,
    editedName: MutableState<String>,
    editedChecked: MutableState<Boolean>,
) {
    val list = currentList.value ?: return
    // Both fields come from the dialog, so the edit keeps or changes the check mark as
    // editedChecked says.
    when (val result = updateItem(list, showItemOptionsItemId.value, editedChecked.value, editedName.value)) {
        is ApiResult.Success -> {
            showItemOptionsDialog.value = false
            refreshItems(list, itemList)
        }
        is ApiResult.Error -> Log.e("myApp", "Failed to save the item: ${result.message}")
    }
}
