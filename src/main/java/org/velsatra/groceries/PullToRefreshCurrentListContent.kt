/*
 * Holds the nine values that CurrentListContent needs and supplies them through an invoke with no
 * arguments. A caller builds the object once and then calls it like a composable function without
 * repeating the argument list. The class keeps no state of its own: the refresh flag, item list,
 * option dialog flags and selected list are all shared MutableState or SnapshotStateList objects
 * owned by the caller.
 */
package org.velsatra.groceries

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class PullToRefreshCurrentListContent (
    private val paddingValues: PaddingValues,
    private val pullToRefreshState: PullToRefreshState,
    private val isRefreshing: MutableState<Boolean>,
    private val onRefresh: () -> Unit,
    private val listItems: SnapshotStateList<CheckListElement>,
    private val showItemOptionsItemId: MutableState<Int>,
    private val showItemOptionsDialog: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val currentList: MutableState<GroceriesList?>,
) {
    /**
     * The opt-in is needed because the call passes a PullToRefreshState, which belongs to the
     * experimental Material 3 API.
     */
    @Composable
    @OptIn(ExperimentalMaterial3Api::class)
    operator fun invoke() {
        // Every constructor value is forwarded unchanged and in declaration order.
        CurrentListContent(paddingValues, pullToRefreshState, isRefreshing, onRefresh, listItems, showItemOptionsItemId, showItemOptionsDialog, coroutineScope, currentList)
    }
}
