/*
 * The chat server's base URL: the system property livechat.baseUrl, by default the stub server on
 * this machine (stubs/ChatServer.java on port 8089).
 */
package network

object UrlProvider {
    @JvmStatic
    fun getBaseUrl(): String = System.getProperty("livechat.baseUrl", "http://127.0.0.1:8089/")
}
