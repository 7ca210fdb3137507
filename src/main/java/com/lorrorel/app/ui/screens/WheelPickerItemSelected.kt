/*
 * Click handler for one wheel entry that reports the item to the listener first.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Seleção com animação de scroll do item. */
internal class WheelPickerItemSelected(
    private val onItemSelected: (Any?) -> Unit,
    private val item: Any?,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onItemSelected(item)
        // The scroll runs in a launched coroutine, so the call returns at once while
        // animateScrollToItem brings this index to the top of the list.
        coroutineScope.launch { listState.animateScrollToItem(index) }
    }
}
