/*
 * Forwards an account-cleared event from the activity to the application's widget coordinator.
 */
package com.briteto.babylog

suspend fun MainActivity.clearWidgetsAfterAccountCleared() {
    app.widgetCoordinator.onAccountCleared()
}
