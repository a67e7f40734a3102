/*
 * Wraps one pushed device event, made of an event type, a time and an id, plus slots for several
 * kinds of payload such as task commands, files, settings, notes, device tasks, agent missions,
 * audio memo lists and client log collection. decode casts each value into the slot whose
 * @FieldIndex matches. A slot that was not sent stays null, so readers must null-check it before
 * use. Index 10 and any index above 12 match no field and are skipped.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import com.obtaren.qwnote.quabezo.melvador.idl.AgentMissionEventDTO;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.DeviceTaskEventDTO;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.TaskCommandEventDTO;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceEventPushModel implements Decodable {
    @FieldIndex(1)
    public String eventType;
    @FieldIndex(2)
    public Long eventTime;
    @FieldIndex(3)
    public String eventId;
    /**
     * The payload slots from here on hold nested Decodable objects that arrive already built.
     * decode only casts them, so a value of another type throws ClassCastException.
     */
    @FieldIndex(4)
    public TaskCommandEventDTO taskCommandEventDTO;
    @FieldIndex(5)
    public FileEventDTO fileEventDTO;
    @FieldIndex(6)
    public SettingEventDTO settingEventDTO;
    @FieldIndex(7)
    public NoteEventDTO noteEventDTO;
    @FieldIndex(8)
    public DeviceTaskEventDTO deviceTaskEventDTO;
    @FieldIndex(9)
    public AgentMissionEventDTO agentMissionEventDTO;
    /**
     * Index 10 is skipped: no field carries it, and decode has no case for it.
     */
    @FieldIndex(11)
    public MelvaDorListEventDTO melvaDorListEventDTO;
    @FieldIndex(12)
    public ClientLogCollectEventDTO clientLogCollectEventDTO;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.eventType = (String)value;
                break;
            case 2:
                this.eventTime = (Long)value;
                break;
            case 3:
                this.eventId = (String)value;
                break;
            case 4:
                this.taskCommandEventDTO = (TaskCommandEventDTO)value;
                break;
            case 5:
                this.fileEventDTO = (FileEventDTO)value;
                break;
            case 6:
                this.settingEventDTO = (SettingEventDTO)value;
                break;
            case 7:
                this.noteEventDTO = (NoteEventDTO)value;
                break;
            case 8:
                this.deviceTaskEventDTO = (DeviceTaskEventDTO)value;
                break;
            case 9:
                this.agentMissionEventDTO = (AgentMissionEventDTO)value;
                break;
            case 11:
                this.melvaDorListEventDTO = (MelvaDorListEventDTO)value;
                break;
            case 12:
                this.clientLogCollectEventDTO = (ClientLogCollectEventDTO)value;
                break;
            default:
                break;
        }
    }
}
