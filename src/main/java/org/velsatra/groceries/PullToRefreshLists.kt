/*
 * Fills a lazy list with one GroceriesListControls row per entry in groceriesLists, passing each
 * row the selected-list state, drawer state, coroutine scope, database, refresh callback, context
 * and the whole collection, so a row can change shared state as well as its own list.
 */
package org.velsatra.groceries

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class PullToRefreshLists(
    private val groceriesLists: SnapshotStateList<GroceriesList>,
    private val currentList: MutableState<GroceriesList?>,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onRefresh: () -> Unit,
    private val db: AppDatabase,
    private val context: Context
) : (LazyListScope) -> Unit {
        override operator fun invoke(lazyListScope: LazyListScope) {
            // The count is read once per invoke and no key is given, so rows are identified by
            // position only.
            lazyListScope.items(count = groceriesLists.size) { groceriesListIdx: Int ->
                val groceriesList = groceriesLists[groceriesListIdx]
                GroceriesListControls(
                    currentList,
                    groceriesList,
                    coroutineScope,
                    drawerState,
                    onRefresh,
                    db,
                    context,
                    groceriesLists
                )
            }
        }
    }
