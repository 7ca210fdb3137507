/*
 * Member roles, each with a display label; canEdit is false only for VIEWER.
 */
package com.lorrorel.app.data.model

enum class MemberRole(val label: String, val canEdit: Boolean) {
    OWNER("Proprietário", true),
    EDITOR("Editor (Familiar)", true),
    VIEWER("Visualizador", false)
}
