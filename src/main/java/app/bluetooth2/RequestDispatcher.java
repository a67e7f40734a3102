/*
 * Serializes BLE GATT operations for one device: requests wait in pendingRequests, and only one of
 * them, currentRequest, runs at a time. A message on the main-looper handler makes
 * scheduleNextRequest poll the next request, arm its optional timeout and hand it the device
 * through onDeviceReady. Every GATT callback is logged, passed to the superclass and then
 * forwarded to the current request, which reports its outcome through dispatchResult. Timeouts, a
 * Bluetooth-off broadcast and exceptions thrown while starting a request become TimeoutException
 * or SystemException results for the current request.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;
import bluetooth2.BluetoothUtils;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;
import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.TimeoutException;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;

public final class RequestDispatcher extends GattCallbackDispatcher implements Handler.Callback {

  /**
   * Handler message codes, all handled in handleMessage on the main thread, so the queue changes
   * made there run one after another in message order.
   */
  static final int MSG_REQ_EXCUTE = 18;
  static final int MSG_REQUEST_TIMEOUT = 19;
  private static final int MSG_BLUETOOTH_OFF = 21;
  /**
   * Static count of constructed dispatchers, incremented in the constructor and read at log time
   * as the first half of the trace id, so it gives how many instances were built by then rather
   * than this instance's own index.
   */
  public static long requestCounter = 0;
  public final Context context;
  /**
   * FIFO queue of requests not yet started; scheduleNextRequest takes from its head with poll, and
   * a Bluetooth-off message empties it.
   */
  public final LinkedList<OperationCallback> pendingRequests = new LinkedList<>();
  public final Handler handler;
  public BluetoothLeDeviceProxyImpl device;
  /**
   * The one request in flight; while it is non-null scheduleNextRequest does nothing, and GATT
   * callbacks are forwarded to it.
   */
  public OperationCallback currentRequest;
  public BroadcastReceiver stateReceiver;

  /**
   * Per-instance count of started requests, used as the second half of the trace id.
   */
  public int sequence = 0;

  public RequestDispatcher(Context context) {
    // The handler uses the main looper with this class as its callback, so timeouts, scheduling
    // and the Bluetooth-off reset all run on the main thread in message order.
    this.handler = new Handler(Looper.getMainLooper(), this);
    this.context = context;
    // Registering in the constructor means every dispatcher listens for adapter state changes from
    // the moment it is created.
    registerStateReceiver(context);
    requestCounter++;
  }

  public void registerStateReceiver(Context context) {
    stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Integer.MIN_VALUE matches no adapter state, so an intent without the extra falls into
        // the default branch and is ignored.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        switch (state) {
          case BluetoothAdapter.STATE_ON:
            TaggedLogger.log("Bluetooth#RequestDispatcher", "bluetooth turn on");
            break;
          case BluetoothAdapter.STATE_OFF:
            TaggedLogger.log("Bluetooth#RequestDispatcher", "bluetooth turn off");
            // The shutdown is not handled in the receiver but posted to the handler, so the
            // current request and the queue are reset on the main thread alongside the other
            // messages.
            handler.sendEmptyMessage(MSG_BLUETOOTH_OFF);
            break;
          default:
            break;
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    context.registerReceiver(stateReceiver, intentFilter);
  }

  /**
   * Reports a failure to the current request. The SystemException text is the throwable's message
   * followed by each stack frame's string, appended with no separators; String.valueOf turns a
   * null message into "null". With no current request the throwable is only logged, together with
   * seeId, which names where it was caught.
   */
  public void handleThrowable(String seeId, Throwable throwable) {
    final StringBuilder builder = new StringBuilder(String.valueOf(throwable.getMessage()));
    for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
      builder.append(stackTraceElement.toString());
    }

    JSONObject jsonObject = new JSONObject();
    jsonObject.put("errorMessage", throwable.toString());
    jsonObject.put("seeId", seeId);
    if (currentRequest != null) {
      jsonObject.put("method", currentRequest.getKey());
      currentRequest.dispatchResult(new SystemException(builder.toString()));
    }
    TaggedLogger.log("Bluetooth#RequestDispatcher", "handleThrowable " + jsonObject);
  }

  /**
   * All GATT callbacks below keep the same order: log the event, call the superclass, then forward
   * to the current request if one exists; events that arrive with no current request go no further
   * than the superclass.
   */
  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt,
    BluetoothGattCharacteristic characteristic) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onCharacteristicChanged#characteristic:").append(
      characteristic.getUuid().toString());
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onCharacteristicChanged(gatt, characteristic);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onCharacteristicChanged(gatt, characteristic);
  }

  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
    int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onCharacteristicRead#characteristic:").append(characteristic.getUuid().toString())
      .append(",status:").append(status).append(",value:")
      .append(BluetoothUtils.bytesToHex(characteristic.getValue()));
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onCharacteristicRead(gatt, characteristic, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onCharacteristicRead(gatt, characteristic, status);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt,
    BluetoothGattCharacteristic characteristic, int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onCharacteristicWrite#characteristic:").append(characteristic.getUuid().toString())
      .append(",status:").append(status);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onCharacteristicWrite(gatt, characteristic, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onCharacteristicWrite(gatt, characteristic, status);
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onConnectionStateChange#status:").append(status).append(",newState:")
      .append(newState);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    // The log switch is refreshed on every connection state change, before the event is forwarded.
    CommonSwitchHelper.refreshLogSwitch();
    super.onConnectionStateChange(gatt, status, newState);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onConnectionStateChange(gatt, status, newState);
  }

  @Override
  public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onDescriptorRead#descriptor:").append(descriptor.getUuid().toString())
      .append(",status:").append(status);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onDescriptorRead(gatt, descriptor, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onDescriptorRead(gatt, descriptor, status);
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
    int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onDescriptorWrite#descriptor:").append(descriptor.getUuid().toString())
      .append(",status:").append(status);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onDescriptorWrite(gatt, descriptor, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onDescriptorWrite(gatt, descriptor, status);
  }

  @Override
  public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onMtuChanged#mtu:").append(mtu).append(",status:").append(status);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onMtuChanged(gatt, mtu, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onMtuChanged(gatt, mtu, status);
  }

  @Override
  public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onPhyRead#txPhy:").append(txPhy).append(",rxPhy:").append(rxPhy)
      .append(",status:").append(status);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onPhyRead(gatt, txPhy, rxPhy, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onPhyRead(gatt, txPhy, rxPhy, status);
  }

  @Override
  public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onPhyUpdate#txPhy").append(txPhy).append(",rxPhy:").append(rxPhy)
      .append(",status:").append(status);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onPhyUpdate(gatt, txPhy, rxPhy, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onPhyUpdate(gatt, txPhy, rxPhy, status);
  }

  @Override
  public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    final StringBuilder builder = new StringBuilder();
    builder.append("onReadRemoteRSSI#rssi:").append(rssi).append(",status:")
      .append(status);
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());
    super.onReadRemoteRssi(gatt, rssi, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onReadRemoteRssi(gatt, rssi, status);
  }

  @Override
  public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    TaggedLogger.log("Bluetooth#RequestDispatcher",
      "onReliableWriteCompleted#status:" + status);
    super.onReliableWriteCompleted(gatt, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onReliableWriteCompleted(gatt, status);
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    TaggedLogger.log("Bluetooth#RequestDispatcher",
      "onServicesDiscovered#status:" + status);
    super.onServicesDiscovered(gatt, status);
    if (currentRequest == null) {
      return;
    }
    currentRequest.onServicesDiscovered(gatt, status);
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_REQ_EXCUTE:
        scheduleNextRequest();
        break;
      case MSG_REQUEST_TIMEOUT:
        if (currentRequest != null) {
          // Clears queued timeout messages before reporting, so none of them fires again for this
          // request after it has been reported.
          handler.removeMessages(MSG_REQUEST_TIMEOUT);
          currentRequest.dispatchResult(new TimeoutException("request timeout"));
        }
        break;
      case MSG_BLUETOOTH_OFF:
        // Only the current request is told about the shutdown; queued requests are dropped from
        // the list and no result is dispatched to them.
        if (currentRequest != null) {
          currentRequest.dispatchResult(new SystemException("bluetooth turn off"));
        }
        currentRequest = null;
        pendingRequests.clear();
        break;
    }

    return true;
  }

  /**
   * Returns early when a request is current, when no device has been set (the queue is left as it
   * is), or when the queue is empty (poll returns null and currentRequest stays null).
   */
  public void scheduleNextRequest() {
    if (currentRequest != null) {
      return;
    }

    if (device == null) {
      return;
    }

    currentRequest = pendingRequests.poll();

    if (currentRequest == null) {
      return;
    }

    // A timeoutMillis of zero or less arms no timer for this request.
    if (currentRequest.timeoutMillis > 0) {
      handler.sendEmptyMessageDelayed(MSG_REQUEST_TIMEOUT, currentRequest.timeoutMillis);
    }

    sequence++;

    StringBuilder builder = new StringBuilder();
    // The trace id joins the instance count and the sequence, e.g. requestCounter 3 and sequence 5
    // give traceId=3_5.
    builder.append("scheduleNextRequest traceId=").append(requestCounter).append("_").append(sequence)
      .append(", method=").append(currentRequest.getKey())
      .append(", address=").append(device.getDevice().getAddress());
    TaggedLogger.log("Bluetooth#RequestDispatcher", builder.toString());

    // Any Throwable thrown while starting the request is caught and reported to it as a
    // SystemException with seeId onProcess, so it does not propagate out of the handler.
    try {
      currentRequest.onDeviceReady(device);
    } catch (Throwable throwable) {
      handleThrowable("onProcess", throwable);
    }
  }

  /**
   * In this class the device is read only when a request is scheduled; setting it posts
   * MSG_REQ_EXCUTE, so requests queued before it start.
   */
  public void setDevice(BluetoothLeDeviceProxyImpl device) {
    this.device = device;
    handler.sendEmptyMessage(MSG_REQ_EXCUTE);
  }
}
