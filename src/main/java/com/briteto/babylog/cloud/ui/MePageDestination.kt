/*
 * Lists the seven destinations that the open callback in MeActions can receive.
 */
package com.briteto.babylog.cloud.ui

enum class MePageDestination { REMINDERS, WIDGET_DISPLAY, PRIVACY, SYNC, MODULES, ACTIVITY, BASELINE }
