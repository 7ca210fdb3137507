/*
 * Deletes the given duplicate transactions, drops their candidates from the view model's list,
 * reports the count and then rescans for duplicates.
 */
package com.lorrorel.app.ui

internal class DeleteDuplicateTransactionsAction(
    private val duplicateIds: List<Long>,
    private val viewModel: MainViewModel,
) {
    suspend fun run() {
        // An empty list does nothing, not even a rescan.
        if (duplicateIds.isEmpty()) return
        viewModel.dao.deleteTransactionsByIds(duplicateIds)
        viewModel._duplicateCandidates.value = viewModel._duplicateCandidates.value.filter { it.duplicate.id !in duplicateIds }
        viewModel._statusBanner.value = "${duplicateIds.size} lançamento(s) duplicado(s) removido(s) com sucesso!"
        viewModel.scanForDuplicates()
    }
}
