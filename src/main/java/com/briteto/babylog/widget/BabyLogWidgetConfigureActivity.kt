package com.briteto.babylog.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briteto.babylog.BabyLogApplication
import com.briteto.babylog.MainActivity
import com.briteto.babylog.ui.BabyLogTheme

class BabyLogWidgetConfigureActivity : ComponentActivity() {
    val app: BabyLogApplication get() = application as BabyLogApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extras falls back to INVALID_APPWIDGET_ID, which fails the id check
        // below.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Preset a cancelled result carrying the id, so any exit before onEnabled, including back
        // or an early finish, reports the widget as not configured.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))

        // Only positive ids are looked up; INVALID_APPWIDGET_ID is 0, so it never reaches the
        // coordinator.
        val widgetKind = if (appWidgetId > 0) {
            app.widgetCoordinator.widgetKindOf(this, appWidgetId)
        } else {
            null
        }
        // An unknown kind ends here with the cancelled result still set.
        if (widgetKind == null) {
            finish()
            return
        }

        enableEdgeToEdge()
        setContent {
            val preference by app.appearance.preference.collectAsStateWithLifecycle()
            BabyLogTheme(darkTheme = preference.isDark(isSystemInDarkTheme())) {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing),
                ) {
                    // onCheckValid re-reads the kind, so the screen can tell whether the widget
                    // still matches the kind it opened with.
                    WidgetConfigureScreen(
                        app = app,
                        appWidgetId = appWidgetId,
                        widgetKind = widgetKind,
                        onCheckValid = {
                            app.widgetCoordinator.widgetKindOf(this, appWidgetId) == widgetKind
                        },
                        onCancel = { finish() },
                        onAddBabyRequested = {
                            val intent = Intent(this, MainActivity::class.java).apply {
                                // Leaving for MainActivity keeps the cancelled result, so the
                                // widget is not confirmed.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            }
                            startActivity(intent)
                            finish()
                        },
                        onEnabled = {
                            setResult(
                                Activity.RESULT_OK,
                                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                            )
                            finish()
                        },
                    )
                }
            }
        }
    }
}
