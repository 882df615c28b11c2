/*
 * Renders the visual for one routine step: a cropped photo loaded from disk when one is usable,
 * otherwise a tinted Material icon chosen from a pictogram. VisualSupport picks between the two
 * and falls back to PictogramSupport. PictogramSupport draws the icon on a rounded, colored box,
 * and the private icon mapping turns each Pictogram value into an ImageVector.
 */
package se.ixdera.app.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.BreakfastDining
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Wc
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.io.File
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.RoutineStep

/**
 * Passing useChangedVisual as false ignores isChangedToday, so a changed step still shows its
 * photo or its regular pictogram.
 */
@Composable
fun VisualSupport(step: RoutineStep, modifier: Modifier = Modifier, useChangedVisual: Boolean = true) {
    val showChangedVisual = useChangedVisual && step.isChangedToday
    // A step changed today shows its change pictogram instead of the photo.
    val bitmap = remember(step.photoPath, showChangedVisual) {
        // Yields null when there is no path, when the changed visual applies, when the file is
        // missing or when decodeFile cannot decode it; any null sends rendering to the pictogram
        // branch.
        step.photoPath
            ?.takeIf { !showChangedVisual }
            ?.let(::File)
            ?.takeIf(File::exists)
            ?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = step.title,
            modifier = modifier.clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        val visualPictogram = if (showChangedVisual) {
            // A step changed today that has no changePictogram of its own shows CHOICE.
            step.changePictogram ?: Pictogram.CHOICE
        } else {
            step.pictogram
        }
        PictogramSupport(visualPictogram, step.title, modifier)
    }
}

/**
 * A null contentDescription falls back to pictogram.label. The inner Icon has no description, so
 * the box's semantics is the only label announced.
 */
@Composable
fun PictogramSupport(pictogram: Pictogram, contentDescription: String?, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .semantics { this.contentDescription = contentDescription ?: pictogram.label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = pictogram.icon(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.58f),
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/**
 * The when is used as an expression with no else branch, so every new Pictogram value needs a
 * branch here. BREAKFAST and SNACK share one icon.
 */
@Composable
private fun Pictogram.icon(): ImageVector = when (this) {
    Pictogram.TOILET -> Icons.Filled.Wc
    Pictogram.TV -> Icons.Filled.Tv
    Pictogram.CLOTHES -> Icons.Filled.Checkroom
    Pictogram.BREAKFAST -> Icons.Filled.BreakfastDining
    Pictogram.TEETH -> Icons.Filled.Brush
    Pictogram.BAG -> Icons.Filled.Backpack
    Pictogram.SCHOOL -> Icons.Filled.DirectionsCar
    Pictogram.SNACK -> Icons.Filled.BreakfastDining
    Pictogram.COMPUTER -> Icons.Filled.Computer
    Pictogram.CHOICE -> Icons.Filled.CheckCircle
    Pictogram.BED -> Icons.Filled.Bed
    Pictogram.HOME -> Icons.Filled.Home
    Pictogram.MEAL -> Icons.Filled.Restaurant
    Pictogram.WALK -> Icons.Filled.DirectionsWalk
    Pictogram.CALENDAR -> Icons.Filled.CalendarMonth
    Pictogram.PLAY -> Icons.Filled.PlayCircle
}
