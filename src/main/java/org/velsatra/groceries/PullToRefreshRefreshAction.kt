/*
 * Reloads the items of the selected list, and first picks the earliest stored list if none is
 * selected. The refresh flag is cleared at the end.
 */
package org.velsatra.groceries

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class PullToRefreshRefreshAction(
    private val currentList: MutableState<GroceriesList?>,
    private val db: AppDatabase,
    private val listItems: SnapshotStateList<CheckListElement>,
    private val isRefreshing: MutableState<Boolean>,
    ) {
    /**
     * When the database holds no lists, currentList stays null, no items are loaded, and the flag
     * is still cleared.
     */
    suspend fun run() {
        // Without a selected list, fall back to the first stored one
        if (currentList.value == null) {
            val allLists = db.groceriesListDao().getAll()
            if (allLists.isNotEmpty()) {
                currentList.value = allLists[0]
            }
        }
        if (currentList.value != null) {
            refreshItems(currentList.value!!, listItems)
        }
        // If getAll or refreshItems throws, this line is skipped and isRefreshing stays true.
        isRefreshing.value = false
    }
}
