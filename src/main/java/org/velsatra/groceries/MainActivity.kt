/*
 * A Compose screen for a grocery checklist: MainActivity sets its content to App, which creates
 * the shared state and hands the same MutableState objects to each child, so a write in one
 * composable recomposes the others that read it. These shared values are the dialog flags, the
 * chosen item id, the item list, the selected list and one coroutine scope. PullToRefreshSample
 * owns the Room database, the navigation drawer of lists and the refresh flag. CurrentListContent
 * renders the items inside a pull-to-refresh box. The item and list dialogs launch suspend helpers
 * on the shared scope. refreshItems replaces the item list with the result of listItems.
 */
package org.velsatra.groceries

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeFloatingActionButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.room.Room
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/**
 * All UI state lives in composition under App and is held with remember, so it is rebuilt from
 * scratch when the activity is recreated.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { App() }
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable
fun App() {
    val showInputDialog = remember { mutableStateOf(false) } // State for dialog visibility
    val showItemOptionsDialog = remember { mutableStateOf(false) } // State for dialog visibility
    val showItemOptionsItemId = remember { mutableIntStateOf(0) } // Id of the item whose options are shown
    val itemList = remember { mutableStateListOf<CheckListElement>() } // List to store items
    // One scope is shared by every child, so work launched from buttons runs on App's composition
    // scope and is cancelled when App leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Stays null until a list is selected; the top bar then shows an empty title.
    val currentList: MutableState<GroceriesList?> = remember { mutableStateOf(null) }

    // The three children share the content slot; the two dialogs emit nothing while their flags
    // are false, so normally only the list screen is visible.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        floatingActionButton = {
            AddItemButton(showInputDialog)
        },
    ) { innerPadding ->
        PullToRefreshSample(
            showItemOptionsDialog,
            showItemOptionsItemId,
            itemList,
            coroutineScope,
            currentList,
        )
        // Both dialogs receive the same itemList and currentList objects, so items they add, edit
        // or delete are read by the list inside PullToRefreshSample.
        AddItemDialog(showInputDialog, itemList, coroutineScope, currentList)
        LongTapItem(
            showItemOptionsDialog,
            showItemOptionsItemId,
            itemList,
            coroutineScope,
            currentList,
        )
    }
}

/**
 * Shows the add-item dialog while showInputDialog is true and hands the typed name to
 * addItemToList.
 */
@Composable
fun AddItemDialog(
    showInputDialog: MutableState<Boolean>,
    itemList: SnapshotStateList<CheckListElement>,
    coroutineScope: CoroutineScope,
    currentList: MutableState<GroceriesList?>,
) {
    // Remembered outside the if, so the typed text survives closing by onDismissRequest; only the
    // Cancel button passes it to clearItemName.
    val itemName = remember { mutableStateOf("") } // State for input text
    val focusRequester =
        remember {
            FocusRequester()
        } // FocusRequester for automatically focusing TextField

    val context = LocalContext.current

    // Shared by the Add button and the keyboard Done action so both paths behave the same. It runs
    // addItemToList in a coroutine on the shared scope and does not change showInputDialog itself.
    val addItem: () -> Unit = {
        coroutineScope.launch {
            addItemToList(currentList, itemName, context, itemList)
        }
    }
    if (showInputDialog.value) {
        AlertDialog(
            onDismissRequest = {
                showInputDialog.value = false
            },
            confirmButton = {
                Button(
                    onClick = addItem,
                ) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "add item",
                    )
                    Text("Add Item")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        clearItemName(itemName)
                        showInputDialog.value = false
                    },
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "close input item dialog",
                    )
                    Text("Cancel")
                }
            },
            title = {
                Text("Add an item")
            },
            text = {
                TextField(
                    value = itemName.value,
                    onValueChange = { itemName.value = it },
                    modifier =
                        Modifier.focusRequester(
                            focusRequester,
                        ),
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Done,
                        ),
                    keyboardActions = KeyboardActions(onDone = { addItem() }),
                )
                // Automatically focus the TextField when the dialog opens
                LaunchedEffect(Unit) {
                    // The effect sits in the text slot, which leaves composition whenever the flag
                    // turns false, so it runs again on every opening. It runs after the TextField
                    // has attached focusRequester, which requestFocus needs.
                    focusRequester.requestFocus()
                }
            },
        )
    }
}

/**
 * Only opens the add dialog by setting the shared flag that AddItemDialog reads.
 */
@Composable
fun AddItemButton(showInputDialog: MutableState<Boolean>) {
    LargeFloatingActionButton(
        onClick = {
            showInputDialog.value = true
        },
        shape = CircleShape,
    ) {
        Icon(Icons.Default.Add, contentDescription = "Add a product")
    }
}

/**
 * Edit dialog for the one element of itemList whose id equals showItemOptionsItemId, offering
 * delete, save and close. It is shown while showItemOptionsDialog is true.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
fun LongTapItem(
    showItemOptionsDialog: MutableState<Boolean>,
    showItemOptionsItemId: MutableState<Int>,
    itemList: SnapshotStateList<CheckListElement>,
    coroutineScope: CoroutineScope,
    currentList: MutableState<GroceriesList?>,
) {
    if (showItemOptionsDialog.value) {
        // Remembered inside the if, so both values are discarded when the dialog closes and start
        // fresh at the next opening.
        val editedName = remember { mutableStateOf("") }
        val editedChecked = remember { mutableStateOf(false) }

        // Keyed by the id, so choosing another item reloads the fields. The effect runs after the
        // first frame, so for that frame the field is empty and Save is disabled. An id that
        // matches no element also gives an empty name and false.
        LaunchedEffect(showItemOptionsItemId.value) {
            val editedItem = itemList.find { it.id == showItemOptionsItemId.value }
            editedName.value = editedItem?.text ?: ""
            editedChecked.value = editedItem?.checked ?: false
        }

        AlertDialog(
            onDismissRequest = {
                showItemOptionsDialog.value = false
            },
            confirmButton = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) {
                    // Delete button
                    OutlinedButton(
                        onClick = {
                            coroutineScope.launch {
                                // Receives the state holders rather than their values, so it reads
                                // the current id and can change the dialog flag from inside the
                                // coroutine.
                                deleteItem(
                                    currentList,
                                    showItemOptionsDialog,
                                    showItemOptionsItemId,
                                    itemList,
                                )
                            }
                        },
                    ) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "Delete",
                        )
                        Text("Delete")
                    }
                    // Save is disabled while the name is blank, for example "" or "   ". No
                    // control in this dialog changes editedChecked, so the checked value loaded by
                    // the effect is passed back unchanged.
                    Button(
                        onClick = {
                            coroutineScope.launch {
                                saveEditedItem(
                                    currentList,
                                    showItemOptionsDialog,
                                    showItemOptionsItemId,
                                    itemList,
                                    editedName,
                                    editedChecked,
                                )
                            }
                        },
                        enabled = !editedName.value.isBlank(),
                    ) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = "Save the edited item",
                        )
                        Text("Save")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showItemOptionsDialog.value = false
                }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "No more edition",
                    )
                    Text("Close")
                }
            },
            title = {
                Text("Edit the item")
            },
            text = {
                TextField(
                    value = editedName.value,
                    onValueChange = { editedName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Builds the top bar, the drawer listing groceries lists and the pullable item list, and wires
 * them to one refresh action and one database instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullToRefreshSample(
    showItemOptionsDialog: MutableState<Boolean>,
    showItemOptionsItemId: MutableState<Int>,
    listItems: SnapshotStateList<CheckListElement>,
    coroutineScope: CoroutineScope,
    currentList: MutableState<GroceriesList?>,
) {
    // The same flag drives the PullToRefreshBox indicator and is passed to the top bar actions, so
    // both read one refresh state.
    val isRefreshing: MutableState<Boolean> = remember { mutableStateOf(false) }
    val state = rememberPullToRefreshState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val context = LocalContext.current

    // Filled by PullToRefreshLoadLists and read by the drawer; it starts empty, so the drawer
    // shows no lists until loading finishes.
    val groceriesLists = remember { mutableStateListOf<GroceriesList>() }
    // Open the local database of groceries lists once, not again on every recomposition
    val db =
        remember {
            Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "groceries_lists",
            ).build()
        }

    // The flag is set before the coroutine starts, so the indicator appears at once. Nothing else
    // in this function sets it back to false; PullToRefreshRefreshAction receives it for that.
    val onRefresh: () -> Unit = {
        isRefreshing.value = true
        coroutineScope.launch {
            PullToRefreshRefreshAction(currentList, db, listItems, isRefreshing).run()
        }
    }
    // drawerState.open() is a suspend call that waits for the drawer animation, which is why the
    // menu button launches it on the scope instead of calling it in onClick.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(currentList.value?.name ?: "")
                },
                navigationIcon = {
                    IconButton(onClick = {
                        coroutineScope.launch { drawerState.open() }
                    }) {
                        Icon(Icons.Default.Menu, contentDescription = "Open the lists menu")
                    }
                },
                actions = {
                    PullToRefreshTopBarActions(onRefresh, coroutineScope, isRefreshing, currentList, context)(this)
                },
            )
        },
    ) {
        // Load the groceries lists once
        LaunchedEffect(Unit) {
            // The effect runs in its own coroutine, which is cancelled if this content leaves
            // composition and restarted, reloading the lists, if it enters again.
            PullToRefreshLoadLists(db, groceriesLists, onRefresh)()
        }
        // The drawer wraps only the screen content, so the top bar stays above it; the menu button
        // and swipe gestures share drawerState.
        ModalNavigationDrawer(
            drawerContent = {
                PullToRefreshDrawerContent(coroutineScope, groceriesLists, db, currentList, drawerState, onRefresh, context)()
            },
            drawerState = drawerState,
        ) {
            // Main content of the screen
            CurrentListContent(
                it,
                state,
                isRefreshing,
                onRefresh,
                listItems,
                showItemOptionsItemId,
                showItemOptionsDialog,
                coroutineScope,
                currentList,
            )
        }
    }
}

/**
 * Wraps the item list in a pull-to-refresh container; pulling calls onRefresh, and the indicator
 * stays visible for as long as isRefreshing is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CurrentListContent(
    paddingValues: PaddingValues,
    state: PullToRefreshState,
    isRefreshing: MutableState<Boolean>,
    onRefresh: () -> Unit,
    listItems: SnapshotStateList<CheckListElement>,
    showItemOptionsItemId: MutableState<Int>,
    showItemOptionsDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    currentList: MutableState<GroceriesList?>,
) {
    // The Scaffold padding is applied here so that the list starts below the top bar.
    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = onRefresh,
        modifier = Modifier.padding(paddingValues),
        state = state,
    ) {
        // itemsForList is called with this LazyListScope as receiver and is given the selection
        // states it needs to open the edit dialog for a row.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            itemsForList(
                listItems,
                showItemOptionsItemId,
                showItemOptionsDialog,
                coroutineScope,
                currentList,
            )
        }
    }
}

/**
 * One drawer row for a single list: tapping the name hands the list to selectList, and the three
 * icons open rename, delete and settings for it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GroceriesListControls(
    currentList: MutableState<GroceriesList?>,
    groceriesList: GroceriesList,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    onRefresh: () -> Unit,
    db: AppDatabase,
    context: Context,
    groceriesLists: SnapshotStateList<GroceriesList>,
) {
    // Drawer content containing the list selection
    ListItem(headlineContent = {
        Row(
            modifier =
                Modifier.combinedClickable(
                    onClick = {
                        selectList(currentList, groceriesList, coroutineScope, onRefresh, drawerState)
                    },
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) lets the name take the width left after the icons, and long names are cut
            // with an ellipsis after two lines, so the buttons stay visible.
            Text(
                text = groceriesList.name,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // These states are remembered per row, so each list has its own dialog flags.
            val showEditListDialog = remember { mutableStateOf(false) }
            val editListNameText = remember { mutableStateOf("") }
            // The list's current name is copied into the text field before the dialog opens, so
            // each rename starts from the stored name and discards text left from an earlier
            // cancel.
            IconButton(
                onClick = {
                    editListNameText.value = groceriesList.name
                    showEditListDialog.value = true
                },
            ) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "Edit the list indicated by the user",
                )

                // An AlertDialog opens in its own window, so placing it inside the icon button's
                // content does not change the row layout.
                EditListDialog(
                    showEditListDialog,
                    editListNameText,
                    coroutineScope,
                    groceriesList,
                    db,
                    context,
                )
            }

            val showDeleteListDialog = remember { mutableStateOf(false) }
            IconButton(onClick = {
                coroutineScope.launch { showDeleteListDialog.value = true }
            }) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Delete the list indicated by the user",
                )

                // The dialog is the only path from this row to deleteList, so a list is removed
                // only after the user confirms.
                DeleteListDialog(
                    showDeleteListDialog,
                    coroutineScope,
                    db,
                    groceriesList,
                    groceriesLists,
                    onRefresh,
                )
            }
            // Opens the settings for this list at once through openListSettings, with no dialog.
            IconButton(
                onClick = { openListSettings(context, groceriesList) },
            ) {
                Icon(Icons.Default.Settings, contentDescription = "Open list settings", tint = Color.DarkGray)
            }
        }
    })
}

/**
 * Rename dialog for one list. Save passes the edited text, the database and the dialog flag to
 * saveListName; Close and dismiss only hide the dialog and store nothing.
 */
@Composable
private fun EditListDialog(
    showEditListDialog: MutableState<Boolean>,
    editListNameText: MutableState<String>,
    coroutineScope: CoroutineScope,
    groceriesList: GroceriesList,
    db: AppDatabase,
    context: Context,
) {
    if (showEditListDialog.value) {
        AlertDialog(
            onDismissRequest = {
                showEditListDialog.value = false
            },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // saveListName receives the flag and the scope as well, so hiding the
                            // dialog and any further launches happen inside it rather than here.
                            saveListName(coroutineScope, groceriesList, editListNameText, db, showEditListDialog, context)
                        }
                    },
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = "Add an item",
                    )
                    Text("Save")
                }
            },
            dismissButton = {
                Button(onClick = { showEditListDialog.value = false }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Add an item",
                    )
                    Text("Close")
                }
            },
            title = {
                Text("Rename the list")
            },
            text = {
                TextField(
                    value = editListNameText.value,
                    onValueChange = { editListNameText.value = it },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Confirmation dialog for deleting one list. It has no cancel button, so the user backs out by
 * dismissing it.
 */
@Composable
private fun DeleteListDialog(
    showDeleteListDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    db: AppDatabase,
    groceriesList: GroceriesList,
    groceriesLists: SnapshotStateList<GroceriesList>,
    onRefresh: () -> Unit,
) {
    if (showDeleteListDialog.value) {
        AlertDialog(
            onDismissRequest = {
                coroutineScope.launch { showDeleteListDialog.value = false }
            },
            confirmButton = {
                Button(onClick = {
                    coroutineScope.launch {
                        // deleteList receives both the shared groceriesLists and onRefresh, so it
                        // has what it needs to update the drawer and the item list after removal.
                        deleteList(coroutineScope, db, groceriesList, showDeleteListDialog, groceriesLists, onRefresh)
                    }
                }) {
                    Text("Delete")
                }
            },
            title = {
                Text("Delete this list?")
            },
        )
    }
}

/**
 * Dialog for naming a new list. Create hands the typed name to createList along with the database
 * and the shared list of lists.
 */
@Composable
fun CreateListDialog(
    showDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    groceriesLists: SnapshotStateList<GroceriesList>,
    db: AppDatabase,
) {
    // Remembered outside the if, so text typed before Cancel or dismiss appears again at the next
    // opening; this function never clears it.
    val listName = remember { mutableStateOf("") }

    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                Button(onClick = {
                    coroutineScope.launch {
                        // createList receives the flag and the state holders, so closing the
                        // dialog and adding the new list to groceriesLists depend on it rather
                        // than on this button.
                        createList(listName, coroutineScope, showDialog, db, groceriesLists)
                    }
                }) { Text("Create") }
            },
            dismissButton = {
                Button(onClick = { showDialog.value = false }) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Create a new list")
            },
            text = {
                TextField(
                    value = listName.value,
                    onValueChange = { listName.value = it },
                    keyboardOptions =
                        KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                        ),
                )
            },
        )
    }
}

/**
 * Loads the items of one list through listItems and mirrors them into the observable list that the
 * LazyColumn reads.
 */
suspend fun refreshItems(
    list: GroceriesList,
    output: SnapshotStateList<CheckListElement>,
) {
    val result = listItems(list)
    // On Success the old items are cleared and the new ones added, so the screen holds exactly the
    // returned elements. An empty result therefore empties the list.
    if (result is ApiResult.Success) {
        output.clear()
        output.addAll(result.data)
    } else if (result is ApiResult.Error) {
        Log.e("myApp", "Failed to refresh items: ${result.message}")
    }
}
