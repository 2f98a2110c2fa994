package com.briteto.babylog.cloud.ui
