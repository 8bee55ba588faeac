package org.velsatra.groceries

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GroceriesListDao {
    @Query("SELECT * FROM GroceriesList")
    suspend fun getAll(): List<GroceriesList>

    // Replaces a stored list with the same id, so a renamed or imported again list is kept once.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(list: GroceriesList)

    @Delete
    suspend fun delete(list: GroceriesList)
}
