/*
 * Uploads one local file to an OSS bucket using temporary federation credentials. Each call builds
 * its own OSSClient and runs the blocking putObject on the shared executor. Progress arrives
 * through the SDK callback as a percentage clamped to 0..100. Completion gets null on success, or
 * an OssUploadError with a code and a diagnostic string. close shuts the executor down, so no
 * upload should be started after it.
 */
package com.obtaren.qwnote.rpc.upload

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The default pool has five threads, so at most five puts from this uploader run at the same time.
 */
class AliyunOssUploader(
    private val context: Context,
    private val executor: ExecutorService = Executors.newFixedThreadPool(5),
) : OssUploader {

    override fun upload(
        filePath: String,
        target: OssUploadTarget,
        progress: (Int) -> Unit,
        completion: (OssUploadError?) -> Unit,
    ) {
        // The SDK token takes its expiry in seconds, so an expiresAtMs of 90000 becomes 90.
        val token = OSSFederationToken(
            target.accessKeyId,
            target.accessKeySecret,
            target.securityToken,
            target.expiresAtMs / 1000L,
        )
        // The provider always hands back this same token and never refreshes it during the put.
        val credentialProvider = object : OSSFederationCredentialProvider() {
            override fun getFederationToken(): OSSFederationToken {
                return token
            }
        }

        val conf = ClientConfiguration()
        conf.connectionTimeout = 15 * 1000
        conf.socketTimeout = 15 * 1000
        conf.maxConcurrentRequest = 5
        conf.maxErrorRetry = 2
        conf.isHttpDnsEnable = false

        val oss = OSSClient(context, target.endpoint, credentialProvider, conf)
        val putObjectRequest = PutObjectRequest(target.bucket, target.objectName, filePath)

        // 上传进度按百分比回调，限制在 0..100
        putObjectRequest.progressCallback = OSSProgressCallback<PutObjectRequest> { _, currentSize, totalSize ->
            val percent = if (totalSize <= 0L) 0 else ((currentSize * 100L) / totalSize).toInt()
            // For example, 512 of 2048 bytes gives 25; a zero or unknown total reports 0 rather
            // than dividing by zero.
            progress(percent.coerceIn(0, 100))
        }

        executor.execute {
            var error: OssUploadError? = null
            try {
                oss.putObject(putObjectRequest)
            } catch (e: ClientException) {
                error = OssUploadError(
                    ERROR_OSS_CLIENT,
                    "clientMessage=" + (e.message ?: "unknown") + "; cause=" + (e.cause?.message ?: "none")
                )
            } catch (e: ServiceException) {
                // A blank service error code falls back to ERROR_OSS_SERVICE, so completion never
                // receives a blank code.
                val code = if (e.errorCode.isNullOrBlank()) ERROR_OSS_SERVICE else e.errorCode
                error = OssUploadError(
                    code,
                    "statusCode=" + e.statusCode +
                        "; errorCode=" + (e.errorCode ?: "unknown") +
                        "; requestId=" + (e.requestId ?: "unknown") +
                        "; hostId=" + (e.hostId ?: "unknown") +
                        "; message=" + (e.message ?: "unknown") +
                        "; rawMessage=" + (e.rawMessage ?: "unknown")
                )
            }
            // Runs on an executor thread for both outcomes, so a caller that touches UI must
            // switch threads itself.
            completion(error)
        }
    }

    override fun close() {
        executor.shutdown()
    }

    companion object {
        const val ERROR_OSS_CLIENT = "qwennote_file_oss_client_failed"
        const val ERROR_OSS_SERVICE = "qwennote_file_oss_service_failed"
    }
}
