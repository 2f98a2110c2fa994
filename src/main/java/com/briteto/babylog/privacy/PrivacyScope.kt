/*
 * The two areas a privacy consent can cover: local records and cloud sync.
 */
package com.briteto.babylog.privacy

enum class PrivacyScope {
    LOCAL_RECORDS,
    CLOUD_SYNC,
}
