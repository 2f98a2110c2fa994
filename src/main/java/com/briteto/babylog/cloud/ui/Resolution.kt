package com.briteto.babylog.cloud.ui

/** How to settle a record two devices changed. */
enum class Resolution { SERVER, MINE, DISCARD }
