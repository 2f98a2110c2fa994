/*
 * Supplies a comparator ordering outbox entries by createdMillis ascending, so older entries sort
 * first.
 */
package com.briteto.babylog.cloud.data

import com.briteto.babylog.cloud.offline.CloudOutboxEntity

internal fun CloudRepository.resolveUsingMineComparator(): Comparator<CloudOutboxEntity> = compareBy(CloudOutboxEntity::createdMillis)
