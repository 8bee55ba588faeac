package org.velsatra.groceries

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.velsatra.groceries.stubs.GroceriesServer

// One stand-in a class loader. Api.kt reads the address once, when it is first used.
object StandIn {
    val server = GroceriesServer().start().also { System.setProperty("groceries.apiRoot", it.root) }
}

/**
 * Starts MainActivity as a user does, after the test has put what it needs on the stand-in and in
 * the local database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainLooperToast::class])
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    init {
        StandIn.server
    }

    // The app writes its state from OkHttp's and Room's threads here (see the pom), and Compose's
    // own announcer of such writes does not run again once a test has ended; so the changes are
    // announced whenever Compose waits for idle, or it waits for them forever.
    private val announceChanges =
        object : IdlingResource {
            override fun getName() = "announce changes"

            override fun isIdleNow(): Boolean {
                Snapshot.sendApplyNotifications()
                return true
            }

            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        }

    @Before
    fun registerAnnouncer() {
        IdlingRegistry.getInstance().register(announceChanges)
    }

    @After
    fun unregisterAnnouncer() {
        IdlingRegistry.getInstance().unregister(announceChanges)
    }

    private val db =
        Room.databaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java, "groceries_lists")
            .build()

    fun storedLists() = runBlocking { db.groceriesListDao().getAll() }

    /** A list made on the stand-in with these items, and stored on the phone. */
    fun storedList(
        name: String,
        vararg items: String,
    ): GroceriesList =
        runBlocking {
            val list = (createList(name) as ApiResult.Success).data
            items.forEach { addItem(list, it) }
            store(list)
            list
        }

    fun store(list: GroceriesList) = runBlocking { db.groceriesListDao().save(list) }

    fun itemsOnServer(list: GroceriesList) = runBlocking { (listItems(list) as ApiResult.Success).data }

    fun start() {
        ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size

    // The drawer is composed while closed, so a list's name shows once there and once more as the title.
    fun waitForTitle(name: String) = waitUntil { count(hasText(name)) == 2 }

    fun waitForText(text: String) = waitUntil { count(hasText(text)) > 0 }

    fun copy(text: String) =
        ApplicationProvider.getApplicationContext<Application>()
            .getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("link", text))

    fun openDrawer() = compose.onNodeWithContentDescription("Open the lists menu").performClick()
}
