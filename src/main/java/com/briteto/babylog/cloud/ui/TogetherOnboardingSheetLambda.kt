/*
 * Shows a modal bottom sheet that asks the user to confirm sharing what they log with family,
 * listing each baby with an avatar, name and age above an authorize button. The caller owns the
 * submitting flag: while it is true, dismiss requests are ignored and the button is disabled and
 * shows a spinner. The caller must clear the flag once authorization ends, or the sheet can't be
 * closed. The sheet only invokes onAuthorize and onDismiss and changes no state itself.
 */
package com.briteto.babylog.cloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.briteto.babylog.cloud.model.CloudBaby
import com.briteto.babylog.cloud.model.parseCloudBirthDate
import com.briteto.babylog.ui.BabyLogColors
import com.briteto.babylog.ui.InitialAvatar

import java.time.LocalDate

/**
 * ModalBottomSheet is an experimental Material 3 API, so the opt-in is needed to call it;
 * submitting defaults to false, so callers that never authorize asynchronously get a plain button.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun TogetherOnboardingSheet(
    babies: List<CloudBaby>,
    ownerName: String?,
    colors: BabyLogColors,
    onAuthorize: () -> Unit,
    onDismiss: () -> Unit,
    submitting: Boolean = false,
) {
    // Read once and remembered, so every row's age uses the same date and ages don't shift on
    // recomposition, even if the sheet stays open past midnight.
    val today = remember { LocalDate.now() }

    // Swiping down or tapping the scrim while submitting does nothing, so the user can't close the
    // sheet mid-authorization.
    ModalBottomSheet(
        onDismissRequest = { if (!submitting) onDismiss() },
        containerColor = colors.panelSurface,
        contentColor = colors.brandAccent,
    ) {
        // Scrolls so a long baby list stays reachable inside the sheet; the two padding calls
        // stack, giving 8dp at the top and 8 + 24 = 32dp at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Share with family?",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(vertical = 16.dp),
            )
            Text(
                text = buildString {
                    // A null or blank name such as " " falls back to the generic wording, so the
                    // sentence never starts with an empty subject.
                    if (!ownerName.isNullOrBlank()) append("$ownerName will be able to ")
                    else append("Family members will be able to ")
                    append("see everything you log — including growth, ")
                    append("feeds, and dynamic notes.")
                },
                style = MaterialTheme.typography.bodySmall,
                color = colors.secondaryText,
            )
            // Clipping before the background rounds the card's corners, and it also clips the rows
            // and dividers drawn inside it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.cardSurface),
            ) {
                // An empty list leaves this card with no rows and no dividers.
                babies.forEachIndexed { i, b ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        InitialAvatar(name = b.name)
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                b.name,
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // An unparsable birth date just hides the age line.
                            val age = runCatching {
                                // runCatching also catches any exception thrown by babyAgeText,
                                // not only parse failures; any failure leaves age null.
                                babyAgeText(parseCloudBirthDate(b.birthDate), today)
                            }.getOrNull()
                            if (age != null) {
                                Text(
                                    age,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = colors.secondaryText,
                                )
                            }
                        }
                    }
                    // Dividers go only between rows: with three babies they follow indices 0 and
                    // 1, never the last row.
                    if (i < babies.lastIndex) {
                        // The 68dp start padding keeps the divider's left end indented instead of
                        // spanning the card's full width.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 68.dp),
                            color = colors.hairline,
                            thickness = 0.75.dp,
                        )
                    }
                }
            }
            Text(
                text = "You can revoke anyone anytime from this screen.",
                style = MaterialTheme.typography.bodySmall,
                color = colors.secondaryText,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabling while submitting blocks repeat taps, so onAuthorize isn't fired again
            // during a pending request.
            Button(
                onClick = onAuthorize,
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(26.dp),
            ) {
                // The spinner and label sit side by side in the button's row content, separated by
                // the 8dp spacer.
                if (submitting) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("Authorizing…", fontWeight = FontWeight.SemiBold)
                } else {
                    Text("Authorize and continue", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
