/*
 * A server answer: its data, whether more pages follow, and an error with the server's code when
 * the call failed. asSalesIQResult turns it into the library's result type.
 */
package com.zoho.livechat.android.modules.common.data.remote.responses

import com.google.gson.annotations.SerializedName
import result.SalesIQResult

class SalesIQResponse<T>(
    @SerializedName("data") val data: T? = null,
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("error") val error: Error? = null
) {
    val isSuccess: Boolean
        get() = error == null

    fun <R> copy(data: R?): SalesIQResponse<R> = SalesIQResponse(data, hasMore, error)

    class Error(
        @SerializedName("error_response") val errorResponse: ErrorResponse? = null,
        @Transient val throwable: Throwable? = null
    ) {
        val code: Int?
            get() = errorResponse?.error?.code

        val message: String?
            get() = errorResponse?.error?.message ?: throwable?.message

        class ErrorResponse(@SerializedName("error") val error: Error?) {
            class Error(
                @SerializedName("code") val code: Int?,
                @SerializedName("message") val message: String?
            )
        }
    }

    companion object {
        @JvmStatic
        fun <T> error(throwable: Throwable): SalesIQResponse<T> =
            SalesIQResponse(error = Error(throwable = throwable))
    }
}

/**
 * A success keeps its data; an error becomes a SalesIQResult error whose message carries the
 * server's code when there is one.
 */
@Suppress("UNCHECKED_CAST")
fun <T> SalesIQResponse<T>.asSalesIQResult(): SalesIQResult<T> =
    if (isSuccess) SalesIQResult.success(data as T)
    else SalesIQResult.error(error?.throwable ?: Throwable("${error?.code}: ${error?.message}"))
