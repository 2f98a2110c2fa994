package com.briteto.babylog.ui

/// begin() が返す token は次の begin() / invalidate() までだけ有効で、
/// writeIfCurrent() は有効な token のときだけ書き込みを実行する。
internal class AmountInputOwnership {
    private var revision: Long = 0

    /**
     * Each call makes every earlier token stale.
     */
    fun begin(): Long {
        revision += 1
        return revision
    }

    fun invalidate() {
        revision += 1
    }

    fun isCurrent(token: Long): Boolean = token == revision

    /**
     * With a stale token, write is not called and false is returned.
     */
    fun writeIfCurrent(token: Long, write: () -> Unit): Boolean {
        if (!isCurrent(token)) return false
        write()
        return true
    }
}
