/*
 * Uploads a file to S3-compatible storage as one signed PutObject request. upload checks the
 * target and derives the signing region and object URL on the caller's thread, reporting early
 * failures there synchronously. It then queues the file check, expiry check, hashing and HTTP call
 * on a five-thread pool, and completion runs on that pool thread. Endpoints recognised as OSS
 * hosts get virtual-hosted URLs on an s3. host, while others get path-style URLs. close shuts the
 * pool down.
 */
package com.obtaren.qwnote.rpc.upload

import app.net.upload.FileUploadRequestBody
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import app.net.upload.HexByteFormatter
import app.holmes.StringUtils2
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Redirects are not followed, so a 3xx reply counts as a failed upload.
 */
internal class S3Uploader(
    private val client: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build(),
    private val executor: ExecutorService = Executors.newFixedThreadPool(5),
) : OssUploader {
    override fun upload(
        filePath: String,
        target: OssUploadTarget,
        progress: (Int) -> Unit,
        completion: (OssUploadError?) -> Unit,
    ) {
        // Expiry is not checked here but later, on the pool thread.
        if (
            target.endpoint.isBlank() ||
            target.bucket.isBlank() ||
            target.objectName.isBlank() ||
            target.accessKeyId.isBlank() ||
            target.accessKeySecret.isBlank() ||
            target.securityToken.isBlank()
        ) {
            completion(OssUploadError("s3_invalid_authorization", "S3 upload target and temporary credential are required"))
            return
        }
        // HttpUrl.parse returns null for strings that are not http or https URLs.
        val endpoint = HttpUrl.parse(target.endpoint)
        if (endpoint == null) {
            completion(OssUploadError("s3_invalid_endpoint", "S3 endpoint cannot be parsed as an HTTP URL"))
            return
        }
        val bucket = target.bucket
        val objectName = target.objectName
        val endpointHost = endpoint.host()
        // With bucket "b" and host "b.oss-cn-x.aliyuncs.com" this yields "oss-cn-x.aliyuncs.com",
        // which the pattern accepts. A host without the bucket prefix is left unchanged.
        val legacyOssHost = endpointHost.removePrefix("$bucket.")
        val legacyOssRegion = legacyOssHost.takeIf { Regex("""(?:s3\.)?oss-[a-z0-9-]+\.aliyuncs\.com""").matches(it) }
        // A non-blank explicit region wins; otherwise it is derived from the matched OSS host or
        // from the full endpoint host.
        val region = target.region?.takeIf { it.isNotBlank() }
            ?: if (legacyOssRegion != null) ossRegionFromHost(legacyOssRegion) else awsRegionFromHost(endpoint.host())
        val keyId = target.accessKeyId
        val secret = target.accessKeySecret
        val token = target.securityToken
        val expiresAtMs = target.expiresAtMs
        if (region.isNullOrBlank()) {
            completion(OssUploadError("s3_invalid_authorization", "S3 signing region is required"))
            return
        }
        val url =
            if (legacyOssRegion != null) {
                // "oss-cn-x.aliyuncs.com" becomes host "b.s3.oss-cn-x.aliyuncs.com"; a host
                // already starting with "s3." is kept.
                val signingHost = if (legacyOssRegion.startsWith("s3.")) legacyOssRegion else "s3.$legacyOssRegion"
                endpoint.newBuilder()
                    .host("$bucket.$signingHost")
                    .encodedPath("/${objectName.percentEncode(keepSlash = false)}")
                    .build()
            } else {
                // An endpoint path "/base/" with bucket "b" and key "k" gives "/base/b/k"; only
                // the key is encoded with keepSlash off.
                endpoint.newBuilder()
                    .encodedPath(
                        "${endpoint.encodedPath().trimEnd('/')}/${bucket.percentEncode(keepSlash = true)}/${objectName.percentEncode(keepSlash = false)}",
                    )
                    .build()
            }
        executor.execute {
            val error =
                try {
                    val file = File(filePath)
                    when {
                        !file.isFile -> OssUploadError("s3_invalid_file", "Upload file does not exist")
                        // Checked when the task runs, after any queue wait; an expiry equal to now
                        // counts as expired.
                        expiresAtMs <= System.currentTimeMillis() -> {
                            OssUploadError("SecurityTokenExpired", "S3 credential is expired")
                        }
                        else -> putObject(file, url, region, keyId, secret, token, progress)
                    }
                } catch (e: IOException) {
                    OssUploadError("s3_upload_io", "S3 upload transport or file read failed")
                } catch (e: GeneralSecurityException) {
                    OssUploadError("s3_signature_failed", "S3 request signing failed")
                }
            // A null error signals success to the caller.
            completion(error)
        }
    }

    override fun close() {
        executor.shutdown()
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    private fun putObject(
        file: File,
        url: HttpUrl,
        region: String,
        keyId: String,
        secret: String,
        token: String,
        progress: (Int) -> Unit,
    ): OssUploadError? {
        // The file is read fully here to hash it, then read again by the request body while
        // sending.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // across pool threads.
        val amzDate =
            SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())
        // signS3Request is applied to the built request after the date, payload hash and session
        // token headers are set.
        val request =
            Request.Builder()
                .url(url)
                .put(FileUploadRequestBody(file, progress))
                .header("x-amz-date", amzDate)
                .header("x-amz-content-sha256", hex(digest.digest()))
                .header("x-amz-security-token", token)
                .build()
                .let { signS3Request(it, region, keyId, secret) }
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) return null
            // peekBody reads at most 8192 bytes. A body containing "<Code>AccessDenied</Code>"
            // yields code "AccessDenied"; a body without one on HTTP 403 yields "s3_http_403".
            val body = response.peekBody(8192).string()
            val code =
                Regex("""<Code>([A-Za-z0-9_]+)</Code>""")
                    .find(body)
                    ?.groupValues
                    ?.get(1)
                    ?: "s3_http_${response.code()}"
            return OssUploadError(code, "S3 PutObject failed: HTTP ${response.code()}, code=$code")
        }
    }
}

/*
 * Signs OkHttp requests for S3 with AWS Signature Version 4, and reads regions out of S3-style and
 * OSS-style host names. signS3Request canonicalizes the method, path, query and headers, then
 * hashes that into a string to sign. It derives a scoped key through chained hmacSha256 calls and
 * returns a copy of the request carrying the Authorization header. The x-amz-date and
 * x-amz-content-sha256 headers must already be set, since both are read here and not computed.
 */
/**
 * Signs [request] with AWS Signature Version 4 for the S3 service.
 */
internal fun signS3Request(
    request: Request,
    region: String,
    keyId: String,
    secret: String
): Request {
    val url = request.url()
    // IPv6 literals are bracketed, and the port is added only when it is not the scheme default:
    // https on 443 adds nothing, while port 9000 adds ":9000".
    val hostHeader = StringBuilder(if (url.host().contains(':')) "[${url.host()}]" else url.host())
        .append(if (url.port() == HttpUrl.defaultPort(url.scheme())) "" else ":${url.port()}")
        .toString()
    // Sorting gives the header order SigV4 requires; names differing only in case collapse to one
    // key, which holds the last value header(name) returns.
    val headers = sortedMapOf<String, String>()
    request.headers().names().forEach { name ->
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
    val canonicalQuery = List(url.querySize()) { index ->
        "${url.queryParameterName(index).percentEncode(false)}=${url.queryParameterValue(index).orEmpty().percentEncode(false)}"
    }.sorted().joinToString("&")
    val canonicalRequest = listOf(
        request.method(),
        url.encodedPath(),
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
    val signingKey = hmacSha256("aws4_request", hmacSha256("s3", hmacSha256(region, hmacSha256(date, "AWS4$secret".toByteArray(Charsets.UTF_8)))))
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
