/*
 * The server side of the message repository and of the small requests the chat screen sends.
 * Each call returns a SalesIQResponse: the answer's data and has_more, or its error with the
 * server's code; a failed connection becomes an error carrying the exception.
 */
package remote

import app.di.AppModule
import app.upload.FileRequestBody
import chat.UploadFileType
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import models.RemoteMessage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File
import java.lang.reflect.Type

/**
 * Unless a LiveChatApi is passed in, each construction creates a new Retrofit proxy from
 * AppModule's Retrofit.
 */
class MessagesRemoteDataSource(private val api: LiveChatApi = AppModule.getRetrofit().create(LiveChatApi::class.java)) {

    /**
     * FileRequestBody is given messageId and a callback that forwards its (id, progress) pairs
     * unchanged to onUploadProgress.
     */
    suspend fun sendMessage(
        screenName: String,
        conversationId: String,
        messageId: String,
        visitorId: String?,
        visitorName: String?,
        message: String?,
        respondedMessage: String?,
        files: List<File>?,
        fileName: String?,
        fileType: UploadFileType,
        mimeType: String?,
        onUploadProgress: (String, Int?) -> Unit
    ): SalesIQResponse<Unit> = call(Unit::class.java) {
        val parts = mutableListOf(MultipartBody.Part.createFormData("message_id", messageId))
        // A null value is skipped rather than sent as an empty part. file_type comes from a
        // non-null enum, so it is always sent.
        listOf("visitor_id" to visitorId, "visitor_name" to visitorName, "message" to message,
            "responded_message" to respondedMessage, "file_type" to fileType.name)
            .forEach { (name, value) -> value?.let { parts.add(MultipartBody.Part.createFormData(name, it)) } }
        files?.forEach { file ->
            val body = FileRequestBody(file, messageId, mimeType ?: "application/octet-stream") { id, progress -> onUploadProgress(id, progress) }
            // Every file goes under the same part name "file". When fileName is given, every file
            // carries that name; otherwise each carries its own name.
            parts.add(MultipartBody.Part.createFormData("file", fileName ?: file.name, body))
        }
        // The parts are built inside the call block, so an exception thrown while building them is
        // caught there too. Such an exception becomes an error response, just like a failed
        // request.
        api.sendMessage(screenName, conversationId, parts)
    }

    suspend fun getMessages(
        screenName: String,
        conversationId: String,
        limit: Int,
        fromTime: Long?,
        toTime: Long?,
        direction: String?
    ): SalesIQResponse<List<RemoteMessage>> =
        call(messageList) { api.getMessages(screenName, conversationId, limit, fromTime, toTime, direction) }

    suspend fun getMessagesByZldt(screenName: String, zldt: String): SalesIQResponse<List<RemoteMessage>> =
        call(messageList) { api.getMessagesByZldt(screenName, zldt) }

    suspend fun readMessage(screenName: String, chatId: String, messageId: String): SalesIQResponse<Unit> =
        call(Unit::class.java) { api.readMessage(screenName, chatId, messageId) }

    /** Posts a JSON object to the screen's path, such as "events". */
    suspend fun <T> post(screenName: String, path: String, body: JsonObject, type: Type): SalesIQResponse<T> =
        call(type) { api.post(screenName, path, body.toString().toRequestBody(JSON)) }

    suspend fun <T> put(screenName: String, path: String, body: JsonObject, type: Type): SalesIQResponse<T> =
        call(type) { api.put(screenName, path, body.toString().toRequestBody(JSON)) }

    suspend fun <T> get(screenName: String, path: String, type: Type): SalesIQResponse<T> = call(type) { api.get(screenName, path) }

    /** The same GET, answered on the calling thread. */
    fun <T> getNow(screenName: String, path: String, type: Type): SalesIQResponse<T> =
        runCatching { parse<T>(api.getNow(screenName, path).execute(), type) }.getOrElse { SalesIQResponse.error(it) }

    /**
     * Any exception from the request or from parse, including a failed connection, becomes
     * SalesIQResponse.error(it) instead of being thrown.
     */
    private suspend fun <T> call(type: Type, request: suspend () -> Response<ResponseBody>): SalesIQResponse<T> =
        runCatching { parse<T>(request(), type) }.getOrElse { SalesIQResponse.error(it) }

    private fun <T> parse(response: Response<ResponseBody>, type: Type): SalesIQResponse<T> {
        val gson = AppModule.getGson()
        // An error status carries its JSON in errorBody(), so the text is read from whichever side
        // Retrofit filled. string() consumes the body, so it can be read only once.
        val text = (if (response.isSuccessful) response.body() else response.errorBody())?.string()
        // A missing body, or text that is not a JSON object, becomes an empty object. In that case
        // the HTTP status alone decides the outcome below.
        val json = text?.let { runCatching { gson.fromJson(it, JsonObject::class.java) }.getOrNull() } ?: JsonObject()
        val error = json.getAsJsonObject("error")
        // An "error" member makes the result an error even on a 2xx status. A non-2xx status is an
        // error even without that member.
        if (error != null || !response.isSuccessful) {
            // The server's code and message take precedence over the HTTP ones. For example, a 500
            // with no body yields code 500 and the HTTP reason phrase.
            val code = error?.get("code")?.asInt ?: response.code()
            val message = error?.get("message")?.asString ?: response.message()
            return SalesIQResponse(error = SalesIQResponse.Error(
                SalesIQResponse.Error.ErrorResponse(SalesIQResponse.Error.ErrorResponse.Error(code, message))
            ))
        }
        // For Unit calls, data is never deserialized and stays null. A JSON null in "data" also
        // gives null.
        val data: T? = json.get("data")?.takeIf { !it.isJsonNull && type != Unit::class.java }?.let { gson.fromJson(it, type) }
        // has_more is false when the member is missing.
        return SalesIQResponse(data, json.get("has_more")?.asBoolean ?: false)
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        /**
         * The TypeToken keeps the List<RemoteMessage> element type, which a plain class literal
         * would lose to erasure.
         */
        private val messageList = object : TypeToken<List<RemoteMessage>>() {}.type
    }
}
