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
                    .encodedPath("/${objectName.percentEncode(encodeSlash = true)}")
                    .build()
            } else {
                // An endpoint path "/base/" with bucket "b" and key "k" gives "/base/b/k"; only
                // the key is encoded with encodeSlash set.
                endpoint.newBuilder()
                    .encodedPath(
                        "${endpoint.encodedPath().trimEnd('/')}/${bucket.percentEncode(encodeSlash = false)}/${objectName.percentEncode(encodeSlash = true)}",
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
                .header("x-amz-content-sha256", digest.digest().hex())
                .header("x-amz-security-token", token)
                .build()
                .signS3Request(region, keyId, secret)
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
