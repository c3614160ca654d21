/*
 * Defines tracking of screens and events, alongside Flow properties of each kind.
 */
package com.branonex.android.core.common.tracking

import kotlinx.coroutines.flow.Flow

interface TrackingTool {
    fun trackScreen(screen: Screen)

    fun trackEvent(event: Event)

    val screens: Flow<Screen>

    val events: Flow<Event>
}
