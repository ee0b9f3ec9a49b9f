/*
 * Shared Jetpack Compose building blocks for the app's screens: a root surface, cards, headings,
 * buttons, text fields, a bottom sheet, a portrait and a state badge. Their colors, shapes and
 * type come from MaterialTheme, and their sizes and gaps come from ToriSpace. ToriScreen and
 * ToriSheet both turn on testTagsAsResourceId, so tags made with uiId below them are exposed to UI
 * automation as resource ids. The text and icon buttons share one private label row that places
 * optional icons around the text. ToriRecordMeta composes ToriBadge, which picks a color pair from
 * a state string and shows History.label of that state.
 */
package kr.velvevia.mobileagent

import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Prefixes the id with the package and ":id/" so the tag reads like an Android resource id;
 * uiId("send") gives "kr.velvevia.mobileagent:id/send". Automation sees it as a resource id only
 * where an ancestor sets testTagsAsResourceId, as ToriScreen and ToriSheet do.
 */
fun Modifier.uiId(id: String): Modifier =
    testTag("kr.velvevia.mobileagent:id/$id")

@Composable
fun ToriScreen(content: @Composable () -> Unit) {
    // Fills the window with the theme background and sets testTagsAsResourceId once for the whole
    // subtree of the screen.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true },
        color = MaterialTheme.colorScheme.background
    ) {
        // Insets content away from system bars, cutouts and the on-screen keyboard so it stays
        // visible while typing; content is pinned to the top start and is not made scrollable
        // here.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

@Composable
fun ToriCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(ToriSpace.xl),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(ToriSpace.md),
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.surface
    )
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    // Two Card calls are needed because the clickable Card overload takes a non-null onClick; a
    // null onClick selects the plain Card, which gets no click handling or ripple.
    if (onClick == null) {
        Card(
            modifier = modifier,
            shape = MaterialTheme.shapes.large,
            colors = colors,
            border = border
        ) {
            // Padding sits inside the Card, so on a clickable card the ripple and touch area also
            // cover the padded margin.
            Column(
                modifier = Modifier.padding(contentPadding),
                verticalArrangement = verticalArrangement,
                content = content
            )
        }
    } else {
        Card(
            onClick = onClick,
            modifier = modifier,
            shape = MaterialTheme.shapes.large,
            colors = colors,
            border = border
        ) {
            Column(
                modifier = Modifier.padding(contentPadding),
                verticalArrangement = verticalArrangement,
                content = content
            )
        }
    }
}

@Composable
fun ToriRecordMeta(state: String, time: String) {
    // FlowRow lets the time wrap under the badge on narrow widths, with xs spacing between the
    // wrapped lines; align centers each item within its line.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ToriSpace.md),
        verticalArrangement = Arrangement.spacedBy(ToriSpace.xs)
    ) {
        ToriBadge(state, Modifier.align(Alignment.CenterVertically))
        Text(
            text = time,
            modifier = Modifier.align(Alignment.CenterVertically),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
fun ToriTitleRow(
    title: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The title takes weight(1f), so it gets the width left after leading and actions and pushes
    // the actions to the end; a long title wraps instead of crowding them out.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ToriSpace.md)
    ) {
        leading?.invoke()
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            style = MaterialTheme.typography.headlineMedium
        )
        actions()
    }
}

@Composable
fun ToriSectionHeading(title: String, action: (@Composable () -> Unit)? = null) {
    // SpaceBetween puts the action at the far end when title and action fit on one line; otherwise
    // the action wraps to its own line, sm below the title.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(ToriSpace.sm)
    ) {
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .semantics { heading() },
            style = MaterialTheme.typography.titleMedium
        )
        if (action != null) {
            // The Box gives the action a child that can be aligned in the FlowRow, since the
            // action lambda itself has no row scope.
            Box(Modifier.align(Alignment.CenterVertically)) {
                action()
            }
        }
    }
}

/**
 * Declared on RowScope because button content lambdas are RowScope, which makes weight available
 * for the text. The icon ids are drawable resources for painterResource.
 */
@Composable
private fun RowScope.ToriActionLabel(
    label: String,
    leadingIcon: Int? = null,
    trailingIcon: Int? = null
) {
    if (leadingIcon != null) {
        // Icons carry no content description because the label text already names the action.
        Icon(
            painter = painterResource(leadingIcon),
            contentDescription = null,
            modifier = Modifier.size(ToriSpace.inlineIcon)
        )
        Spacer(Modifier.width(ToriSpace.sm))
    }
    // weight with fill = false lets the text shrink to leave room for the icons but never
    // stretches it, so the label stays centered in a wide button.
    Text(
        text = label,
        modifier = Modifier.weight(1f, fill = false),
        style = MaterialTheme.typography.labelLarge
    )
    if (trailingIcon != null) {
        Spacer(Modifier.width(ToriSpace.sm))
        Icon(
            painter = painterResource(trailingIcon),
            contentDescription = null,
            modifier = Modifier.size(ToriSpace.inlineIcon)
        )
    }
}

@Composable
fun ToriTextAction(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: Int? = null,
    trailingIcon: Int? = null
) {
    // Only the minimum height is set to the touch size; the width follows the label and icons.
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = ToriSpace.touch),
        enabled = enabled
    ) {
        ToriActionLabel(label, icon, trailingIcon)
    }
}

@Composable
fun ToriButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: Boolean = false,
    enabled: Boolean = true,
    icon: Int? = null
) {
    val target = modifier.heightIn(min = ToriSpace.button)
    // secondary picks a tonal button over a filled one; both get the same height, shape and
    // padding, and neither passes a trailing icon.
    if (secondary) {
        FilledTonalButton(
            onClick = onClick,
            modifier = target,
            enabled = enabled,
            shape = MaterialTheme.shapes.medium,
            contentPadding = PaddingValues(horizontal = ToriSpace.lg, vertical = ToriSpace.md)
        ) {
            ToriActionLabel(label, icon)
        }
    } else {
        Button(
            onClick = onClick,
            modifier = target,
            enabled = enabled,
            shape = MaterialTheme.shapes.medium,
            contentPadding = PaddingValues(horizontal = ToriSpace.lg, vertical = ToriSpace.md)
        ) {
            ToriActionLabel(label, icon)
        }
    }
}

@Composable
fun ToriIconButton(
    label: String,
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // With no visible text, label becomes the icon's content description so screen readers can
    // name the button; the button is a fixed touch-sized square.
    FilledTonalIconButton(
        onClick = onClick,
        modifier = modifier.size(ToriSpace.touch),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(ToriSpace.icon)
        )
    }
}

@Composable
fun ToriFieldAction(
    label: String,
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // Same sizing as ToriIconButton but with a plain IconButton, which draws no filled container
    // behind the icon.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(ToriSpace.touch),
        enabled = enabled
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(ToriSpace.icon)
        )
    }
}

@Composable
fun ToriField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else 6,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    // A non-null error is shown as supporting text, turns on isError and is added as a semantics
    // error so screen readers announce it; a null error leaves the modifier and supporting slot
    // empty. The field always fills the width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (error == null) Modifier
                else Modifier.semantics { this.error(error) }
            ),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = trailingIcon,
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        shape = MaterialTheme.shapes.small
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToriSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        sheetState = state,
        shape = MaterialTheme.shapes.extraLarge,
        containerColor = MaterialTheme.colorScheme.surface,
        scrimColor = colorResource(R.color.tori_sheet_scrim)
    ) {
        // No top padding is added, so content starts right under the sheet's drag handle; sides
        // and bottom get page padding and children are spaced xl apart.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = ToriSpace.page,
                    end = ToriSpace.page,
                    bottom = ToriSpace.page
                ),
            verticalArrangement = Arrangement.spacedBy(ToriSpace.xl),
            content = content
        )
    }
}

@Composable
fun ToriPortrait(size: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // ToriSprite.Portrait yields a platform Drawable built from a Context, so it is shown through
    // an ImageView; the factory runs when the view is created, not on every recomposition, so a
    // new size only changes the modifier.
    AndroidView(
        factory = {
            ImageView(it).apply {
                setImageDrawable(ToriSprite.Portrait(context))
                // FIT_XY stretches the drawable to the square set by size, without keeping its
                // aspect ratio.
                scaleType = ImageView.ScaleType.FIT_XY
                contentDescription = "다람쥐 토리"
            }
        },
        modifier = modifier.size(size)
    )
}

@Composable
fun ToriBadge(state: String, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // Known states map to a container and content color pair; any other string falls back to the
    // secondary pair. For example, "failed" gives an errorContainer background with
    // onErrorContainer text, "paused" and "waiting_user" share the tertiary pair, and "running"
    // uses solid primary.
    val (container, onContainer) = when (state) {
        "completed" -> colors.primaryContainer to colors.onPrimaryContainer
        "failed" -> colors.errorContainer to colors.onErrorContainer
        "paused" -> colors.tertiaryContainer to colors.onTertiaryContainer
        "running" -> colors.primary to colors.onPrimary
        "waiting_user" -> colors.tertiaryContainer to colors.onTertiaryContainer
        else -> colors.secondaryContainer to colors.onSecondaryContainer
    }
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.extraSmall,
        color = container,
        contentColor = onContainer
    ) {
        // The color comes from the raw state string, while the text shown is History.label(state),
        // padded sm horizontally and xs vertically.
        Text(
            text = History.label(state),
            modifier = Modifier.padding(
                horizontal = ToriSpace.sm,
                vertical = ToriSpace.xs
            ),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
