/*
 * Supplies two top bar icon buttons. Delete launches a coroutine that raises isRefreshing, asks
 * deleteCheckedItems to remove the current list's checked items, calls onRefresh on success or
 * shows the error as a toast, then lowers the flag; Refresh calls onRefresh directly.
 */
package org.velsatra.groceries

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PullToRefreshTopBarActions(
    private val onRefresh: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val currentList: MutableState<GroceriesList?>,
    private val context: Context
) {
        @Composable
        operator fun invoke(
            rowScope: RowScope,
        ) {
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            // The flag is set before the request and reset after either result,
                            // and also when no list is selected.
                            isRefreshing.value = true
                            // The current list is read once at click time; if none is selected, no
                            // request is made.
                            val list = currentList.value
                            if (list != null) {
                                when (val result = deleteCheckedItems(list)) {
                                    is ApiResult.Success -> {
                                        onRefresh()
                                    }
                                    is ApiResult.Error -> {
                                        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                            isRefreshing.value = false
                        }
                    },
                    content = {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete checked items")
                    }
                )
                // This button neither launches a coroutine nor changes isRefreshing.
                IconButton(
                    onClick = {
                        onRefresh()
                    },
                    content = {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }
                )
        }
    }
