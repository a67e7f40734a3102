/*
 * Signs OkHttp requests for S3 with AWS Signature Version 4, and reads regions out of S3-style and
 * OSS-style host names. signS3Request canonicalizes the method, path, query and headers, then
 * hashes that into a string to sign. It derives a scoped key through chained hmacSha256 calls and
 * returns a copy of the request carrying the Authorization header. The x-amz-date and
 * x-amz-content-sha256 headers must already be set, since both are read here and not computed.
 */
package com.obtaren.qwnote.rpc.upload

import com.alibaba.analytics.core.db.c_2
import com.alibaba.android.dingtalk.common.device.bluetooth.beacon.f_2
import app.net.upload.HexByteFormatter
import app.holmes.StringUtils2

import java.security.MessageDigest
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okhttp3.HttpUrl
import okhttp3.Request

/**
 * Signs [request] with AWS Signature Version 4 for the S3 service.
 */
internal fun signS3Request(
    request: Request,
    region: String,
    keyId: String,
    secret: String
): Request {
    val url = request.url
    // IPv6 literals are bracketed, and the port is added only when it is not the scheme default:
    // https on 443 adds nothing, while port 9000 adds ":9000".
    val hostHeader = f_2.a(if (url.host.contains(':')) "[${url.host}]" else url.host)
        .append(if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":${url.port}")
        .toString()
    // Sorting gives the header order SigV4 requires; names differing only in case collapse to one
    // key, which holds the last value header(name) returns.
    val headers = sortedMapOf<String, String>()
    request.headers.names().forEach { name ->
        headers[name.lowercase(Locale.US)] =
            request.header(name).orEmpty().trim().replace(Regex("\\s+"), " ")
    }
    headers["host"] = hostHeader

    val signedHeaders = headers.keys.joinToString(";")
    val canonicalHeaders = headers.entries.joinToString(separator = "") {
        StringUtils2.appendChar(StringBuilder().append(it.key).append(':'), it.value, '\n')
    }
    // Names and values have '/' escaped too, and the joined pairs are sorted, so b=2&a=1 signs as
    // a=1&b=2; a missing value signs as an empty string.
    val canonicalQuery = List(url.querySize) { index ->
        "${url.queryParameterName(index).percentEncode(false)}=${url.queryParameterValue(index).orEmpty().percentEncode(false)}"
    }.sorted().joinToString("&")
    val canonicalRequest = listOf(
        request.method,
        url.encodedPath,
        canonicalQuery,
        canonicalHeaders,
        signedHeaders,
        headers.getValue("x-amz-content-sha256")
    ).joinToString("\n")
    val timestamp = headers.getValue("x-amz-date")
    // The credential date is the yyyyMMdd prefix of the timestamp; getValue throws if x-amz-date
    // is missing.
    val date = timestamp.substring(0, 8)
    val scope = "$date/$region/s3/aws4_request"
    val stringToSign = buildString {
        append("AWS4-HMAC-SHA256\n")
        append(timestamp)
        append('\n')
        append(scope)
        append('\n')
        append(
            MessageDigest.getInstance("SHA-256")
                .digest(canonicalRequest.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "", transform = HexByteFormatter())
        )
    }
    // Each HMAC result keys the next step (date, then region, then s3, then aws4_request), so the
    // key is scoped to one day, region and service.
    val signingKey = hmacSha256("aws4_request", hmacSha256("s3", hmacSha256(region, hmacSha256(date, c_2.a("AWS4", secret).toByteArray(Charsets.UTF_8)))))
    val signature = hmacSha256(stringToSign, signingKey).joinToString(separator = "", transform = HexByteFormatter())
    return request.newBuilder()
        .header(
            "Authorization",
            "AWS4-HMAC-SHA256 Credential=$keyId/$scope, SignedHeaders=$signedHeaders, Signature=$signature"
        )
        .build()
}

/**
 * Only whole-host matches count, so s3.eu-west-1.amazonaws.com or s3-eu-west-1.amazonaws.com gives
 * eu-west-1, and any other host gives null.
 */
private fun awsRegionFromHost(host: String): String? {
    if (host == "s3.amazonaws.com") return "us-east-1"
    return Regex("s3[.-](?:dualstack\\.)?([a-z0-9-]+)\\.amazonaws\\.com(?:\\.cn)?")
        .matchEntire(host)?.groupValues?.get(1)
}

private fun hex(bytes: ByteArray): String {
    return bytes.joinToString(separator = "", transform = HexByteFormatter())
}

/**
 * Prefixes are stripped before suffixes, so oss-cn-test-internal.aliyuncs.com gives cn-test;
 * accelerate endpoints carry no region and give null.
 */
private fun ossRegionFromHost(host: String): String? {
    val region = host.removePrefix("s3.").removePrefix("oss-").removeSuffix(".aliyuncs.com").removeSuffix("-internal")
    return if (region == "accelerate" || region == "accelerate-overseas") null else region
}

/**
 * Percent-encodes the UTF-8 bytes of this string, keeping unreserved characters
 * and, when [keepSlash] is set, '/'.
 */
private fun String.percentEncode(keepSlash: Boolean): String {
    val hex = "0123456789ABCDEF"
    return buildString {
        toByteArray(Charsets.UTF_8).forEach { byte ->
            val value = byte.toInt() and 0xff
            val char = value.toChar()
            if (char in 'A'..'Z' || char in 'a'..'z' || char in '0'..'9' || char in "-._~" || keepSlash && char == '/') {
                append(char)
            } else {
                append('%').append(hex[value ushr 4]).append(hex[value and 0x0f])
            }
        }
    }
}

private fun hmacSha256(data: String, key: ByteArray): ByteArray {
    return Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(key, "HmacSHA256"))
    }.doFinal(data.toByteArray(Charsets.UTF_8))
}
