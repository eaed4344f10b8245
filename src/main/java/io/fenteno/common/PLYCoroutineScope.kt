package io.fenteno.common

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * A scope that runs on the Default dispatcher under the implementor's job.
 */
interface PLYCoroutineScope : CoroutineScope {
    val job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Default
}

/**
 * The SDK's scope for work that belongs to no manager.
 */
val fentenoScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
