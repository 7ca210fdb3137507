/*
 * Chat screen. It shows each message from chatMessages with a speaker prefix, and a "Pensando..."
 * line while isAiLoading is true. The question text lives in local state. Enviar passes the text
 * as typed to askAiAssistant and clears the field at once.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrorel.app.ui.MainViewModel

/** Assistente: a conversa, "Pensando..." enquanto responde, e o campo da pergunta. */
@Composable
internal fun AssistantPage(viewModel: MainViewModel) {
    val messages by viewModel.chatMessages.collectAsState()
    val loading by viewModel.isAiLoading.collectAsState()
    var question by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height the input row does not use, so the row stays at
        // the bottom.
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp)) {
            // The items have no key, so rows are identified by their position in the list.
            items(messages) { message ->
                Text((if (message.isUser) "Você: " else "Assistente: ") + message.text, Modifier.padding(vertical = 4.dp))
            }
            // The loading line is placed after the messages, so it sits where the reply will
            // appear.
            if (loading) item { Text("Pensando...", Modifier.padding(vertical = 4.dp)) }
        }
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(question, { question = it }, Modifier.weight(1f), label = { Text("Pergunta") })
            TextButton(onClick = { viewModel.askAiAssistant(question); question = "" }) { Text("Enviar") }
        }
    }
}
