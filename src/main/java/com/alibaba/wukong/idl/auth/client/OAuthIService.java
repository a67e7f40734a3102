/*
 * Declares the authentication calls as remote service methods: each takes a request model and
 * answers asynchronously through a RequestHandler. That handler receives an OAuthModel for the
 * login and token calls, and Void for kick and sendLoginSms. All methods except kick carry
 * @IdlMethod and @Sensitive.
 */
package com.alibaba.wukong.idl.auth.client;

import com.alibaba.wukong.idl.auth.models.AdvancedLoginModel;
import com.alibaba.wukong.idl.auth.models.LoginModel;
import com.alibaba.wukong.idl.auth.models.OAuthModel;
import com.alibaba.wukong.idl.auth.models.RefreshTokenModel;
import com.alibaba.wukong.idl.auth.models.SmsRequestModel;
import com.alibaba.wukong.idl.auth.models.TokenLoginModel;
import com.selrovel.idl.client.RequestHandler;

import service.IService;

import app.codec.IdlMethod;
import codec.Sensitive;

/**
 * 鉴权相关API
 */
public interface OAuthIService extends IService {
    /**
     * 登录接口
     */
    @IdlMethod
    @Sensitive
    void login(LoginModel request, RequestHandler<OAuthModel> handler);
    
    /**
     * 增强版登录接口
     */
    @IdlMethod
    @Sensitive
    void alogin(AdvancedLoginModel request, RequestHandler<OAuthModel> handler);

    /**
     * token重新授权
     */
    @IdlMethod
    @Sensitive
    void refreshToken(RefreshTokenModel request, RequestHandler<OAuthModel> handler);

    /**
     * 用token登录接口
     */
    @IdlMethod
    @Sensitive
    void loginWithToken(TokenLoginModel request, RequestHandler<OAuthModel> handler);

    void kick(Integer reason, String message, RequestHandler<Void> handler);

    @IdlMethod
    @Sensitive
    void sendLoginSms(SmsRequestModel request, RequestHandler<Void> handler);

    @IdlMethod
    @Sensitive
    void loginBySms(SmsRequestModel request, RequestHandler<OAuthModel> handler);
}
