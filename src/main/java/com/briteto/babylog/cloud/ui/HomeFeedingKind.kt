/*
 * Classifies the most recent feeding shown on the home card.
 */
package com.briteto.babylog.cloud.ui

enum class HomeFeedingKind { MILK, SOLID, UNKNOWN }
