package org.velsatra.groceries

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The drawer's list jobs. Each asks the server first and changes the local database only once
 * the server took the change.
 */
suspend fun createList(
    listName: MutableState<String>,
    coroutineScope: CoroutineScope,
    showDialog: MutableState<Boolean>,
    db: AppDatabase,
    groceriesLists: SnapshotStateList<GroceriesList>,
) {
    when (val result = createList(listName.value)) {
        is ApiResult.Success -> {
            db.groceriesListDao().save(result.data)
            groceriesLists.add(result.data)
            showDialog.value = false
        }
        // The dialog stays open, so the name can be sent again.
        is ApiResult.Error -> Log.e("myApp", "Failed to create the list: ${result.message}")
    }
}

fun selectList(
    currentList: MutableState<GroceriesList?>,
    groceriesList: GroceriesList,
    coroutineScope: CoroutineScope,
    onRefresh: () -> Unit,
    drawerState: DrawerState,
) {
    currentList.value = groceriesList
    coroutineScope.launch { drawerState.close() }
    onRefresh()
}

/**
 * Shares the list's link in the form that PasteListLink reads back: the id, then the secret
 * after '#'.
 */
fun openListSettings(
    context: Context,
    groceriesList: GroceriesList,
) {
    val send =
        Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "$apiRoot/list/${groceriesList.id}#${groceriesList.secret}")
    context.startActivity(Intent.createChooser(send, groceriesList.name))
}

suspend fun saveListName(
    coroutineScope: CoroutineScope,
    groceriesList: GroceriesList,
    editListNameText: MutableState<String>,
    db: AppDatabase,
    showEditListDialog: MutableState<Boolean>,
    context: Context,
) {
    val newName = editListNameText.value
    when (val result = updateList(groceriesList, newName)) {
        is ApiResult.Success -> {
            db.groceriesListDao().save(groceriesList.copy(name = newName))
            showEditListDialog.value = false
        }
        is ApiResult.Error -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Only forgets the list on this phone: the server keeps it, and Api.kt has no call to delete it.
 */
suspend fun deleteList(
    coroutineScope: CoroutineScope,
    db: AppDatabase,
    groceriesList: GroceriesList,
    showDeleteListDialog: MutableState<Boolean>,
    groceriesLists: SnapshotStateList<GroceriesList>,
    onRefresh: () -> Unit,
) {
    db.groceriesListDao().delete(groceriesList)
    groceriesLists.remove(groceriesList)
    showDeleteListDialog.value = false
    onRefresh()
}
