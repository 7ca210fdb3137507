package com.lorrorel.app.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.lorrorel.app.AppTest
import org.junit.Rule
import org.robolectric.annotation.Config

/** Compose tests through MainActivity, with finders for buttons in a card, tabs, menus and dialogs. */
// Wider than 320dp, a dialog holding a text field never idles in Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h1600dp")
abstract class ScreenTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    fun node(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring)
    fun click(text: String) = node(text).performClick()
    fun fill(label: String, text: String) = node(label).performTextReplacement(text)
    fun waitFor(text: String, substring: Boolean = false) =
        waitUntil { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /** Scrolls the innermost lazy list (the page's, inside the pager) to the text. */
    fun scrollTo(text: String) = compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = true))
    /** A button in the same card or row as the given text. */
    fun click(button: String, beside: String) = compose.onNode(hasText(button) and hasAnySibling(hasText(beside))).performClick()
    fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performScrollTo().performClick()
    fun pick(picker: String, option: String) {
        click(picker)
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }
}
