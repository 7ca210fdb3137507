/*
 * Builds the settings page. It covers the Gemini key, the MFA toggle, notification access and
 * simulated bank notifications, statement import with undo, backup export and restore, and two
 * destructive clean-ups. File choices go through activity-result launchers. Each one does nothing
 * when the picker returns a null uri and otherwise hands the uri or its text to the view model.
 * Both clean-up actions go through a single confirmation dialog, driven by the confirm pair.
 */
package com.lorrorel.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.service.BankNotificationListenerService
import com.lorrorel.app.ui.MainViewModel

/** Ajustes: chave Gemini, MFA, acesso às notificações, simulação, importação, backup e limpeza. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsPage(viewModel: MainViewModel) {
    val context = LocalContext.current
    val savedKey by viewModel.geminiApiKey.collectAsState()
    val mfa by viewModel.mfaEnabled.collectAsState()
    val canUndo by viewModel.canUndoLastImport.collectAsState()
    // Keyed on savedKey, so the field is refilled whenever the stored key changes. Text typed here
    // is not stored until Salvar chave is pressed.
    var key by remember(savedKey) { mutableStateOf(savedKey) }
    var importInstitution by remember { mutableStateOf(Institution.NUBANK) }
    // Holds the dialog title and the action to run when it is confirmed. Null means no dialog is
    // shown.
    var confirm by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Reads the whole document as text, and the reader is closed by use. The result is null when
    // no input stream can be opened, and then nothing is imported.
    fun readText(uri: Uri) = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
    val importStatement = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::readText)?.let { viewModel.importStatementText(it, importInstitution) }
    }
    // The file name passed to launch is only a suggestion to the system picker. The view model
    // writes to whatever uri comes back.
    val exportBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { viewModel.exportBackupToUri(it) }
    }
    val restoreBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.importBackupFromUri(it) }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Section("Gemini")
        OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("Chave da API Gemini") })
        TextButton(onClick = { viewModel.setGeminiKey(key) }) { Text("Salvar chave") }
        // The whole row is the toggle target and the Switch has no handler of its own, so a tap
        // anywhere calls toggleMfa with the new value.
        Row(
            Modifier.fillMaxWidth().toggleable(mfa, role = Role.Switch) { viewModel.toggleMfa(it) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Switch(mfa, null)
            Text("Autenticação multifator (MFA)", Modifier.padding(start = 8.dp))
        }

        Section("Notificações")
        // Checked while composing, not observed. The text changes only when this page recomposes.
        val access = BankNotificationListenerService.isNotificationAccessEnabled(context)
        Text("Acesso às notificações: " + if (access) "ativo" else "inativo")
        TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }) {
            Text("Abrir configurações")
        }
        Text("Simular notificação")
        FlowRow {
            // One simulate button per Institution entry.
            Institution.entries.forEach { institution ->
                TextButton(onClick = { viewModel.simulateBankNotification(institution) }) { Text(institution.displayName) }
            }
        }

        Section("Extrato")
        Picker("Instituição", Institution.entries, importInstitution, { it.displayName }) { importInstitution = it }
        // Accepts any MIME type, so both OFX and CSV files can be picked.
        TextButton(onClick = { importStatement.launch(arrayOf("*/*")) }) { Text("Importar extrato (OFX/CSV)") }
        // Enabled only while canUndoLastImport is true.
        TextButton(enabled = canUndo, onClick = { viewModel.undoLastImport() }) { Text("Desfazer última importação") }

        Section("Backup")
        TextButton(onClick = { exportBackup.launch("despesas-backup.json") }) { Text("Exportar backup") }
        TextButton(onClick = { restoreBackup.launch(arrayOf("application/json", "*/*")) }) { Text("Restaurar backup") }

        Section("Limpeza")
        // The bound method reference is stored, not called. It runs only when the dialog's
        // Confirmar is pressed.
        TextButton(onClick = { confirm = "Limpar lançamentos" to viewModel::clearAllTransactions }) { Text("Limpar lançamentos") }
        TextButton(onClick = { confirm = "Zerar tudo" to viewModel::clearAllTransactionsAndResetBalances }) { Text("Zerar tudo") }
    }

    // Every button and an outside tap set confirm back to null. Confirmar runs the action first.
    confirm?.let { (title, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(title) },
            text = { Text("Esta ação não pode ser desfeita. Continuar?") },
            confirmButton = { TextButton(onClick = { action(); confirm = null }) { Text("Confirmar") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancelar") } }
        )
    }
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
}
