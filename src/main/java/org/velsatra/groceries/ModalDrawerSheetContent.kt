/*
 * Builds the body of the navigation drawer sheet from top to bottom: a title, a lazy list area
 * that takes the leftover height, a create button and its dialog, and an outlined button wired to
 * the clipboard. The constructor holds the shared list state, database, drawer state and refresh
 * callback, and passes them on to the helpers built here. invoke is a ColumnScope extension, so it
 * must run inside a column such as the drawer sheet's content.
 */
package org.velsatra.groceries

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class ModalDrawerSheetContent(
    private val coroutineScope: CoroutineScope,
    private val groceriesLists: SnapshotStateList<GroceriesList>,
    private val db: AppDatabase,
    private val currentList: MutableState<GroceriesList?>,
    private val drawerState: DrawerState,
    private val onRefresh: () -> Unit,
    private val context: Context,
    ) {
    @Composable
    operator fun ColumnScope.invoke() {

        Text(
            "Lists",
            modifier = Modifier.padding(16.dp, 12.dp),
            style = MaterialTheme.typography.titleLarge
        )

        // weight(1f) gives the list all height left after the title and both buttons, so the
        // buttons stay at the bottom of the sheet.
        LazyColumn(
            modifier = Modifier.weight(1f),
            content = PullToRefreshLists(groceriesLists, currentList, coroutineScope, drawerState, onRefresh, db, context),
        )

        // remember keeps this flag across recompositions. The same state object is given to the
        // button's handler and to CreateListDialog, which is how a click reaches the dialog.
        val showCreateListDialog = remember { mutableStateOf(false) }
        // This is keyed on the flag's state object, so the handler is rebuilt only when that
        // object changes.
        val onCreateList = remember(showCreateListDialog) {
            ShowCreateListDialog(showCreateListDialog)
        }
        Button(onClick = onCreateList, content = CreateListButtonLabel())

        CreateListDialog(showCreateListDialog, coroutineScope, groceriesLists, db)

        // A CompositionLocal can only be read during composition, so the clipboard is fetched here
        // and handed to the click handler.
        val clipboardManager = LocalClipboardManager.current
        OutlinedButton(onClick = PasteListLink(clipboardManager, coroutineScope, db, onRefresh, context), content = CopyButtonLabel())
    }
}
