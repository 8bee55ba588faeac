package org.velsatra.groceries

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A list as the server made it. Stored locally so the app remembers which lists it may open: the
 * secret is sent with every call for this list.
 */
@Entity
data class GroceriesList(
    @PrimaryKey val id: Int,
    val name: String,
    val secret: String,
)
