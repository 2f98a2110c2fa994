package com.briteto.babylog.cloud.together

/** 默认回调：收到会话与宝宝 id 集合后不做任何处理。 */
internal val ignoreSessionBabyIds: suspend (TogetherSession, Set<String>) -> Unit = { _, _ -> }
