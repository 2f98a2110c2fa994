package com.briteto.babylog

import android.app.Application
import com.briteto.babylog.privacy.PrivacyConsentStore
import com.briteto.babylog.ui.AppearanceStore

/**
 * The program's composition root: the manifest names it, and the screens, widgets and workers reach
 * every shared part through it, each created once.
 */
class BabyLogApplication : Application() {
    val privacyConsent by lazy { PrivacyConsentStore(this) }
    val appearance by lazy { AppearanceStore(this) }
}
