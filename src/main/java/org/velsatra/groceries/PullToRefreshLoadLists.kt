/*
 * Loads all stored grocery lists into the shared state list and then calls onRefresh; callers need
 * a coroutine.
 */
package org.velsatra.groceries

import androidx.compose.runtime.snapshots.SnapshotStateList

class PullToRefreshLoadLists(
    private val db: AppDatabase,
    private val groceriesLists: SnapshotStateList<GroceriesList>,
    private val onRefresh: () -> Unit
) {
        suspend operator fun invoke() {
            val listsDao = db.groceriesListDao()
            // Appends to the list without clearing it first.
            groceriesLists.addAll(listsDao.getAll())
            onRefresh()
        }
    }
