/*
 * Draws the layer revealed behind a row being swiped: the swipe direction read from the dismiss
 * state picks the fill color, the action label and the edge the label sits against.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Fundo do deslize: para a direita exclui (vermelho), para a esquerda edita (azul). */
@Composable
internal fun SwipeBackgroundContent(dismissState: SwipeToDismissBoxState) {
    // The when covers all three SwipeToDismissBoxValue entries, so it needs no else branch;
    // Settled gives a transparent fill and an empty label, so nothing shows while the row rests.
    val (color, label, alignment) = when (dismissState.dismissDirection) {
        SwipeToDismissBoxValue.StartToEnd -> Triple(Color(0xFFC62828), "Excluir", Alignment.CenterStart)
        SwipeToDismissBoxValue.EndToStart -> Triple(Color(0xFF1565C0), "Editar", Alignment.CenterEnd)
        SwipeToDismissBoxValue.Settled -> Triple(Color.Transparent, "", Alignment.Center)
    }
    Box(Modifier.fillMaxSize().background(color).padding(horizontal = 24.dp), contentAlignment = alignment) {
        // The empty check keeps a blank Text out of the layout in the Settled case.
        if (label.isNotEmpty()) Text(label, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
