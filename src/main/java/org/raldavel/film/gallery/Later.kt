package org.raldavel.film.gallery

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

/** Runs [block] on [executor]; once the executor is shut down the block is dropped. */
fun later(executor: ExecutorService, block: () -> Unit) {
    try { executor.execute(block) } catch (_: RejectedExecutionException) {}
}

@JvmName("laterOn")
fun ExecutorService.later(block: () -> Unit) = later(this, block)
