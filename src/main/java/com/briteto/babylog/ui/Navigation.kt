/*
 * Shared Compose building blocks for the app's screens: a bottom navigation bar, page titles and
 * toolbars, settings cards with rows, a subpage scaffold, a sync status pill, an initial-letter
 * avatar and an overflow menu with a refresh item. The components keep no state of their own
 * except the menu's expanded flag. Selection, click handlers and enabled flags come in as
 * parameters, and events go out through callbacks. SubpageScaffold builds on PageToolbar, which
 * draws BackIcon, and PageRefreshMenu hands its expanded state to PageRefreshMenuItems so menu
 * items can close the menu. Colors come from BabyLogTheme.colors and spacing from BabyLogSpacing.
 */
package com.briteto.babylog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The bar is stateless: clicking an item only reports its position in destinations, so the caller
 * must update selectedIndex in onSelected for the highlight to move. An index outside the list,
 * such as -1, leaves no item selected. Each item is tagged with destination.tag, so tags need to
 * be distinct for a test to find a single tab.
 */
@Composable
internal fun BabyLogNavigationBar(
    destinations: List<NavDestination>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit
) {
    val colors = BabyLogTheme.colors
    Column {
        // With tonal elevation set to zero the bar gets no elevation tint, so this hairline is the
        // only edge drawn between the bar and the content above it.
        HorizontalDivider(thickness = 0.75.dp, color = colors.hairline)
        NavigationBar(containerColor = colors.cardSurface, tonalElevation = 0.dp) {
            destinations.forEachIndexed { index, destination ->
                NavigationBarItem(
                    selected = index == selectedIndex,
                    onClick = { onSelected(index) },
                    icon = { BabyLogNavigationBarIcon(destination) },
                    modifier = Modifier.testTag(destination.tag),
                    label = { BabyLogNavigationBarLabel(destination) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = colors.brandAccent,
                        selectedTextColor = colors.brandAccent,
                        indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
                        unselectedIconColor = colors.secondaryText,
                        unselectedTextColor = colors.secondaryText
                    )
                )
            }
        }
    }
}

/**
 * Rows are bottom-aligned so the actions line up with the last line of text. The weighted title
 * column takes all the free width and pushes the actions to the end. Only the title is marked as a
 * heading for accessibility.
 */
@Composable
internal fun PageTitle(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    padding: PaddingValues = PaddingValues(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
    actions: (@Composable () -> Unit)? = null
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(padding),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.semantics { heading() })
            subtitle?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = BabyLogTheme.colors.secondaryText)
            }
        }
        actions?.invoke()
    }
}

/**
 * The card adds no dividers of its own. SettingsRow draws one by default, so the last row shows a
 * line along the card's lower edge unless it passes showDivider = false.
 */
@Composable
internal fun SettingsGroup(
    modifier: Modifier = Modifier,
    title: String? = null,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = BabyLogTheme.colors
    val shape = RoundedCornerShape(16.dp)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The header row is shown when there is a title or header actions.
        if (title != null || actions != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp)
                    .heightIn(min = 24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When only actions are given, title.orEmpty() yields an empty Text that still
                // takes the weight, which keeps the actions at the end of the row.
                Text(
                    title.orEmpty(),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.labelLarge
                )
                actions?.invoke()
            }
        }
        // clip comes before background so the fill follows the rounded corners, and the border
        // uses the same shape so the outline matches them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.cardSurface)
                .border(0.75.dp, colors.hairline, shape)
        ) {
            content()
        }
    }
}

/**
 * The row is clickable only when onClick is given, and active = false disables that click and
 * greys the icon and title. alert gives the icon badge the SYMPTOM category and drops the chevron
 * even on clickable rows. For example, with onClick set and alert false the row has 10dp end
 * padding and a chevron; with alert true it has 16dp and no chevron.
 */
@Composable
internal fun SettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    icon: ImageVector? = null,
    value: String? = null,
    subtitle: String? = null,
    showDivider: Boolean = true,
    alert: Boolean = false,
    active: Boolean = true,
    detail: String? = null
) {
    val colors = BabyLogTheme.colors
    val tint = if (active) colors.brandAccent else colors.secondaryText
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (onClick != null) Modifier.clickable(enabled = active, role = Role.Button, onClick = onClick) else Modifier)
            .padding(start = 16.dp, end = if (onClick != null && !alert) 10.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let {
            CareIconBadge(category = if (alert) CareCategory.SYMPTOM else CareCategory.OTHER, icon = it, size = 36.dp, active = active)
            Spacer(Modifier.width(12.dp))
        }
        Column(modifier = Modifier.weight(1f).padding(vertical = 12.dp)) {
            // Danger color appears only when alert and active are both true. Otherwise the title
            // uses tint: the accent when active and secondary text when inactive.
            Text(title, color = if (alert && active) colors.danger else tint, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
            // Only detail is capped, at two lines with an ellipsis; the title and subtitle wrap
            // freely.
            detail?.let {
                Text(
                    it,
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        value?.let { Text(it, color = colors.secondaryText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 8.dp)) }
        if (onClick != null && !alert) Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = colors.tertiaryText)
    }
    // The divider sits outside the Row, so it is not part of the click area. With an icon it
    // starts at 52dp, which is the 16dp padding plus the 36dp badge, so it begins at the badge's
    // trailing edge. Without an icon it starts at the 16dp text edge.
    if (showDivider) HorizontalDivider(modifier = Modifier.padding(start = if (icon != null) 52.dp else 16.dp), thickness = 0.75.dp, color = colors.hairline)
}

/**
 * The back button appears only when onBack is non-null; otherwise an 8dp spacer keeps the title
 * inset. backEnabled disables the button without hiding it, and a non-null backTag adds a test tag
 * to it.
 */
@Composable
internal fun PageToolbar(
    title: String,
    onBack: (() -> Unit)? = null,
    backEnabled: Boolean = true,
    backTag: String? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .background(BabyLogTheme.colors.panelSurface)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                enabled = backEnabled,
                modifier = Modifier.size(48.dp).then(
                    backTag?.let { Modifier.testTag(it) } ?: Modifier
                )
            ) {
                BackIcon()
            }
        } else {
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
                .semantics { heading() }
        )
        actions()
    }
}

/**
 * The menu always starts with the refresh item, followed by the caller's items. The remembered
 * expanded flag is passed to PageRefreshMenuItems so items can close the menu. The button is
 * tagged refreshTag plus "-menu", and the refresh item is tagged with refreshTag alone, so the two
 * tags never collide.
 */
@Composable
internal fun PageRefreshMenu(
    title: String,
    onRefresh: () -> Unit,
    refreshTag: String,
    refreshEnabled: Boolean = true,
    menuContent: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit = {}
) {
    val expanded = remember { mutableStateOf(false) }
    Box {
        IconButton(
            onClick = { expanded.value = true },
            modifier = Modifier.size(48.dp).testTag("$refreshTag-menu")
        ) {
            // The page title is prefixed to the content description so a screen reader says which
            // page the menu belongs to.
            Icon(Icons.Rounded.MoreVert, contentDescription = "$title，更多操作")
        }
        // Tapping outside the menu or pressing back triggers onDismissRequest, which clears the
        // same flag the items clear.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            PageRefreshMenuItems(
                refreshTag = refreshTag,
                onRefresh = onRefresh,
                refreshEnabled = refreshEnabled,
                menuContent = menuContent,
                expanded = expanded
            )
        }
    }
}

/**
 * When leading is null, the header is a PageToolbar whose back button calls onBack. When leading
 * is given, it takes the place of the whole toolbar, so onBack, backEnabled and backTag go unused
 * and the header has no panelSurface background.
 */
@Composable
internal fun SubpageScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    backEnabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    backTag: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = BabyLogTheme.colors
    Column(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
        if (leading == null) {
            PageToolbar(title = title, onBack = onBack, backEnabled = backEnabled, backTag = backTag, actions = actions)
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                leading()
                Text(
                    title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                        .semantics { heading() },
                    style = MaterialTheme.typography.titleLarge
                )
                actions()
            }
        }
        HorizontalDivider(thickness = 0.75.dp, color = colors.hairline)
        // weight(1f) gives the body all the height left after the header and the bottom bar, which
        // keeps the bottom bar at the bottom. With scrollable set to false the body gets neither
        // scrolling nor padding, so content that scrolls itself is not nested inside another
        // vertical scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(
                    horizontal = if (scrollable) BabyLogSpacing.page else 0.dp,
                    vertical = if (scrollable) BabyLogSpacing.lg else 0.dp
                ),
            verticalArrangement = Arrangement.spacedBy(BabyLogSpacing.lg)
        ) {
            content()
        }
        bottomBar?.let {
            HorizontalDivider(thickness = 0.75.dp, color = colors.hairline)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .padding(horizontal = BabyLogSpacing.page, vertical = 12.dp)
            ) {
                it()
            }
        }
    }
}

/**
 * hasError switches the upload icon to an error icon and colors both the icon and the text with
 * the warning color; otherwise the text uses the brand accent. Both icons have null content
 * descriptions, so accessibility services read only the text.
 */
@Composable
internal fun SyncCapsule(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hasError: Boolean = false
) {
    val colors = BabyLogTheme.colors
    Row(
        modifier = modifier
            .shadow(6.dp, CircleShape)
            .clip(CircleShape)
            .background(colors.cardSurface)
            .border(0.75.dp, colors.hairline, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            if (hasError) Icons.Rounded.ErrorOutline else Icons.Rounded.CloudUpload,
            null,
            modifier = Modifier.size(16.dp),
            tint = if (hasError) colors.warning else colors.secondaryText
        )
        Text(text, color = if (hasError) colors.warning else colors.brandAccent, style = MaterialTheme.typography.labelMedium)
        Icon(
            Icons.AutoMirrored.Rounded.KeyboardArrowRight,
            null,
            modifier = Modifier.size(16.dp),
            tint = colors.secondaryText
        )
    }
}

/**
 * The text style steps up at 48dp: the default 44dp avatar uses titleSmall, and an avatar of 48dp
 * or more uses titleLarge.
 */
@Composable
internal fun InitialAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    backgroundColor: Color = BabyLogTheme.colors.brandCream
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(backgroundColor)
            .border(0.75.dp, BabyLogTheme.colors.hairline, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // First character of the trimmed name, with a fallback glyph for blank names.
        Text(
            name.trim().take(1).ifEmpty { "宝" },
            style = if (size >= 48.dp) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall
        )
    }
}

@Composable
internal fun BabyLogNavigationBarIcon(destination: NavDestination) {
    // The label below names the tab, so the icon itself is not announced.
    Icon(destination.icon, contentDescription = null)
}

@Composable
internal fun BabyLogNavigationBarLabel(destination: NavDestination) {
    // The label is held to one line with an ellipsis, so a long label cannot make the bar taller.
    Text(destination.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * PageToolbar draws its back button glyph through this function, which delegates to
 * NavigationBackIcon.
 */
@Composable
internal fun BackIcon() = NavigationBackIcon()

/**
 * The function is declared on ColumnScope because DropdownMenu content runs in a column, which
 * lets menuContent be called with the same receiver. When refreshEnabled is false the refresh item
 * cannot be clicked, and the menu stays open until it is dismissed some other way.
 */
@Composable
internal fun ColumnScope.PageRefreshMenuItems(
    refreshTag: String,
    onRefresh: () -> Unit,
    refreshEnabled: Boolean,
    menuContent: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
    expanded: MutableState<Boolean>,
) {
    // Every item closes the menu before it acts.
    DropdownMenuItem(
        text = { Text("刷新") },
        onClick = {
            expanded.value = false
            onRefresh()
        },
        modifier = Modifier.testTag(refreshTag),
        leadingIcon = NavigationRefreshIcon,
        enabled = refreshEnabled,
    )
    // The dismiss lambda only clears expanded. Items supplied by the caller close the menu only if
    // they call it themselves.
    menuContent { expanded.value = false }
}
