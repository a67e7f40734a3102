/*
 * Writes config.data to one characteristic and returns the characteristic from the write callback.
 * When the new-impl switch is on at construction, the data is cut into chunks that fit one ATT
 * write and sent one at a time. In that mode onDeviceReady builds pendingChunks and sends the
 * first chunk. Each successful onCharacteristicWrite then posts writeNextChunk to the main
 * handler, and the result is dispatched once the queue is empty. Otherwise the whole array goes
 * out in a single writeCharacteristic call and the matching callback finishes the request.
 */
package ble.gatt.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.UUID;

import app.bluetooth2.BluetoothLeMaster;
import app.bluetooth2.OperationCallback;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;
import app.util.MainHandler;
import bluetooth2.BluetoothUtils;

public final class WriteCharacteristicRequest extends OperationCallback<BluetoothGattCharacteristic> {
    private static final String TAG = "Bluetooth#WriteCharacteristicGattRequest";
    public final WriteCharacteristicConfig config;
    /**
     * Fixed at construction, so the callbacks always follow the same mode that onDeviceReady used.
     */
    public final boolean chunkedMode;
    /**
     * Starts at 23, the default ATT MTU. After the 3-byte header that gives 20-byte chunks.
     */
    public int attMtu = 23;
    public BluetoothLeMaster connection;
    /**
     * Holds byte[] chunks in write order. onDeviceReady fills it and writeNextChunk drains it.
     */
    public LinkedList pendingChunks;

    public WriteCharacteristicRequest(WriteCharacteristicConfig config) {
        this.config = config;
        this.chunkedMode = CommonSwitchHelper.isBluetoothNewImplEnabled();
    }

    @Override
    public String getKey() {
        return "writeCharacteristic";
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (chunkedMode) {
            onChunkWritten(characteristic, status);
            return;
        }

        if (config.serviceUuid.equals(characteristic.getService().getUuid())
                && config.characteristicUuid.equals(characteristic.getUuid())) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatchResult(characteristic);
            } else {
                dispatchResult(new SystemException("writeCharacteristic failed#status=" + status));
            }
        } else {
            TaggedLogger.log(TAG, "onCharacteristicWrite unknown serviceUUID:" + characteristic.getService().getUuid() + ",characteristicUUID:" + characteristic.getUuid());
        }
    }

    /**
     * Only a success whose UUIDs match advances the queue. The next write is posted rather than
     * called directly, so it runs after this callback returns. A failed status ends the request
     * and leaves the remaining chunks unsent.
     */
    public void onChunkWritten(BluetoothGattCharacteristic characteristic, int status) {
        if (config.serviceUuid.equals(characteristic.getService().getUuid())
                && config.characteristicUuid.equals(characteristic.getUuid())) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                TaggedLogger.log(TAG, "writeChunk success, queue size:" + pendingChunks.size());
                // peek suffices because the chunk just confirmed was already polled off when it
                // was sent.
                if (pendingChunks.peek() == null) {
                    dispatchResult(characteristic);
                } else {
                    MainHandler.InstanceHolder.INSTANCE.post(this::writeNextChunk);
                }
            } else {
                TaggedLogger.log(TAG, "writeChunk fail");
                dispatchResult(new SystemException("writeCharacteristic failed#status=" + status));
            }
        } else {
            TaggedLogger.log(TAG, "onCharacteristicWrite unknown serviceUUID:" + characteristic.getService().getUuid() + ",characteristicUUID:" + characteristic.getUuid());
        }
    }

    @Override
    public void onDeviceReady(BluetoothLeMaster connection) {
        if (chunkedMode) {
            JSONObject paramJson = new JSONObject();
            paramJson.put("data", BluetoothUtils.bytesToHex(config.data));
            paramJson.put("characteristicUUID", config.characteristicUuid.toString());
            paramJson.put("serviceUUID", config.serviceUuid.toString());
            TaggedLogger.log(TAG, "onProcessV2 param=" + paramJson);
            this.connection = connection;

            byte[] source = config.data;
            // ATT header takes 3 bytes of the MTU
            int chunkSize = attMtu - 3;
            TaggedLogger.log(TAG, "splitByte length:" + source.length + ", count:" + chunkSize);
            LinkedList queue = new LinkedList();
            // Ceiling division: with chunkSize 20, 45 bytes give 45 / 20 + 1 = 3 chunks and 40 bytes
            // give exactly 2. Empty data gives 0 chunks, so a single empty chunk is queued, as
            // single-write mode would send.
            int packetCount = source.length % chunkSize == 0 ? (source.length / chunkSize) : (source.length / chunkSize + 1);
            TaggedLogger.log(TAG, "splitByte packetCount:" + packetCount);
            for (int i = 0; i < packetCount; i++) {
                byte[] chunk;
                // Only the last chunk can be short: its length is the remainder, or a full chunkSize
                // when the data divides evenly. For 45 bytes the chunks are 20, 20 and 5, starting
                // at offsets 0, 20 and 40.
                if (packetCount == 1 || i == packetCount - 1) {
                    int length = source.length % chunkSize == 0 ? chunkSize : source.length % chunkSize;
                    int start = i * chunkSize;
                    chunk = new byte[length];
                    System.arraycopy(source, start, chunk, 0, length);
                } else {
                    chunk = new byte[chunkSize];
                    System.arraycopy(source, i * chunkSize, chunk, 0, chunkSize);
                }
                queue.offer(chunk);
            }
            if (packetCount == 0) {
                queue.offer(new byte[0]);
            }
            TaggedLogger.log(TAG, "splitByte result size:" + queue.size());
            this.pendingChunks = queue;

            // Sends only the first chunk; the rest follow from onChunkWritten.
            writeNextChunk();

        } else {
            JSONObject paramJson = new JSONObject();
            paramJson.put("data", BluetoothUtils.bytesToHex(config.data));
            paramJson.put("characteristicUUID", config.characteristicUuid.toString());
            paramJson.put("serviceUUID", config.serviceUuid.toString());
            TaggedLogger.log(TAG, "onProcess param=" + paramJson);
            // In single-write mode a false return means no callback will come, so the error is
            // dispatched immediately.
            if (!connection.writeCharacteristic(config.serviceUuid, config.characteristicUuid, config.data)) {
                dispatchResult(new SystemException("writeCharacteristic failed"));
            }
        }
    }

    /**
     * Removes the head of the queue and sends it. Chunk writes never overlap because the next one
     * is posted only after the previous callback reported success.
     */
    public void writeNextChunk() {
        if (pendingChunks.peek() == null) {
            TaggedLogger.log(TAG, "writeChunk peek result null");
            return;
        }
        try {
            TaggedLogger.log(TAG, "writeChunk start, queue size:" + pendingChunks.size());

            byte[] chunk = (byte[]) pendingChunks.poll();
            if (chunk == null) {
                TaggedLogger.log(TAG, "writeChunk poll result null");
                return;
            }
            if (!connection.writeCharacteristic(config.serviceUuid, config.characteristicUuid, chunk)) {
                dispatchResult(new SystemException("writeCharacteristic failed"));
                return;
            }
            TaggedLogger.log(TAG, "writeChunk end, queue size:" + pendingChunks.size());

        } catch (Exception e) {
            // Any exception from polling or writing ends the request with a generic failure.
            TaggedLogger.log(TAG, "writeChunk exception: %s" + CommonUtils.getStackMsg(e));
            dispatchResult(new SystemException("writeCharacteristic failed"));
        }
    }

    /**
     * data must be non-null in both modes. It is logged as hex, and in chunked mode its length
     * drives the split.
     */
    public static final class WriteCharacteristicConfig {
        public byte[] data;
        public UUID characteristicUuid;
        public UUID serviceUuid;
    }
}
