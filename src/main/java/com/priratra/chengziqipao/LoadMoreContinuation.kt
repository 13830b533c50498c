/*
 * Keeps the state of BookRepository.loadMore while it is suspended: its index, iterator and object
 * reference. On resume it stores the result, sets the top bit of resumeFlags and calls loadMore
 * again with itself. The file-level suppressions allow subclassing the library's internal
 * ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.priratra.chengziqipao

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

/**
 * Holds the suspended state of [BookRepository.loadMore] and resumes it.
 */
internal class LoadMoreContinuation(
    @JvmField val owner: BookRepository,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    @JvmField var index: Int = 0
    @JvmField var stepRef: Ref.ObjectRef<*>? = null
    @JvmField var iterator: Iterator<*>? = null
    var result: Result<Any?> = Result.success(null)
    @JvmField var resumeFlags: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        resumeFlags = resumeFlags or Int.MIN_VALUE
        return owner.loadMore(0, this)
    }
}
