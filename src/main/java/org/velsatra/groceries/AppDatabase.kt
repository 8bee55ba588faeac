package org.velsatra.groceries

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The local database (file groceries_lists): the lists this phone knows, not their items.
 */
@Database(entities = [GroceriesList::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun groceriesListDao(): GroceriesListDao
}
