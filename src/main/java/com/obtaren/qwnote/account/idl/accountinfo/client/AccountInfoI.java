/*
 * Declares the account-info remote calls: reading a profile, listing industries, looking up a
 * DingTalk account, and updating the avatar, industry, job info or nickname. Every method returns
 * void and takes, as its second argument, a RequestHandler typed with the DTO that the call
 * yields. The four update calls all share CommonResponseModel, which has no fields, so their
 * handlers receive an object that carries no data.
 */
package com.obtaren.qwnote.account.idl.accountinfo.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.account.idl.accountinfo.models.AccountProfileDTO;
import com.obtaren.qwnote.account.idl.accountinfo.models.CommonResponseModel;
import com.obtaren.qwnote.account.idl.accountinfo.models.DingTalkAccountDTO;
import com.obtaren.qwnote.account.idl.accountinfo.models.GetProfileRequestModel;
import com.obtaren.qwnote.account.idl.accountinfo.models.IndustryListDTO;
import com.obtaren.qwnote.account.idl.accountinfo.models.ListIndustriesRequestModel;
import com.obtaren.qwnote.account.idl.accountinfo.models.QueryDingTalkAccountRequestModel;
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateAvatarRequestModel;
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateIndustryRequestModel;
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateJobInfoRequestModel;
import com.obtaren.qwnote.account.idl.accountinfo.models.UpdateNicknameRequestModel;

import rpc.AlarmScheduler;

public interface AccountInfoI extends AlarmScheduler {
    /**
     * The result is an AccountProfileDTO for the account ID named in the request.
     */
    void getProfile(GetProfileRequestModel getProfileRequestModel, RequestHandler<AccountProfileDTO> requestHandler);

    void listIndustries(ListIndustriesRequestModel listIndustriesRequestModel, RequestHandler<IndustryListDTO> requestHandler);

    /**
     * The request carries only a phone number; the DingTalkAccountDTO result tells whether an
     * account exists, along with its nickname and avatar.
     */
    void queryDingTalkAccount(QueryDingTalkAccountRequestModel queryDingTalkAccountRequestModel, RequestHandler<DingTalkAccountDTO> requestHandler);

    void updateAvatar(UpdateAvatarRequestModel updateAvatarRequestModel, RequestHandler<CommonResponseModel> requestHandler);

    void updateIndustry(UpdateIndustryRequestModel updateIndustryRequestModel, RequestHandler<CommonResponseModel> requestHandler);

    void updateJobInfo(UpdateJobInfoRequestModel updateJobInfoRequestModel, RequestHandler<CommonResponseModel> requestHandler);

    void updateNickname(UpdateNicknameRequestModel updateNicknameRequestModel, RequestHandler<CommonResponseModel> requestHandler);
}
