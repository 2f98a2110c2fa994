/*
 * Care log categories, each paired with the icon that represents it. FEED, SOLID_FOOD and DIAPER
 * use the custom vectors from CareIcons, while the other ten use Material rounded icons.
 * Declaration order is the order that values() returns.
 */
package com.briteto.babylog.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bathtub
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Medication
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Straighten
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.Vaccines
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

/// 各カテゴリの具体的な色は [BabyLogColors] が管理し、
/// ここでは識別とアイコンだけを保持する。
enum class CareCategory(val icon: ImageVector) {
    /**
     * Reading this entry initializes the CareIcons object, which builds all three custom vectors
     * at once.
     */
    FEED(CareIcons.bottle),
    SOLID_FOOD(CareIcons.solidFood),
    WATER(Icons.Rounded.WaterDrop),
    SLEEP(Icons.Rounded.Bedtime),
    DIAPER(CareIcons.diaper),
    MEDICATION(Icons.Rounded.Medication),
    TEMPERATURE(Icons.Rounded.Thermostat),
    SYMPTOM(Icons.Rounded.MedicalServices),
    GROWTH(Icons.Rounded.Straighten),
    VACCINE(Icons.Rounded.Vaccines),
    MILESTONE(Icons.Rounded.Star),
    BATH(Icons.Rounded.Bathtub),
    OTHER(Icons.Rounded.EditNote)
}
