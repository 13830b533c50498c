package com.priratra.chengziqipao

import mapping.toBookSummary

/**
 * Passes the detail's summary and the episode to the callback; kinds 0 and 1 mark the
 * summary as being read.
 */
internal class SummaryCallbackInvoker(
    private val callback: (BookSummary, Episode?) -> Unit,
    private val detail: BookDetail,
    private val episode: Episode?,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // Kinds 0 and 1 pass a copy marked "reading". Every other kind passes the summary
            // unchanged.
            0, 1 -> callback(
                detail.toBookSummary().copy(status = "reading"),
                episode
            )

            else -> if (kind == 2) {
                callback(detail.toBookSummary(), episode)
            } else {
                callback(detail.toBookSummary(), episode)
            }
        }
    }
}
