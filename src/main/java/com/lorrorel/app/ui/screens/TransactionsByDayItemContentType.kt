/*
 * Maps a list position to the content type the supplied function gives for that item.
 */
package com.lorrorel.app.ui.screens

internal class TransactionsByDayItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
