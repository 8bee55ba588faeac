package org.velsatra.groceries

/**
 * One item of a list, as the server holds it. Items are not stored locally.
 */
data class CheckListElement(
    val id: Int,
    val text: String,
    val checked: Boolean,
)
