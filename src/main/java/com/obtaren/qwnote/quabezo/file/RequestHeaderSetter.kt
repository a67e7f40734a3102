/*
 * Function object that sets each given name and value as a request header on one HTTP connection,
 * replacing any earlier value for that name.
 */
package com.obtaren.qwnote.quabezo.file

import java.net.HttpURLConnection

/** 为请求设置自定义请求头。 */
private class RequestHeaderSetter(
    private val connection: HttpURLConnection,
) : (String, String) -> Unit {
    override fun invoke(name: String, value: String) {
        connection.setRequestProperty(name, value)
    }
}
