/*
 * The chat server's HTTP endpoints, as Retrofit calls them. Every path starts with the app's
 * screen name; answers are JSON {"data": ..., "has_more": ..., "error": {"code", "message"}}.
 */
package remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every method answers with the raw ResponseBody inside a Retrofit Response. The caller reads the
 * JSON envelope itself: from body() on a success status and from errorBody() otherwise.
 */
interface LiveChatApi {
    /**
     * The caller builds all the form parts, text fields and file parts alike, and passes them as
     * one list.
     */
    @Multipart
    @POST("{screen}/conversations/{conversation_id}/messages")
    suspend fun sendMessage(
        @Path("screen") screenName: String,
        @Path("conversation_id") conversationId: String,
        @Part parts: List<MultipartBody.Part>
    ): Response<ResponseBody>

    @GET("{screen}/conversations/{conversation_id}/messages")
    suspend fun getMessages(
        @Path("screen") screenName: String,
        @Path("conversation_id") conversationId: String,
        @Query("limit") limit: Int,
        @Query("from_time") fromTime: Long?,
        @Query("to_time") toTime: Long?,
        @Query("direction") direction: String?
    ): Response<ResponseBody>

    @GET("{screen}/messages")
    suspend fun getMessagesByZldt(@Path("screen") screenName: String, @Query("zldt") zldt: String): Response<ResponseBody>

    @POST("{screen}/chats/{chat_id}/messages/{message_id}/read")
    suspend fun readMessage(
        @Path("screen") screenName: String,
        @Path("chat_id") chatId: String,
        @Path("message_id") messageId: String
    ): Response<ResponseBody>

    /**
     * With encoded = true, action is inserted without URL-encoding. A slash in it therefore stays
     * a path separator: "a/b" reaches {screen}/a/b.
     */
    @POST("{screen}/{action}")
    suspend fun post(@Path("screen") screenName: String, @Path("action", encoded = true) action: String, @Body body: RequestBody): Response<ResponseBody>

    @PUT("{screen}/{action}")
    suspend fun put(@Path("screen") screenName: String, @Path("action", encoded = true) action: String, @Body body: RequestBody): Response<ResponseBody>

    @GET("{screen}/{action}")
    suspend fun get(@Path("screen") screenName: String, @Path("action", encoded = true) action: String): Response<ResponseBody>

    /**
     * This method is not suspend. The returned Call is run with execute(), which blocks the
     * calling thread until the answer arrives.
     */
    @GET("{screen}/{action}")
    fun getNow(@Path("screen") screenName: String, @Path("action", encoded = true) action: String): Call<ResponseBody>
}
