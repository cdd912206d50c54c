/*
 * The small design-system pieces the screens share: text, buttons, fields, rows, chips, tiles and
 * the crew faces, all drawn from the K palette and type. Icons are plain placeholder shapes; a
 * button that only had an icon shows its label as a word.
 */
package app.zalritia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.zalritia.R
import app.zalritia.data.ProjectCard
import app.zalritia.data.Zalritia
import coil3.compose.AsyncImage

/** What the board does with taps: nothing, place a comment, or follow a computer's screen. */
enum class Mode { View, Placing, Mirror }

/** Who the board page can mirror, whom it mirrors (by) and on which screen. */
data class Mirror(val who: List<String>, val by: String?, val screen: String?)

/**
 * Wraps BasicText and copies color into the style, so the color argument wins over the style's own
 * color. Overflow always ends in an ellipsis, and text is unlimited in lines unless maxLines is
 * given.
 */
@Composable
fun Text(
    text: String,
    style: TextStyle = K.t.body,
    color: Color = K.c.text1,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    /**
     * Positional order matches BasicText's text, modifier and style parameters.
     */
    BasicText(
        text, modifier, style.copy(color = color), overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
}

/**
 * Look picks the fill and ink colours, compact or small lowers the minimum height from 44dp to
 * 34dp, and busy or loading swaps the icon for a spinner.
 */
@Composable
fun Button(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    look: Look = Look.Primary,
    compact: Boolean = false,
    small: Boolean = false,
    busy: Boolean = false,
    loading: Boolean = false,
    icon: String? = null,
) {
    // busy and loading are treated alike. Either one blocks clicks, but neither dims the button.
    val working = busy || loading
    // Quiet has a transparent fill, so only its ink shows. Danger always uses white ink.
    val (ground, ink) = when (look) {
        Look.Primary -> K.c.primary to K.c.onPrimary
        Look.Secondary -> K.c.raised to K.c.text1
        Look.Quiet -> Color.Transparent to K.c.text2
        Look.Danger -> K.c.danger to Color.White
    }
    val shape = RoundedCornerShape(10.dp)
    // The shape is clipped before the background so the fill is rounded. clickable comes before
    // padding, so the whole padded area takes taps. Only enabled = false lowers alpha, to 0.45.
    Row(
        modifier
            .defaultMinSize(minHeight = if (compact || small) 34.dp else 44.dp)
            .clip(shape)
            .background(ground)
            .border(1.dp, if (look == Look.Secondary) K.c.line2 else Color.Transparent, shape)
            .clickable(enabled = enabled && !working, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = if (small) 10.dp else 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While working, the spinner takes the icon's place and the label stays.
        if (working) Spinner(Modifier.padding(end = 8.dp), ink)
        else if (icon != null) { Icon(icon, size = 16.dp, tint = ink); Spacer(Modifier.width(8.dp)) }
        // The label is limited to one line and ends in an ellipsis when too long.
        Text(label, if (small) K.t.smallStrong else K.t.bodyStrong, ink, maxLines = 1)
    }
}

/**
 * A BasicTextField with its own decoration. lines == 1 makes it single-line, and a larger value
 * allows several lines with that many as the minimum.
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    secure: Boolean = false,
    autoFocus: Boolean = false,
    lines: Int = 1,
    onDone: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The requester is remembered so it stays attached to this field across recompositions.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, focus is requested once when the field first appears. Any exception from
    // requestFocus is swallowed, and the field then just stays unfocused.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Every IME action, whatever imeAction is set to, calls onDone. A null onDone makes the action
    // do nothing.
    BasicTextField(
        value, onChange,
        modifier.focusRequester(focus),
        textStyle = K.t.body.copy(color = K.c.text1),
        singleLine = lines == 1,
        minLines = lines,
        cursorBrush = SolidColor(K.c.accent),
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onDone?.invoke() }),
        decorationBox = { inner ->
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).background(K.c.surface)
                    .border(1.dp, K.c.line2, RoundedCornerShape(12.dp))
                    .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted box takes the width the trailing slot leaves.
                Box(Modifier.weight(1f).padding(vertical = 6.dp)) {
                    // The placeholder is drawn in the same box as the input, under it, and only
                    // while the value is empty.
                    if (value.isEmpty()) Text(placeholder, K.t.body, K.c.text4, maxLines = lines)
                    inner()
                }
                // The trailing content sits at the row's end, inside the border.
                trailing?.invoke()
            }
        },
    )
}

/** A named icon, drawn as a plain dot in its tint. */
@Composable
fun Icon(name: String, size: Dp = 20.dp, tint: Color = K.c.text1) {
    // The name is not read. Every icon is a centred dot at 60% of size, so the default 20dp gives
    // a 12dp dot.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Box(Modifier.size(size * 0.6f).clip(CircleShape).background(tint))
    }
}

/**
 * The label is always shown as text beside the icon dot. size sets the minimum width and height,
 * and glass adds the translucent fill.
 */
@Composable
fun IconButton(icon: String, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, size: Dp = 40.dp, glass: Boolean = false) {
    // The circle clip comes before clickable, so the tap ripple stays inside the rounded shape.
    Row(
        modifier.defaultMinSize(minWidth = size, minHeight = size).clip(CircleShape)
            .background(if (glass) K.c.glass else Color.Transparent)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, size = 16.dp)
        Spacer(Modifier.width(6.dp))
        Text(label, K.t.smallStrong, maxLines = 1)
    }
}

/**
 * Leading content and an icon may both show, leading first. The row takes taps only when onClick
 * is given.
 */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    icon: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Without onClick, an empty Modifier is chained, so no click semantics or ripple are added.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.let { it(); Spacer(Modifier.width(10.dp)) }
        icon?.let { Icon(it, size = 18.dp, tint = K.c.text3); Spacer(Modifier.width(10.dp)) }
        // The weighted column pushes trailing to the end. The title wraps to two lines and the
        // subtitle is cut at one.
        Column(Modifier.weight(1f)) {
            Text(title, K.t.body, maxLines = 2)
            subtitle?.let { Text(it, K.t.small, K.c.text3, maxLines = 1) }
        }
        trailing?.invoke()
    }
}

/**
 * Every option gets equal width. Only the option whose index equals selected is filled, so an
 * index outside the list highlights none.
 */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The 3dp padding shows the well colour around the selected segment.
    Row(modifier.clip(RoundedCornerShape(10.dp)).background(K.c.glassWell).padding(3.dp)) {
        options.forEachIndexed { i, o ->
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (i == selected) K.c.surface else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(i) }.padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) { Text(o, K.t.smallStrong, if (i == selected) K.c.text1 else K.c.text3, maxLines = 1) }
        }
    }
}

/**
 * The text is upper-cased before drawing instead of by the caps style.
 */
@Composable
fun SectionLabel(text: String) = Text(text.uppercase(), K.t.caps, K.c.text3, Modifier.padding(top = 8.dp))

@Composable
fun Spinner(modifier: Modifier = Modifier, color: Color = K.c.text3) {
    // The spinner is always 16dp with a 2dp stroke; the modifier can add padding but its size call
    // sets the final size.
    CircularProgressIndicator(modifier.size(16.dp), color = color, strokeWidth = 2.dp)
}

@Composable
fun Waiting(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spinner(Modifier.padding(end = 10.dp))
        Text(text, K.t.small, K.c.text3)
    }
}

/**
 * Maps each Crew value to its drawable. The when is an expression over an enum, so it must list
 * every value, and crew.label becomes the image's content description.
 */
@Composable
fun CrewFace(crew: Crew, size: Dp, modifier: Modifier = Modifier) {
    val face = when (crew) {
        Crew.Juno -> R.drawable.crew_juno
        Crew.Atlas -> R.drawable.crew_atlas
        Crew.Hue -> R.drawable.crew_hue
        Crew.Byte -> R.drawable.crew_byte
        Crew.Skye -> R.drawable.crew_skye
        Crew.Vera -> R.drawable.crew_vera
    }
    Image(painterResource(face), crew.label, modifier.size(size))
}

/**
 * The face, title and body are stacked and centred with 24dp padding around them.
 */
@Composable
fun EmptyState(crew: Crew, title: String, body: String) {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CrewFace(crew, 64.dp)
        Spacer(Modifier.height(12.dp))
        Text(title, K.t.heading)
        Text(body, K.t.small, K.c.text3)
    }
}

/**
 * The crew face sits above a spinner line with the given text.
 */
@Composable
fun CrewLoader(crew: Crew, text: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CrewFace(crew, 56.dp)
        Spacer(Modifier.height(12.dp))
        Waiting(text)
    }
}

@Composable
fun Note(crew: Crew, text: String) {
    // The background is the crew's soft colour at 25% alpha, whatever alpha that colour had.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(crew.soft.copy(alpha = 0.25f)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CrewFace(crew, 24.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, K.t.small, K.c.text1)
    }
}

/**
 * Active tints the icon and label in the accent colour and fills the background with the selected
 * colour.
 */
@Composable
fun BarAction(icon: String, label: String, onClick: () -> Unit, modifier: Modifier = Modifier, active: Boolean = false) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(if (active) K.c.selected else Color.Transparent)
            .clickable(role = Role.Button, onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, tint = if (active) K.c.accent else K.c.text2)
        Text(label, K.t.label, if (active) K.c.accent else K.c.text2)
    }
}

@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit, icon: String? = null) {
    // Role.Tab marks the chip as one of a set. Selected chips use the primary fill with onPrimary
    // ink.
    Row(
        Modifier.clip(CircleShape).background(if (selected) K.c.primary else K.c.surface)
            .border(1.dp, K.c.line2, CircleShape).clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon tint follows the selected state, like the label.
        icon?.let { Icon(it, size = 14.dp, tint = if (selected) K.c.onPrimary else K.c.text3); Spacer(Modifier.width(6.dp)) }
        Text(label, K.t.smallStrong, if (selected) K.c.onPrimary else K.c.text1, maxLines = 1)
    }
}

/** An image by address through the app's image loader; nothing shows without one. */
@Composable
fun Render(url: String?, modifier: Modifier = Modifier, contentType: Int = 0) {
    // contentType 1 crops the image to fill its box, and any other value fits the whole image
    // inside it.
    AsyncImage(url, null, modifier, contentScale = if (contentType == 1) ContentScale.Crop else ContentScale.Fit)
}

/**
 * A 4:3 thumbnail with a name line and a line that joins the folder name and stage label.
 */
@Composable
fun Tile(zalritia: Zalritia, card: ProjectCard, folderName: String?, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(4.dp)) {
        // The raised box shows behind the image while it loads, or when there is none.
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(12.dp)).background(K.c.raised)) {
            // The thumbnail address goes through api.abs before loading. Crop mode fills the 4:3
            // box.
            Render(zalritia.api.abs(card.thumb), Modifier.fillMaxWidth().aspectRatio(4f / 3f), contentType = 1)
        }
        Spacer(Modifier.height(6.dp))
        Text(card.name, K.t.bodyStrong, maxLines = 1)
        // Null parts are dropped, so the folder "Clients" with no stage gives just "Clients", and
        // neither part gives an empty line.
        Text(listOfNotNull(folderName, Stage.of(card.at)?.label).joinToString(" · "), K.t.small, K.c.text3, maxLines = 1)
    }
}

/**
 * Keeps the Tile's 4:3 box, with a 60%-width bar standing in for the name while cards is null.
 */
@Composable
fun SkeletonTile() {
    Column(Modifier.padding(4.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(12.dp)).background(K.c.line1))
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth(0.6f).height(12.dp).clip(CircleShape).background(K.c.line1))
    }
}

/** How long ago a time in milliseconds was, in the largest whole unit. */
fun ago(at: Long): String {
    // A future time is clamped to zero seconds, so it reads "just now".
    val s = (System.currentTimeMillis() - at).coerceAtLeast(0) / 1000
    // Integer division rounds down in each unit. For example, 5400 s is 90 minutes and shows "1h
    // ago", 3599 s shows "59m ago", and 59 s shows "just now".
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60}m ago"
        s < 86400 -> "${s / 3600}h ago"
        else -> "${s / 86400}d ago"
    }
}
