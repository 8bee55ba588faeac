/*
 * Invoking it sets the shared showCreateListDialog flag to true; repeated calls leave it true.
 */
package org.velsatra.groceries

import androidx.compose.runtime.MutableState

class ShowCreateListDialog(
    private val showCreateListDialog: MutableState<Boolean>
) : () -> Unit {
        override fun invoke() {
            showCreateListDialog.value = true
        }
    }
