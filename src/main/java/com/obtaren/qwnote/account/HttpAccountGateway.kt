/*
 * Implements the account gateway over two transports: plain OkHttp POSTs to the account service
 * for the login, registration, password and verification-code flows, and the AccountInfoI RPC
 * service for profile and job-info calls. Each HTTP method builds a Request with one of the build
 * helpers and hands it to dispatch. Dispatch wraps the callback for stats, sends the request
 * through QNHttpRPC, and lets DispatchCallback read the JSON envelope and then either map its data
 * or report the error. A server code with the client-token prefix triggers one resend with a
 * freshly fetched token. RPC methods pass request models to AccountInfoI with an
 * AccountInfoResponseHandler that maps or reports the result.
 */
package com.obtaren.qwnote.account

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.obtaren.qwnote.account.idl.accountinfo.client.AccountInfoI
import com.obtaren.qwnote.account.idl.accountinfo.models.AccountProfileDTO
import com.obtaren.qwnote.account.idl.accountinfo.models.GetProfileRequestModel
import com.obtaren.qwnote.account.idl.accountinfo.models.IndustryListDTO
import com.obtaren.qwnote.account.idl.accountinfo.models.ListIndustriesRequestModel
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateAvatarRequestModel
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateIndustryRequestModel
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateJobInfoRequestModel
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateNicknameRequestModel
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConfig
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.QNHttpRPC
import app.account.util.ErrorReporter
import app.account.util.IgnoreResponseCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Every dependency can be swapped through the constructor. The two function parameters are invoked
 * on each request, so the AccountInfoI service and the User-Agent are looked up at call time, not
 * once at construction. xClientTokenProvider is shared state: both request builders read its
 * current token, and the retry path invalidates it before reading again.
 */
internal class HttpAccountGateway(
    private val httpRPC: QNHttpRPC = QNHttpRPC.instance,
    private val xClientTokenProvider: XClientTokenProvider,
    private val accountInfoServiceProvider: () -> AccountInfoI = {
        LiteRPC.getInstance().getService(AccountInfoI::class.java)
    },
    private val userAgentProvider: () -> String = QNRuntime::userAgent
) : AccountGateway {

    // Phone-code login. The device id travels only as a header here, not in the JSON body. A
    // successful envelope must pass the full login parse, which includes the meta-link endpoint
    // check.
    override fun login(
        phoneNumber: String,
        verificationCode: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        dispatch(
            request = buildLoginRequest(phoneNumber, verificationCode, deviceId),
            operation = OPERATION_LOGIN,
            callback = callback
        ) { envelope -> parseLoginResponse(envelope) }
    }

    // Any successful envelope maps to Unit, so its data field is ignored. The path is chosen by
    // buildLogoutRequest from the runtime environment.
    override fun logout(refreshToken: String, callback: QNCallback<Unit>) {
        dispatch(
            request = buildLogoutRequest(refreshToken),
            operation = OPERATION_LOGOUT,
            callback = callback
        ) { Unit }
    }

    // A null or blank refreshToken is left out of the request body rather than sent empty.
    override fun deactivateAccount(
        accountId: String,
        refreshToken: String?,
        callback: QNCallback<Unit>
    ) {
        dispatch(
            request = buildDeactivateAccountRequest(accountId, refreshToken),
            operation = OPERATION_DEACTIVATE_ACCOUNT,
            callback = callback
        ) { Unit }
    }

    // Unlike the code-sending calls, a missing data object here counts as invalid data. hasAccount
    // falls back to false when its field is absent, while nickname and avatarUrl may be null.
    override fun queryPhone(phoneNumber: String, callback: QNCallback<AccountQueryResponse>) {
        dispatch(
            buildQueryPostRequest(PATH_QUERY_PHONE, PARAM_PHONE_NUMBER, phoneNumber),
            OPERATION_QUERY_PHONE,
            callback
        ) { envelope ->
            val data = envelope.getJSONObject(FIELD_DATA)
                ?: throw JSONException("phone query data is missing")
            AccountQueryResponse(
                hasAccount = data.getBooleanValue(FIELD_HAS_ACCOUNT),
                nickname = data.getString(FIELD_NICKNAME),
                avatarUrl = data.getString(FIELD_AVATAR_URL)
            )
        }
    }

    // Completes email registration with the registrationId returned by sendRegisterCode. The
    // result is parsed as a full login, so it must carry a meta-link endpoint.
    override fun registerWithEmailPassword(
        email: String,
        registrationId: String,
        verificationCode: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        dispatch(
            buildRegisterRequest(email, registrationId, verificationCode, deviceId),
            OPERATION_EMAIL_REGISTER,
            callback
        ) { envelope -> parseLoginResponse(envelope) }
    }

    override fun resetPassword(
        email: String,
        verificationCode: String,
        newPassword: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        // Builds its request inline, but with the same shape as the other email calls: a JSON body
        // that includes deviceId, plus a deviceId header.
        val body = JSONObject().apply {
            put(PARAM_EMAIL, email)
            put(FIELD_VERIFICATION_CODE, verificationCode)
            put(PARAM_NEW_PASSWORD, newPassword)
            put(PARAM_DEVICE_ID, deviceId)
        }
        // If the base URL cannot be parsed, the safe-call chain yields null, and dispatch reports
        // ERROR_REQUEST_BUILD instead of sending.
        val request = buildPostRequest(PATH_EMAIL_RESET, RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString()))
            ?.newBuilder()
            ?.header(HEADER_DEVICE_ID, deviceId)
            ?.build()
        dispatch(request, OPERATION_EMAIL_RESET, callback) { envelope ->
            parseLoginResponse(envelope)
        }
    }

    // A missing data object is tolerated here. Its fields fall back to an empty registrationId and
    // zero seconds, so an envelope with success true and no data yields
    // AccountRegisterChallengeResponse("", 0, 0).
    override fun sendRegisterCode(
        email: String,
        password: String,
        callback: QNCallback<AccountRegisterChallengeResponse>
    ) {
        dispatch(
            buildRegisterCodeRequest(email, password),
            OPERATION_EMAIL_REGISTER_CODE,
            callback
        ) { envelope ->
            val data = envelope.getJSONObject(FIELD_DATA)
            AccountRegisterChallengeResponse(
                registrationId = data?.getString(FIELD_REGISTRATION_ID).orEmpty(),
                expiresInSeconds = data?.getIntValue(FIELD_EXPIRES_IN_SECONDS) ?: 0,
                resendAfterSeconds = data?.getIntValue(FIELD_RESEND_AFTER_SECONDS) ?: 0
            )
        }
    }

    // The email goes as a query parameter with an empty body. The data field is read as a string,
    // and a missing one becomes an empty string.
    override fun sendResetPasswordCode(email: String, callback: QNCallback<AccountCodeResponse>) {
        dispatch(
            buildQueryPostRequest(PATH_EMAIL_RESET_CODE, PARAM_EMAIL, email),
            OPERATION_EMAIL_RESET_CODE,
            callback
        ) { envelope -> AccountCodeResponse(envelope.getString(FIELD_DATA).orEmpty()) }
    }

    // Envelope handling is the same as in sendResetPasswordCode. This is one of the three
    // operations that dispatch wraps with a QNStatOperation.
    override fun sendVerificationCode(
        phoneNumber: String,
        callback: QNCallback<AccountCodeResponse>
    ) {
        dispatch(
            buildQueryPostRequest(PATH_SEND_CODE, PARAM_PHONE_NUMBER, phoneNumber),
            OPERATION_SEND_CODE,
            callback
        ) { envelope -> AccountCodeResponse(envelope.getString(FIELD_DATA).orEmpty()) }
    }

    // Sends the refresh token as a query parameter and parses with parseSilentLoginResponse, so a
    // response without a meta-link endpoint is accepted here.
    override fun silentLogin(
        refreshToken: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        dispatch(
            buildQueryPostRequest(PATH_SILENT_LOGIN, PARAM_REFRESH_TOKEN, refreshToken),
            OPERATION_SILENT_LOGIN,
            callback
        ) { envelope -> parseSilentLoginResponse(envelope) }
    }

    // The password, email and deviceId go in the JSON body, and deviceId is also sent as a header.
    override fun loginWithEmailPassword(
        email: String,
        password: String,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        dispatch(
            buildEmailPasswordRequest(PATH_EMAIL_PASSWORD_LOGIN, email, password, deviceId),
            OPERATION_EMAIL_PASSWORD_LOGIN,
            callback
        ) { envelope -> parseLoginResponse(envelope) }
    }

    // The provider is sent as its protocolValue. A nonce that is null or blank is dropped from the
    // body.
    override fun loginWithThirdParty(
        provider: ThirdPartyIdentityProvider,
        idToken: String,
        nonce: String?,
        deviceId: String,
        callback: QNCallback<AccountLoginResponse>
    ) {
        dispatch(
            buildThirdPartyLoginRequest(provider, idToken, nonce, deviceId),
            OPERATION_SNS_LOGIN,
            callback
        ) { envelope -> parseLoginResponse(envelope) }
    }

    // Goes through the AccountInfoI RPC, not dispatch, so there is no stat wrapping and no
    // client-token retry. The handler casts the untyped result to AccountProfileDTO and rejects a
    // profile whose accountId differs from the requested one.
    override fun getProfile(
        accountId: String,
        callback: QNCallback<AccountUserProfile>,
    ) {
        LiteRpcLog.i(TAG, "getProfile request started")
        accountInfoServiceProvider().getProfile(
            GetProfileRequestModel().apply { this.accountId = accountId },
            AccountInfoResponseHandler(
                operationName = OPERATION_GET_PROFILE,
                callback = callback,
            ) { data ->
                parseProfile(accountId, data as AccountProfileDTO?)
            }
        )
    }

    // An empty industry list maps to an empty list. A missing list, or any incomplete item, fails
    // the whole call.
    override fun listIndustries(callback: QNCallback<List<AccountIndustryOption>>) {
        LiteRpcLog.i(TAG, "listIndustries request started")
        accountInfoServiceProvider().listIndustries(
            ListIndustriesRequestModel(),
            AccountInfoResponseHandler(
                operationName = OPERATION_LIST_INDUSTRIES,
                callback = callback,
            ) { data ->
                parseIndustryOptions(data as IndustryListDTO?)
            }
        )
    }

    // The update calls share one pattern: fill the request model, then pass IgnoreResponseCallback
    // as the handler's mapper for the Unit result.
    override fun updateAvatar(
        accountId: String,
        avatarUrl: String,
        callback: QNCallback<Unit>,
    ) {
        LiteRpcLog.i(TAG, "updateAvatar request started")
        accountInfoServiceProvider().updateAvatar(
            UpdateAvatarRequestModel().apply {
                this.accountId = accountId
                this.avatarUrl = avatarUrl
            },
            AccountInfoResponseHandler(
                operationName = OPERATION_UPDATE_AVATAR,
                callback = callback,
                mapper = IgnoreResponseCallback(),
            )
        )
    }

    override fun updateNickname(
        accountId: String,
        nickname: String,
        callback: QNCallback<Unit>,
    ) {
        LiteRpcLog.i(TAG, "updateNickname request started")
        accountInfoServiceProvider().updateNickname(
            UpdateNicknameRequestModel().apply {
                this.accountId = accountId
                this.nickname = nickname
            },
            AccountInfoResponseHandler(
                operationName = OPERATION_UPDATE_NICKNAME,
                callback = callback,
                mapper = IgnoreResponseCallback(),
            )
        )
    }

    override fun updateIndustry(
        accountId: String,
        industry: String,
        callback: QNCallback<Unit>,
    ) {
        LiteRpcLog.i(TAG, "updateIndustry request started")
        accountInfoServiceProvider().updateIndustry(
            UpdateIndustryRequestModel().apply {
                this.accountId = accountId
                this.industry = industry
            },
            AccountInfoResponseHandler(
                operationName = OPERATION_UPDATE_INDUSTRY,
                callback = callback,
                mapper = IgnoreResponseCallback(),
            )
        )
    }

    // The nullable industry, position and jobDescription are copied into the model as given,
    // including nulls.
    override fun updateJobInfo(
        accountId: String,
        industry: String?,
        position: String?,
        jobDescription: String?,
        callback: QNCallback<Unit>,
    ) {
        LiteRpcLog.i(TAG, "updateJobInfo request started")
        accountInfoServiceProvider().updateJobInfo(
            UpdateJobInfoRequestModel().apply {
                this.accountId = accountId
                this.industry = industry
                this.position = position
                this.jobDescription = jobDescription
            },
            AccountInfoResponseHandler(
                operationName = OPERATION_UPDATE_JOB_INFO,
                callback = callback,
                mapper = IgnoreResponseCallback(),
            )
        )
    }

    // Builds the phone-login POST with the phone number and code in the JSON body. The device id
    // is added as a header on a copy of the built request, and null is returned when the base URL
    // cannot be parsed.
    internal fun buildLoginRequest(phoneNumber: String, verificationCode: String, deviceId: String): Request? {
        val body = JSONObject().apply {
            put(PARAM_PHONE_NUMBER, phoneNumber)
            put(FIELD_VERIFICATION_CODE, verificationCode)
        }
        return buildPostRequest(PATH_LOGIN, RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString()))
            ?.newBuilder()
            ?.header(HEADER_DEVICE_ID, deviceId)
            ?.build()
    }

    internal fun buildLogoutRequest(refreshToken: String): Request? {
        // The environment is read on every call, so the logout path follows the current runtime
        // setting. Both variants send the refresh token as a query parameter with an empty body.
        val path = if (QNRuntime.environment.isOverseas) PATH_LOGOUT_OVERSEAS else PATH_LOGOUT_DOMESTIC
        return buildQueryPostRequest(path, PARAM_REFRESH_TOKEN, refreshToken)
    }

    internal fun buildDeactivateAccountRequest(accountId: String, refreshToken: String?): Request? {
        val body = JSONObject().apply {
            put(FIELD_ACCOUNT_ID, accountId)
            refreshToken?.takeIf { it.isNotBlank() }?.let { put(PARAM_REFRESH_TOKEN, it) }
        }
        return buildPostRequest(
            PATH_DEACTIVATE_ACCOUNT,
            RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString())
        )
    }

    // Builds a POST whose only input is one query parameter, with the shared empty JSON body. The
    // leading slash is stripped so the path constant is appended as segments below the base URL's
    // path; "/api/login/silent", for example, adds api, login and silent. It returns null only
    // when LiteRpcConfig.serviceBaseUrl() cannot be parsed.
    private fun buildQueryPostRequest(path: String, paramName: String, paramValue: String): Request? {
        val baseUrl = HttpUrl.parse(LiteRpcConfig.serviceBaseUrl()) ?: return null
        val url = baseUrl.newBuilder()
            .addEncodedPathSegments(path.removePrefix("/"))
            .addQueryParameter(paramName, paramValue)
            .build()
        val builder = Request.Builder()
            .url(url)
            .header(HEADER_USER_AGENT, userAgentProvider())
        // The client-token header is set only when the provider returns a non-blank value.
        // retryWithFreshClientToken later compares a new token against this header.
        xClientTokenProvider.currentToken()?.takeIf { it.isNotBlank() }?.let {
            builder.header(HEADER_X_CLIENT_TOKEN, it)
        }
        return builder.post(EMPTY_REQUEST_BODY).build()
    }

    // The password is sent at this code step. buildRegisterRequest later sends the registrationId
    // and code instead of the password.
    internal fun buildRegisterCodeRequest(email: String, password: String): Request? {
        val body = JSONObject().apply {
            put(PARAM_EMAIL, email)
            put(PARAM_PASSWORD, password)
        }
        return buildPostRequest(
            PATH_EMAIL_REGISTER_CODE,
            RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString())
        )
    }

    // deviceId goes into the JSON body and also into a header on a rebuilt copy of the request.
    internal fun buildEmailPasswordRequest(
        path: String,
        email: String,
        password: String,
        deviceId: String
    ): Request? {
        val body = JSONObject().apply {
            put(PARAM_EMAIL, email)
            put(PARAM_PASSWORD, password)
            put(PARAM_DEVICE_ID, deviceId)
        }
        return buildPostRequest(path, RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString()))
            ?.newBuilder()
            ?.header(HEADER_DEVICE_ID, deviceId)
            ?.build()
    }

    internal fun buildThirdPartyLoginRequest(
        provider: ThirdPartyIdentityProvider,
        idToken: String,
        nonce: String?,
        deviceId: String
    ): Request? {
        // The nonce key is written only when a non-blank nonce is given.
        val body = JSONObject().apply {
            put(PARAM_IDP, provider.protocolValue)
            put(PARAM_ID_TOKEN, idToken)
            nonce?.takeIf { it.isNotBlank() }?.let { put(PARAM_NONCE, it) }
            put(PARAM_DEVICE_ID, deviceId)
        }
        return buildPostRequest(PATH_SNS_LOGIN, RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString()))
            ?.newBuilder()
            ?.header(HEADER_DEVICE_ID, deviceId)
            ?.build()
    }

    internal fun buildRegisterRequest(
        email: String,
        registrationId: String,
        verificationCode: String,
        deviceId: String
    ): Request? {
        // The registrationId ties this request to the earlier register-code response for the same
        // email.
        val body = JSONObject().apply {
            put(PARAM_EMAIL, email)
            put(PARAM_REGISTRATION_ID, registrationId)
            put(FIELD_VERIFICATION_CODE, verificationCode)
            put(PARAM_DEVICE_ID, deviceId)
        }
        return buildPostRequest(PATH_EMAIL_REGISTER, RequestBody.create(JSON_MEDIA_TYPE, body.toJSONString()))
            ?.newBuilder()
            ?.header(HEADER_DEVICE_ID, deviceId)
            ?.build()
    }

    // Follows the same URL and header rules as buildQueryPostRequest, but with a caller-supplied
    // body and no query string. Callers that need the deviceId header copy the result through
    // newBuilder.
    private fun buildPostRequest(path: String, body: RequestBody): Request? {
        val baseUrl = HttpUrl.parse(LiteRpcConfig.serviceBaseUrl()) ?: return null
        val url = baseUrl.newBuilder()
            .addEncodedPathSegments(path.removePrefix("/"))
            .build()
        val builder = Request.Builder()
            .url(url)
            .header(HEADER_USER_AGENT, userAgentProvider())
        xClientTokenProvider.currentToken()?.takeIf { it.isNotBlank() }?.let {
            builder.header(HEADER_X_CLIENT_TOKEN, it)
        }
        return builder.post(body).build()
    }

    // Common entry for every HTTP call. Only login, sendVerificationCode and silentLogin are
    // wrapped in a QNStatOperation; every other operation uses callback directly. The chosen
    // callback is the one handed to DispatchCallback, so a client-token retry reports through the
    // same wrapper.
    private fun <T> dispatch(
        request: Request?,
        operation: String,
        callback: QNCallback<T>,
        mapper: (JSONObject) -> T
    ) {
        val statOperationName = when (operation) {
            OPERATION_LOGIN -> "verify_code_login"
            OPERATION_SEND_CODE -> "send_phone_verify"
            OPERATION_SILENT_LOGIN -> "refresh_token"
            else -> null
        }
        val statCallback = statOperationName?.let {
            QNStatOperation("base", it).wrap(callback)
        } ?: callback

        // A null request means a build helper could not parse the base URL. The call then ends
        // with ERROR_REQUEST_BUILD without any network traffic.
        if (request == null) {
            LiteRpcLog.e(TAG, "$operation request build failed, reason=invalid_base_url")
            statCallback.onException(QNError(ERROR_REQUEST_BUILD.toString(), "invalid account base url"))
            return
        }
        LiteRpcLog.i(TAG, "$operation request started")
        // The path is logged at debug level only. encodedPath excludes the query string, so query
        // values such as refresh tokens do not appear in this line.
        LiteRpcLog.d(TAG, "$operation request path=${request.url().encodedPath()}")
        httpRPC.call(
            request,
            DispatchCallback(operation, statCallback, isRetry = false, this, request, mapper)
        )
    }

    // OkHttp callback for one attempt. isRetry marks the second attempt so that a repeated
    // client-token error is not retried again, which caps the flow at two requests. The request is
    // kept so the retry can copy it with a new token.
    private class DispatchCallback<T>(
        private val operation: String,
        private val callback: QNCallback<T>,
        private val isRetry: Boolean,
        private val gateway: HttpAccountGateway,
        private val request: Request,
        private val mapper: (JSONObject) -> T,
    ) : Callback {
        /**
         * Failures with no response at all map to ERROR_NETWORK, carrying the exception message or
         * an empty string.
         */
        override fun onFailure(call: Call, error: IOException) {
            LiteRpcLog.w(TAG, "$operation transport failed, reason=${error.javaClass.simpleName}")
            callback.onException(QNError(ERROR_NETWORK.toString(), error.message.orEmpty()))
        }

        override fun onResponse(call: Call, response: Response) {
            val httpCode = response.code()
            val body = response.body()
            // The body is read fully into a string and closed in finally, which also runs on the
            // early return from the catch. A read failure is reported as ERROR_NETWORK like a
            // transport failure, and a missing body becomes an empty string.
            val responseBody = try {
                body?.string().orEmpty()
            } catch (e: IOException) {
                LiteRpcLog.w(TAG, "$operation response read failed, httpCode=$httpCode, reason=${e.javaClass.simpleName}")
                callback.onException(QNError(ERROR_NETWORK.toString(), e.message.orEmpty()))
                return
            } finally {
                body?.close()
            }
            LiteRpcLog.d(TAG, "$operation response status=$httpCode")
            // Malformed JSON becomes ERROR_INVALID_RESPONSE with the parser message. A parse that
            // yields null takes the separate empty-response branch.
            val envelope = try {
                JSON.parseObject(responseBody)
            } catch (e: JSONException) {
                LiteRpcLog.e(TAG, "$operation response parse failed, httpCode=$httpCode")
                callback.onException(QNError(ERROR_INVALID_RESPONSE.toString(), "invalid account response: ${e.message.orEmpty()}"))
                return
            } ?: run {
                LiteRpcLog.e(TAG, "$operation response was empty, httpCode=$httpCode")
                callback.onException(QNError(ERROR_INVALID_RESPONSE.toString(), "empty account response"))
                return
            }

            // getBooleanValue reads a missing success field as false, so an envelope without it is
            // a failure even with HTTP 200. traceId falls back to "none" only for logging.
            val success = envelope.getBooleanValue(FIELD_SUCCESS)
            val serverCode = envelope.getString(FIELD_CODE).orEmpty()
            val message = envelope.getString(FIELD_MESSAGE).orEmpty()
            val traceId = envelope.getString(FIELD_TRACE_ID).orEmpty().ifEmpty { "none" }
            // Success requires both a 2xx HTTP status and success true in the envelope. Either one
            // alone leads to the failure path below.
            if (response.isSuccessful && success) {
                // Mappers signal unusable data by throwing JSONException, which is turned into
                // ERROR_INVALID_RESPONSE. Either way the callback receives one outcome.
                val data = try {
                    mapper(envelope)
                } catch (e: JSONException) {
                    LiteRpcLog.e(TAG, "$operation data parse failed, httpCode=$httpCode, traceId=$traceId")
                    callback.onException(QNError(ERROR_INVALID_RESPONSE.toString(), "invalid account data: ${e.message.orEmpty()}"))
                    return
                }
                LiteRpcLog.i(TAG, "$operation succeeded, httpCode=$httpCode, traceId=$traceId")
                callback.onSuccess(data)
                return
            }

            LiteRpcLog.w(TAG, "$operation failed, httpCode=$httpCode, serverCode=${serverCode.ifEmpty { "none" }}, traceId=$traceId")
            // Only a first attempt whose server code starts with X_CLIENT_TOKEN_ is retried, and
            // only if retryWithFreshClientToken actually sends a new request. When it declines,
            // for example because the refreshed token equals the one already sent, control falls
            // through to normal error reporting.
            if (!isRetry &&
                serverCode.startsWith(SERVER_CODE_CLIENT_TOKEN_PREFIX) &&
                gateway.retryWithFreshClientToken(request, operation, callback, mapper)
            ) {
                return
            }

            // An empty serverCode is passed on as an empty string. The "none" substitute above is
            // used only in the log line.
            ErrorReporter.reportError(serverCode, message, message, callback)
        }
    }

    // Used by every full login (phone code, email password, registration, reset and third party),
    // all of which require a meta-link endpoint.
    internal fun parseLoginResponse(envelope: JSONObject): AccountLoginResponse =
        parseLoginData(envelope, requireMetaLinkEndpoint = true)

    // Runs the same checks but accepts a response that has no endpoint.
    internal fun parseSilentLoginResponse(envelope: JSONObject): AccountLoginResponse =
        parseLoginData(envelope, requireMetaLinkEndpoint = false)

    // Validation runs in order: the data object, then the three token fields, then the endpoint.
    // Any failure throws JSONException, which DispatchCallback reports as ERROR_INVALID_RESPONSE.
    // For example, data with accountId and accessToken but refreshToken "" fails at the token
    // check even if the endpoint is valid.
    private fun parseLoginData(envelope: JSONObject, requireMetaLinkEndpoint: Boolean): AccountLoginResponse {
        val data = envelope.getJSONObject(FIELD_DATA)
            ?: throw JSONException("login data is missing")
        val accountId = data.getString(FIELD_ACCOUNT_ID).orEmpty()
        val accessToken = data.getString(FIELD_ACCESS_TOKEN).orEmpty()
        val refreshToken = data.getString(FIELD_REFRESH_TOKEN).orEmpty()
        // A blank endpoint is normalized to null, so it counts as absent for both endpoint checks
        // below.
        val metaLinkEndpoint = data.getString(FIELD_META_LINK_ENDPOINT)?.takeIf { it.isNotBlank() }
        if (accountId.isEmpty() || accessToken.isEmpty() || refreshToken.isEmpty()) {
            throw JSONException("login token data is incomplete")
        }
        // A present endpoint must be valid; a full login must also carry one.
        if (metaLinkEndpoint != null && !isValidMetaLinkEndpoint(metaLinkEndpoint)) {
            throw JSONException("login metaLinkEndpoint is invalid")
        }
        if (requireMetaLinkEndpoint && metaLinkEndpoint == null) {
            throw JSONException("login metaLinkEndpoint is missing or invalid")
        }
        // accessTokenExpireAt comes from getLong, which returns a boxed value that is null when
        // the field is absent. newAccount reads as false when missing.
        return AccountLoginResponse(
            accountId = accountId,
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpireAtMs = data.getLong(FIELD_ACCESS_TOKEN_EXPIRE_AT),
            newAccount = data.getBooleanValue(FIELD_NEW_ACCOUNT),
            metaLinkEndpoint = metaLinkEndpoint,
            accountSource = data.getString(FIELD_ACCOUNT_SOURCE)
        )
    }

    // Null data and a profile for a different account both throw. A returned profile therefore
    // always carries the requested accountId.
    private fun parseProfile(
        accountId: String,
        data: AccountProfileDTO?,
    ): AccountUserProfile {
        if (data == null || data.accountId != accountId) {
            throw JSONException("profile accountId is missing or mismatched")
        }
        return AccountUserProfile(
            accountId = accountId,
            nickname = data.nickname,
            avatarUrl = data.avatarUrl,
            industry = data.industry,
            position = data.position,
            jobDescription = data.jobDescription,
        )
    }

    // Every item must have a non-blank code and label, and the message names the index of the
    // first bad one. A list whose third entry has an empty label fails with index 2.
    private fun parseIndustryOptions(data: IndustryListDTO?): List<AccountIndustryOption> {
        val industries = data?.industries
            ?: throw JSONException("industries are missing")
        return industries.mapIndexed { index, item ->
            val code = item?.code.orEmpty()
            val label = item?.label.orEmpty()
            if (code.isBlank() || label.isBlank()) {
                throw JSONException("industry option at $index is incomplete")
            }
            AccountIndustryOption(code, label)
        }
    }

    // Adapts the AccountInfoI callback base RpcRequestHandler to QNCallback. The result is untyped, so each
    // mapper casts it. A JSONException from the mapper becomes ERROR_INVALID_RESPONSE, while RPC
    // errors keep the RPC's own code and reason for ErrorReporter.
    private class AccountInfoResponseHandler<R, T>(
        private val operationName: String,
        private val callback: QNCallback<T>,
        private val mapper: (R) -> T,
    ) : RpcRequestHandler<R>() {
        override fun onLoadSuccess(result: R) {
            val data = try {
                mapper(result)
            } catch (e: JSONException) {
                LiteRpcLog.w(TAG, "$operationName response data was invalid")
                callback.onException(
                    QNError(ERROR_INVALID_RESPONSE.toString(), "invalid AccountInfoI data: ${e.message.orEmpty()}")
                )
                return
            }
            LiteRpcLog.i(TAG, "$operationName request succeeded")
            callback.onSuccess(data)
        }

        override fun onException(code: String, reason: String, throwable: Throwable?) {
            LiteRpcLog.w(TAG, "$operationName RPC failed, code=$code reason=$reason")
            ErrorReporter.reportError(code, reason, reason, callback)
        }
    }

    // Drops the cached token and reads a new one. The retry is declined (the method returns false)
    // when no non-blank token comes back, or when the new token matches the header on the failed
    // request. If that request had no token header, any non-blank token allows the retry.
    // Otherwise a copy of the request is resent with only the token header replaced, using a
    // DispatchCallback with isRetry true.
    private fun <T> retryWithFreshClientToken(
        request: Request,
        operation: String,
        callback: QNCallback<T>,
        mapper: (JSONObject) -> T,
    ): Boolean {
        xClientTokenProvider.invalidate()
        val token = xClientTokenProvider.currentToken()?.takeIf { it.isNotBlank() }
        if (token == null || token == request.header(HEADER_X_CLIENT_TOKEN)) {
            LiteRpcLog.w(TAG, "$operation client token retry skipped, reason=no_fresh_token")
            return false
        }
        LiteRpcLog.i(TAG, "$operation retrying once with a re-signed client token")
        val retryRequest = request.newBuilder()
            .header(HEADER_X_CLIENT_TOKEN, token)
            .build()
        httpRPC.call(
            retryRequest,
            DispatchCallback(operation, callback, isRetry = true, this, retryRequest, mapper)
        )
        return true
    }

    // FIELD_ names are keys read from response envelopes and data objects. PARAM_ names are keys
    // written into request bodies or query strings.
    private companion object {
        const val TAG = "AccountGateway"
        const val HEADER_X_CLIENT_TOKEN = "X-Client-Token"
        const val HEADER_USER_AGENT = "User-Agent"
        const val HEADER_DEVICE_ID = "deviceId"
        const val PARAM_DEVICE_ID = "deviceId"
        const val PARAM_REFRESH_TOKEN = "refreshToken"
        const val PARAM_PHONE_NUMBER = "phoneNumber"
        const val PARAM_EMAIL = "email"
        const val PARAM_PASSWORD = "password"
        const val PARAM_IDP = "idp"
        const val PARAM_ID_TOKEN = "idToken"
        const val PARAM_NONCE = "nonce"
        const val PARAM_REGISTRATION_ID = "registrationId"
        const val PARAM_NEW_PASSWORD = "newPassword"
        const val FIELD_VERIFICATION_CODE = "code"
        const val FIELD_EXPIRES_IN_SECONDS = "expiresInSeconds"
        const val FIELD_RESEND_AFTER_SECONDS = "resendAfterSeconds"
        const val FIELD_REGISTRATION_ID = "registrationId"
        const val FIELD_ACCOUNT_ID = "accountId"
        const val FIELD_ACCESS_TOKEN = "accessToken"
        const val FIELD_REFRESH_TOKEN = "refreshToken"
        const val FIELD_ACCESS_TOKEN_EXPIRE_AT = "accessTokenExpireAt"
        const val FIELD_NEW_ACCOUNT = "newAccount"
        const val FIELD_META_LINK_ENDPOINT = "metaLinkEndpoint"
        const val FIELD_ACCOUNT_SOURCE = "accountSource"
        const val FIELD_HAS_ACCOUNT = "hasAccount"
        const val FIELD_NICKNAME = "nickname"
        const val FIELD_AVATAR_URL = "avatarUrl"
        const val FIELD_INDUSTRY = "industry"
        const val FIELD_SUCCESS = "success"
        const val FIELD_CODE = "code"
        const val FIELD_MESSAGE = "message"
        const val FIELD_TRACE_ID = "traceId"
        const val FIELD_DATA = "data"
        const val PATH_LOGIN = "/api/account/phone/login"
        const val PATH_LOGOUT_OVERSEAS = "/api/login/logout"
        const val PATH_LOGOUT_DOMESTIC = "/api/account/logout"
        const val PATH_DEACTIVATE_ACCOUNT = "/api/account/deactivate"
        const val PATH_QUERY_PHONE = "/api/account/phone/query"
        const val PATH_SEND_CODE = "/api/account/phone/code"
        const val PATH_SILENT_LOGIN = "/api/login/silent"
        const val PATH_EMAIL_PASSWORD_LOGIN = "/api/login/password"
        const val PATH_EMAIL_REGISTER = "/api/login/password/register"
        const val PATH_EMAIL_REGISTER_CODE = "/api/login/password/register/code"
        const val PATH_EMAIL_RESET = "/api/login/password/reset"
        const val PATH_EMAIL_RESET_CODE = "/api/login/password/reset/code"
        const val PATH_SNS_LOGIN = "/api/login/sns"
        const val OPERATION_LOGIN = "login"
        const val OPERATION_LOGOUT = "logout"
        const val OPERATION_DEACTIVATE_ACCOUNT = "deactivateAccount"
        const val OPERATION_QUERY_PHONE = "queryPhone"
        const val OPERATION_SEND_CODE = "sendVerificationCode"
        const val OPERATION_SILENT_LOGIN = "silentLogin"
        const val OPERATION_EMAIL_PASSWORD_LOGIN = "emailPasswordLogin"
        const val OPERATION_EMAIL_REGISTER = "emailRegister"
        const val OPERATION_EMAIL_REGISTER_CODE = "emailRegisterCode"
        const val OPERATION_EMAIL_RESET = "emailReset"
        const val OPERATION_EMAIL_RESET_CODE = "emailResetCode"
        const val OPERATION_SNS_LOGIN = "snsLogin"
        const val OPERATION_GET_PROFILE = "getProfile"
        const val OPERATION_LIST_INDUSTRIES = "listIndustries"
        const val OPERATION_UPDATE_AVATAR = "updateAvatar"
        const val OPERATION_UPDATE_INDUSTRY = "updateIndustry"
        const val OPERATION_UPDATE_JOB_INFO = "updateJobInfo"
        const val OPERATION_UPDATE_NICKNAME = "updateNickname"
        /**
         * Local error codes, sent to callbacks as decimal strings; ERROR_NETWORK, for example,
         * becomes "-4201".
         */
        const val ERROR_REQUEST_BUILD = -4200
        const val ERROR_NETWORK = -4201
        const val ERROR_INVALID_RESPONSE = -4202
        const val SERVER_CODE_CLIENT_TOKEN_PREFIX = "X_CLIENT_TOKEN_"
        /**
         * MediaType.parse returns null for input it cannot parse, hence the nullable type.
         */
        val JSON_MEDIA_TYPE: MediaType? = MediaType.parse("application/json; charset=utf-8")
        /**
         * One shared zero-length body, used by every query-parameter POST.
         */
        val EMPTY_REQUEST_BODY: RequestBody = RequestBody.create(JSON_MEDIA_TYPE, ByteArray(0))
    }
}
