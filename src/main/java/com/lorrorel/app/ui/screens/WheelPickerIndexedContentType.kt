/*
 * Reports null as the content type for every position, though reading the item still throws on a
 * bad index.
 */
package com.lorrorel.app.ui.screens

internal class WheelPickerIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
