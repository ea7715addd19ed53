package io.github.obberel.recompa.ui

/**
 * Sealed, so an exhaustive when over rows must cover Toggle, Choice and Action; a new kind breaks
 * those whens.
 */
internal sealed interface SettingItem {
    val id: String
    val title: String
    /**
     * Nullable, so every row kind must handle missing help text.
     */
    val help: String?

    // An on/off row.
    class Toggle(
        override val id: String,
        override val title: String,
        override val help: String?,
        val checked: Boolean,
        val onChange: (Boolean) -> Unit,
    ) : SettingItem

    // A choice among options; selected is the current index.
    class Choice(
        override val id: String,
        override val title: String,
        override val help: String?,
        val options: List<String>,
        val selected: Int,
        val confirm: Boolean = false,
        val onPick: (Int) -> Unit,
    ) : SettingItem

    // A row that runs onClick.
    class Action(
        override val id: String,
        override val title: String,
        override val help: String?,
        val onClick: () -> Unit,
    ) : SettingItem
}
