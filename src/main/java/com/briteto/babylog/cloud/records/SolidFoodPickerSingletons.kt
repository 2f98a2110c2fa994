/*
 * Holds four composable lambdas, each built once as a property of this object so that every caller
 * shares the same instance.
 */
package com.briteto.babylog.cloud.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Singleton composable lambdas used by SolidFoodPicker.
 */
object `ComposableSingletons$SolidFoodPickerKt` {

    /**
     * This is the only lambda that takes a RowScope receiver, so it can only be invoked inside a
     * RowScope. The number passed matches the name and is the lambda's key, and false marks it as
     * not tracked.
     */
    internal val `lambda$564127906` = composableLambdaInstance(564127906, false,
        `ComposableSingletons$SolidFoodPickerKt$lambda$564127906$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$290675589` = composableLambdaInstance(290675589, false,
        `ComposableSingletons$SolidFoodPickerKt$lambda$290675589$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Negative keys appear in the name with an underscore in place of the minus sign. For example,
     * -1711653051 becomes _1711653051.
     */
    internal val `lambda$_1711653051` = composableLambdaInstance(-1711653051, false,
        `ComposableSingletons$SolidFoodPickerKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val `lambda$_29524121` = composableLambdaInstance(-29524121, false,
        `ComposableSingletons$SolidFoodPickerKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

}
