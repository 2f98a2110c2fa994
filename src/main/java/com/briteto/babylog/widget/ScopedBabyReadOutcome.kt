package com.briteto.babylog.widget

import com.briteto.babylog.cloud.model.CloudBaby

/**
 * 成员范围快照读取的明确结果:以失败类型区分成员失效、短暂失败与鉴权过期。
 */
internal sealed interface ScopedBabyReadOutcome {
    /** 成员有效 + 快照可正常构造。 */
    data class Success(
        val baby: CloudBaby,
        val snapshot: WidgetSnapshot,
    ) : ScopedBabyReadOutcome

    /** 成员失效——不可用态。 */
    data object Inaccessible : ScopedBabyReadOutcome

    /** 短暂失败——可重试的错误态。 */
    data object TransientFailure : ScopedBabyReadOutcome

    /** 同步账号的鉴权已过期——需重新登录。 */
    data object AuthRequired : ScopedBabyReadOutcome
}
