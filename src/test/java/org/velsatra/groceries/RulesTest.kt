/*
 * Checks the failure paths: direct API calls made with a wrong secret or an unknown id, and
 * screens driven against lists the server refuses. Toasts are counted through Robolectric's
 * ShadowToast, which sees the toasts that MainLooperToast makes. Each screen test prepares the
 * server and database before start(), as in JobsTest.
 */
package org.velsatra.groceries

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The rules and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    @Test
    fun apiCallsTurnAFailedStatusIntoAnError() {
        val list = storedList("Weekly")
        // A copy with a changed secret keeps the real id, so the server finds the list and refuses
        // it with 403.
        val wrongSecret = runBlocking { listItems(list.copy(secret = "wrong")) }
        assertTrue((wrongSecret as ApiResult.Error).message.contains("403"))
        // An id 1000 past a just-made list is expected not to exist, which gives 404.
        val unknownList = runBlocking { getList(list.id + 1000, list.secret) }
        assertTrue((unknownList as ApiResult.Error).message.contains("404"))
    }

    @Test
    fun pasteListLinkNeedsAnIdAndTheRightSecret() {
        val list = runBlocking { (createList("Shared") as ApiResult.Success).data }
        // This text has no id, so pasting it should not reach the server.
        copy("no list here")
        start()
        openDrawer()
        compose.onNodeWithText("Paste a list link").performClick()
        // The second link has the right id but a wrong secret.
        copy("${StandIn.server.root}/list/${list.id}#wrong")
        compose.onNodeWithText("Paste a list link").performClick()
        waitUntil { ShadowToast.shownToastCount() > 0 }
        // One toast: the link without an id asked the server nothing
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("403"))
        // Neither paste stored a list.
        assertEquals(emptyList<GroceriesList>(), storedLists())
    }

    @Test
    fun serverErrorsShowAsToasts() {
        val list = runBlocking { (createList("Weekly") as ApiResult.Success).data }
        // The phone holds the right id and name but a wrong secret, so every call for this list
        // fails with 403 while its name still shows.
        store(list.copy(secret = "wrong"))
        start()
        waitForTitle("Weekly")
        compose.onNodeWithContentDescription("Delete checked items").performClick()
        // The first toast comes from the failed delete of checked items.
        waitUntil { ShadowToast.shownToastCount() == 1 }
        openDrawer()
        compose.onNodeWithContentDescription("Edit the list indicated by the user").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Groceries")
        compose.onNodeWithText("Save").performClick()
        // The second toast comes from the failed rename.
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("403"))
        // The rename dialog stays open, and the phone keeps the old name
        compose.onNodeWithText("Rename the list").assertExists()
        assertEquals(listOf("Weekly"), storedLists().map { it.name })
    }

    @Test
    fun editDialogCannotSaveABlankText() {
        storedList("Weekly", "Milk")
        start()
        waitForText("Milk")
        compose.onNodeWithText("Milk").performTouchInput { longClick() }
        compose.onNode(hasSetTextAction()).performTextClearance()
        // With the text cleared, Save is disabled, so a blank name cannot be sent.
        compose.onNodeWithText("Save").assertIsNotEnabled()
    }
}
