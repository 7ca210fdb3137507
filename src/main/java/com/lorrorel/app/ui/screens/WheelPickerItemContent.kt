/*
 * Renders one row of a scrolling selection wheel, looked up by index in a lazy list. Each row
 * reads the shared centre index from State, so its styling updates when that value changes.
 * Tapping a row reports its item and animates the shared list state to it.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Item da roda de seleção; o item central fica destacado ─────────
internal class WheelPickerItemContent<T>(
    private val items: List<T>,
    private val onItemSelected: (T) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val centerIndex: State<Int>,
    private val itemLabel: (T) -> String
) {
    @Composable
    fun LazyItemScope.WheelPickerItem(index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        val isCenter = index == centerIndex.value
        // The lambda is keyed on everything it captures, so clickable gets the same handler across
        // recompositions until one of those values changes.
        val onClick = remember<() -> Unit>(onItemSelected, item, coroutineScope, listState, index) {
            {
                onItemSelected(item)
                // The callback runs first, and the scroll then starts asynchronously and makes
                // this row the first visible item.
                coroutineScope.launch { listState.animateScrollToItem(index) }
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // Keeping the label to one line helps it fit the fixed 42.dp row.
            Text(
                itemLabel(item),
                color = if (isCenter) Color.White else Color.Gray.copy(alpha = 0.65f),
                fontSize = if (isCenter) 20.sp else 15.sp,
                fontWeight = if (isCenter) FontWeight.ExtraBold else FontWeight.Normal,
                maxLines = 1
            )
        }
    }
}
