package com.briteto.babylog.cloud.together

/** 默认回调：收到宝宝 id 集合与标记后不做任何处理。 */
internal val ignoreBabyIdsChange: suspend (Set<String>, Boolean) -> Unit = { _, _ -> }
