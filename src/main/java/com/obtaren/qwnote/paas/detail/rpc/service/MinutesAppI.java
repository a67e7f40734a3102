/*
 * Declares the remote calls for minutes paragraphs, translated paragraphs, feedback and supported
 * languages. Every method is void: it takes a request model and a RequestHandler typed with the
 * response model, so the result comes back through the handler and not as a return value.
 */
package com.obtaren.qwnote.paas.detail.rpc.service;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesLanguageRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesLanguageResponseModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphResponseModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphTranslateRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackResponseModel;
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackResponseModel;

import app.rpc.RpcService;

import app.codec.TypeAlias;

/**
 * The "DD" alias is the same one the other service interfaces in this package carry.
 */
@TypeAlias("DD")
public interface MinutesAppI extends RpcService {

    /**
     * The plain list and the translated list both answer with MinutesParagraphResponseModel, so
     * one handler type can take either result.
     */
    void minutesParagraphList(MinutesParagraphRequestModel minutesParagraphRequestModel, RequestHandler<MinutesParagraphResponseModel> requestHandler);

    void minutesParagraphTranslateList(MinutesParagraphTranslateRequestModel minutesParagraphTranslateRequestModel, RequestHandler<MinutesParagraphResponseModel> requestHandler);

    /**
     * Submitting and querying feedback each have their own request and response models.
     */
    void submitFeedback(SubmitMinutesFeedbackRequestModel submitMinutesFeedbackRequestModel, RequestHandler<SubmitMinutesFeedbackResponseModel> requestHandler);

    void queryFeedback(QueryMinutesFeedbackRequestModel queryMinutesFeedbackRequestModel, RequestHandler<QueryMinutesFeedbackResponseModel> requestHandler);

    /**
     * Supported languages have their own request and response pair, separate from the paragraph
     * calls.
     */
    void minutesSupportLanguages(MinutesLanguageRequestModel minutesLanguageRequestModel, RequestHandler<MinutesLanguageResponseModel> requestHandler);

}
