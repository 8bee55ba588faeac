package org.velsatra.groceries

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Contents of the drawer's two buttons, handed to Button's content slot.
 */
fun CreateListButtonLabel(): @Composable RowScope.() -> Unit = { Text("New list") }

fun CopyButtonLabel(): @Composable RowScope.() -> Unit = { Text("Paste a list link") }
