/*
 * The outcome of a library call: success with its data, or an error with the throwable that
 * caused it. map transforms the data of a success and passes an error on unchanged.
 */
package result

class SalesIQResult<T> private constructor(private val value: T?, val error: Throwable?) {

    val isSuccess: Boolean
        get() = error == null

    /**
     * The data of a success; read it only after isSuccess, since an error carries none.
     */
    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = value as T

    fun <R> map(transform: (T) -> R): SalesIQResult<R> =
        if (isSuccess) SalesIQResult(transform(data), null) else SalesIQResult(null, error)

    companion object {
        @JvmStatic
        fun <T> success(data: T): SalesIQResult<T> = SalesIQResult(data, null)

        @JvmStatic
        fun <T> error(error: Throwable): SalesIQResult<T> = SalesIQResult(null, error)
    }
}

fun <T> Result<T>.toSalesIQResult(): SalesIQResult<T> =
    fold({ SalesIQResult.success(it) }, { SalesIQResult.error(it) })
