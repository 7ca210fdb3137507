/*
 * Private value holder pairing a date string, amount, uuid and raw memo.
 */
package com.lorrorel.app.ui

private data class MissingPixNoCreditoSpec(
    val dateStr: String,
    val amount: Double,
    val uuid: String,
    val rawMemo: String
)
