/*
 * Builds three custom care icons from fixed 64-unit SVG path strings into 24dp ImageVectors, once
 * when the object is first used. A shared private builder places every path of an icon in one
 * group that can stretch it horizontally. BabyLogSymbol then gives purpose-based names to these
 * vectors.
 */
package com.briteto.babylog.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/// ローカル SVG path を一度だけ ImageVector に変換して保持する。
object CareIcons {
    /**
     * The group maps x to 1.14x − 4.48, which keeps the centre x=32 fixed, since 32×1.14 − 4.48 =
     * 32, and widens the shape about the middle.
     */
    val bottle: ImageVector = icon(
        "CareBottleFeed",
        arrayOf(
            "M32 4c-3.3 0-6 2.7-6 6v6h-4c-2.2 0-4 1.8-4 4v4.5c0 2.2 1.8 4 4 4h1.1l-5.5 7.1c-.5.7-.8 1.5-.8 2.4v14.5c0 2.5 2 4.5 4.5 4.5h21.4c2.5 0 4.5-2 4.5-4.5V38c0-.9-.3-1.7-.8-2.4L41 28.5h1c2.2 0 4-1.8 4-4V20c0-2.2-1.8-4-4-4h-4v-6c0-3.3-2.7-6-6-6Z M22.8 21.2h18.4v2.5H22.8Z M33 37h8v2.4h-8Z M35 44h6v2.4h-6Z",
        ),
        scaleX = 1.14f,
        translationX = -4.48f,
    )

    val diaper: ImageVector = icon(
        "CareDiaper",
        arrayOf(
            "M15 10c-2.2 0-4 1.8-4 4v7H7c-2.2 0-4 1.8-4 4v8c0 2.2 1.8 4 4 4h5.1c3.4 8.8 10.3 14.7 18 17.4 1.2.4 2.6.4 3.8 0 7.7-2.7 14.6-8.6 18-17.4H57c2.2 0 4-1.8 4-4v-8c0-2.2-1.8-4-4-4h-4v-7c0-2.2-1.8-4-4-4H15Z M15 20h34v3H15Z",
        ),
    )

    val solidFood: ImageVector = icon(
        "CareSolidFood",
        arrayOf(
            "M7 22h33c0 14.4-7.4 26-16.5 26S7 36.4 7 22Z",
            "M51.8 12c3.4 0 6 3.2 6 7.2s-2.6 7.2-6 7.2-6-3.2-6-7.2 2.6-7.2 6-7.2Zm-3.6 12.7 5.5 1.5-3.8 22.1a3.1 3.1 0 0 1-6.1-1.1l4.4-22.5Z",
        ),
    )

    /**
     * The 64-unit viewport drawn at 24dp gives a scale of 0.375 dp per unit, and the default
     * arguments leave the group untransformed.
     */
    private fun icon(
        name: String,
        paths: Array<String>,
        scaleX: Float = 1f,
        translationX: Float = 0f,
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 64f,
        viewportHeight = 64f,
    ).apply {
        // The group has no pivot, so scaling works from x=0, and translationX must balance the
        // shift that scaling causes.
        addGroup(
            scaleX = scaleX,
            translationX = translationX,
        )
        // With the even-odd rule, inner subpaths that lie inside an outer shape, such as the bars
        // inside the bottle, are cut out as holes.
        paths.forEach { pathData ->
            addPath(
                pathData = addPathNodes(pathData),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(Color.Black),
            )
        }
        // Closes the group opened above, so the vector is balanced before build().
        clearGroup()
    }.build()
}

/** Named symbols for screens that pick an icon by purpose; each draws one of [CareIcons]. */
enum class BabyLogSymbol(val vector: ImageVector) {
    /**
     * Nursing shares the same ImageVector instance as CareCategory.FEED.
     */
    Nursing(CareIcons.bottle),
}
