/*
 * Each test first puts lists and items on the server and in the local database through AppTest's
 * helpers, then launches MainActivity with start(). That order matters, because the tests expect
 * the stored lists to show from the first screen. Each test drives the screen by visible texts and
 * content descriptions and waits with waitUntil for the app's network work to land. It then checks
 * the result where it lives: in the local database through storedLists, or on the server through
 * itemsOnServer or direct calls.
 */
package org.velsatra.groceries

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test a job of the app, each reached from MainActivity as a user reaches it. */
class JobsTest : AppTest() {
    @Test
    fun startShowsTheFirstStoredListAndItsItems() {
        // Weekly is stored before Party, and the test expects the first stored list, with its
        // item, to be the one opened.
        storedList("Weekly", "Milk")
        storedList("Party")
        start()
        waitForText("Milk")
        waitForTitle("Weekly")
        compose.onNodeWithContentDescription("Add a product").assertExists()
        // What the first screen shows, for the README's start command
        println(compose.onRoot(useUnmergedTree = true).printToString())
    }

    @Test
    fun createList() {
        start()
        openDrawer()
        compose.onNodeWithText("New list").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Party")
        compose.onNodeWithText("Create").performClick()
        // The dialog closes only after the server accepted the list, so this wait also covers the
        // database save.
        waitUntil { count(hasText("Create a new list")) == 0 }
        compose.onNodeWithText("Party").assertExists()
        // Exactly one list must be stored, and it must be the one the server made.
        assertEquals(listOf("Party"), storedLists().map { it.name })
    }

    @Test
    fun selectList() {
        storedList("Weekly", "Milk")
        storedList("Party", "Cake")
        start()
        waitForText("Milk")
        openDrawer()
        compose.onNodeWithText("Party").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Cake")
        waitForTitle("Party")
        // None of Weekly's items remain, so selecting a list replaced the items rather than adding
        // to them.
        assertEquals(0, count(hasText("Milk")))
    }

    @Test
    fun renameList() {
        val list = storedList("Weekly")
        start()
        waitForTitle("Weekly")
        openDrawer()
        compose.onNodeWithContentDescription("Edit the list indicated by the user").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Groceries")
        compose.onNodeWithText("Save").performClick()
        waitUntil { count(hasText("Rename the list")) == 0 }
        assertEquals(listOf("Groceries"), storedLists().map { it.name })
        // The new name must reach both the phone's database and the server, which is read back
        // here with the list's secret.
        assertEquals("Groceries", runBlocking { (getList(list.id, list.secret) as ApiResult.Success).data.name })
    }

    @Test
    fun deleteList() {
        storedList("Weekly")
        start()
        waitForTitle("Weekly")
        openDrawer()
        compose.onNodeWithContentDescription("Delete the list indicated by the user").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitUntil { count(hasText("Delete this list?")) == 0 }
        assertEquals(emptyList<GroceriesList>(), storedLists())
        assertEquals(1, count(hasText("Weekly"))) // the title alone: the row left the drawer
    }

    @Test
    fun listSettingsShareTheLink() {
        val list = storedList("Weekly")
        start()
        waitForTitle("Weekly")
        openDrawer()
        compose.onNodeWithContentDescription("Open list settings").performClick()
        // Robolectric records the activities the app starts. The next one is the chooser that
        // wraps the send intent.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is exactly root/list/id#secret, the form that importListFromLink pastes
        // back.
        assertEquals("${StandIn.server.root}/list/${list.id}#${list.secret}", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun importListFromLink() {
        // The list exists only on the server here, so pasting the link is the only way it can
        // reach the database.
        val list = runBlocking { (createList("Shared") as ApiResult.Success).data }
        copy("${StandIn.server.root}/list/${list.id}#${list.secret}")
        start()
        openDrawer()
        compose.onNodeWithText("Paste a list link").performClick()
        // Data-class equality needs the id, name and secret to all match what the server gave.
        waitUntil { storedLists() == listOf(list) }
    }

    @Test
    fun refreshShowsItemsAddedElsewhere() {
        val list = storedList("Weekly", "Milk")
        start()
        waitForText("Milk")
        // The item is added without the app knowing, so it should appear only after Refresh.
        runBlocking { addItem(list, "Bread") }
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForText("Bread")
    }

    @Test
    fun addItem() {
        val list = storedList("Weekly")
        start()
        waitForTitle("Weekly")
        compose.onNodeWithContentDescription("Add a product").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Eggs")
        compose.onNodeWithText("Add Item").performClick()
        // The text field is excluded so that only the new row is counted: exactly one row reading
        // Eggs.
        waitUntil { count(hasText("Eggs") and !hasSetTextAction()) == 1 }
        // A successful add empties the field.
        compose.onNode(hasSetTextAction()).assert(!hasText("Eggs"))
        assertEquals(listOf("Eggs"), itemsOnServer(list).map { it.text })
        compose.onNodeWithText("Cancel").performClick()
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun tapChecksItem() {
        val list = storedList("Weekly", "Milk")
        start()
        waitForText("Milk")
        compose.onNodeWithText("Milk").performClick()
        // isOn matches a checked checkbox, and exactly one should be checked after the tap.
        waitUntil { count(isOn()) == 1 }
        assertEquals(true, itemsOnServer(list).single().checked)
    }

    @Test
    fun editItemKeepsItsCheckMark() {
        val list = storedList("Weekly", "Milk")
        val item = itemsOnServer(list).single()
        // The item is checked on the server before start, so the edit dialog opens with the check
        // mark set.
        runBlocking { updateItem(list, item.id, true, item.text) }
        start()
        waitForText("Milk")
        compose.onNodeWithText("Milk").performTouchInput { longClick() }
        compose.onNode(hasSetTextAction()).performTextReplacement("Oat milk")
        compose.onNodeWithText("Save").performClick()
        waitUntil { count(hasText("Edit the item")) == 0 }
        // The whole item is compared: the same id, the new text, and still checked.
        assertEquals(listOf(CheckListElement(item.id, "Oat milk", true)), itemsOnServer(list))
    }

    @Test
    fun deleteItem() {
        val list = storedList("Weekly", "Milk")
        start()
        waitForText("Milk")
        compose.onNodeWithText("Milk").performTouchInput { longClick() }
        compose.onNodeWithText("Delete").performClick()
        waitUntil { count(hasText("Milk")) == 0 }
        assertEquals(emptyList<CheckListElement>(), itemsOnServer(list))
    }

    @Test
    fun deleteCheckedItems() {
        val list = storedList("Weekly", "Milk", "Bread")
        // first() is Milk only if the server returns items in the order they were added.
        val milk = itemsOnServer(list).first()
        runBlocking { updateItem(list, milk.id, true, milk.text) }
        start()
        waitForText("Milk")
        compose.onNodeWithContentDescription("Delete checked items").performClick()
        waitUntil { count(hasText("Milk")) == 0 }
        // Only the unchecked Bread remains on the server.
        assertEquals(listOf("Bread"), itemsOnServer(list).map { it.text })
    }
}
