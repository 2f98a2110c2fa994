package com.briteto.babylog.ui

enum class BannerTone {
    INFO, SUCCESS, WARNING, ERROR
}
