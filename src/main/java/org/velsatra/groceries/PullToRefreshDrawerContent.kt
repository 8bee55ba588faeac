/*
 * Draws the drawer sheet with 96 dp of padding above and below it. The sheet is filled by building
 * a ModalDrawerSheetContent from the same seven constructor values and running its invoke. The two
 * classes take identical parameters, so adding a value to one means threading it through the other
 * as well.
 */
package org.velsatra.groceries

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class PullToRefreshDrawerContent(
    private val coroutineScope: CoroutineScope,
    private val groceriesLists: SnapshotStateList<GroceriesList>,
    private val db: AppDatabase,
    private val currentList: MutableState<GroceriesList?>,
    private val drawerState: DrawerState,
    private val onRefresh: () -> Unit,
    private val context: Context,
    ) {
    @Composable
    operator fun invoke() {
        ModalDrawerSheet(
            modifier = Modifier.padding(vertical = 96.dp),
            content = {
                with(ModalDrawerSheetContent(coroutineScope, groceriesLists, db, currentList, drawerState, onRefresh, context)) {
                    // invoke is a ColumnScope extension declared inside ModalDrawerSheetContent,
                    // so it needs two receivers. The object comes from with, and the ColumnScope
                    // comes from the sheet's content lambda. A new wrapper is built on each
                    // composition, which costs nothing extra because its remembered state lives
                    // inside invoke.
                    invoke()
                }
            }
        )
    }
}
