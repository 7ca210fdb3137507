/*
 * Sends a question to the finance assistant together with all accounts, categories and
 * transactions read from the DAO, then clears the loading flag and appends the reply to the chat.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.domain.ai.GeminiFinanceAssistant
import kotlin.collections.plus

internal class AskAiAssistantAction(
    private val question: String,
    private val viewModel: MainViewModel,
) {
    suspend fun run() {
        val apiKey = viewModel._geminiApiKey.value

        val answer = GeminiFinanceAssistant.askFinancialQuestion(
            question = question,
            customApiKey = apiKey,
            accounts = viewModel.dao.getAccountsList(),
            categories = viewModel.dao.getCategoriesList(),
            transactions = viewModel.dao.getTransactionsList()
        )

        viewModel._isAiLoading.value = false
        // The reply is appended by assigning a new list built from the current one; its id is the
        // current time in milliseconds plus one.
        viewModel._chatMessages.value = viewModel._chatMessages.value + ChatMessage(
            System.currentTimeMillis() + 1,
            isUser = false,
            text = answer
        )
    }
}
