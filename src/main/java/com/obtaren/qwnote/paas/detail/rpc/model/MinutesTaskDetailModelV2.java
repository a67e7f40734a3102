/*
 * Bundles a task's detail response: a context string, the task data as PortalTaskModel, the page
 * tabs and a list of role sub-resource ids.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class MinutesTaskDetailModelV2 implements Decodable {
    @FieldIndex(1)
    public String context;
    @FieldIndex(2)
    public PortalTaskModel data;
    @FieldIndex(3)
    public ListMinutesDetailPageTabResponseModel tabList;
    @FieldIndex(4)
    public List<String> roleSubResourceIds;

    /**
     * Assigns ids 1 to 4, and the explicit default branch drops any other id. Unlike most models
     * here, the class is not final.
     */
    @Override
    public void decode(int _fieldId, Object _value) {

        switch (_fieldId) {
            case 1:
                context = (String) _value;
                break;
            case 2:
                data = (PortalTaskModel) _value;
                break;
            case 3:
                tabList = (ListMinutesDetailPageTabResponseModel) _value;
                break;
            case 4:
                roleSubResourceIds = (List<String>) _value;
                break;
            default:
                break;
        }
    }

}
