/*
 * A template for a network call with an optional local cache. execute asks the subclass whether to
 * read the cache and whether to fetch. It then has the subclass save the raw response and turn it
 * into the result.
 */
package com.example.controlacceso.util

import kotlinx.coroutines.Deferred

abstract class CallUtil<ResultType, RequestType> {

    suspend fun execute(): ResultType? {
        // When useCache is false, shouldFetch receives null, so it has to treat null as nothing
        // cached.
        val cache = if (useCache()) loadFromDb() else null
        if (!shouldFetch(cache)) return cache

        // Exceptions from the call or from saving reach execute's caller. The response is saved
        // before processResponse sees it.
        val response = createCallAsync().await()
        saveCallResults(response)
        return processResponse(response)
    }

    protected abstract fun shouldFetch(data: ResultType?): Boolean

    protected abstract suspend fun createCallAsync(): Deferred<RequestType>

    protected abstract fun useCache(): Boolean

    protected abstract suspend fun loadFromDb(): ResultType

    protected abstract suspend fun saveCallResults(items: RequestType)

    protected abstract suspend fun processResponse(response: RequestType): ResultType?
}
