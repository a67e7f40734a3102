// Stand-in for the recorder card's radio under Robolectric: advertises a SimulatedCard to the scans running on the BLE scanner shadow and serves its GATT service (FE3C: write FE1C, notify FE1B) to each connection the phone opens; while the card's hotspot is open, each network the phone then requests is made available (the connectivity shadow).
package demo.card

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowConnectivityManager
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object CardShadows {
    /** Installs the card when the run asks for it with -Ddemo.card=1 (its files under -Ddemo.card.dir, default the app's files). */
    @JvmStatic
    fun installIfSelected(app: Application): SimulatedCard? =
        if (System.getProperty("demo.card") == "1") SimulatedCard(dir = File(System.getProperty("demo.card.dir") ?: File(app.filesDir, "card").path)).also { install(app, it) } else null

    /** Turns Bluetooth on with the app's Bluetooth permissions granted, and puts the card in range of the scanner. */
    @JvmStatic
    fun install(app: Application, card: SimulatedCard): BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(BluetoothManager::class.java)!!
        val adapter = manager.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(card.mac)
        val shadowDevice = shadowOf(device)
        shadowDevice.setName(card.name)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        val main = Handler(Looper.getMainLooper())
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val requests = connectivity.networkCallbacks.toMutableSet()
        Executors.newSingleThreadScheduledExecutor { Thread(it, "card-advertiser").apply { isDaemon = true } }
            .scheduleAtFixedRate({ main.post { advertise(scanner, device, card); offerHotspot(connectivity, card, requests) } }, 0, 200, TimeUnit.MILLISECONDS)
        card.onRenamed = { shadowDevice.setName(it) }
        shadowDevice.setGattConnectionInterceptor { gatt -> CardLink(card, gatt, device, manager) }
        return device
    }

    /** Delivers the card's current advertisement to each running scan whose filters it matches, as the radio does while scanning. */
    private fun advertise(scanner: ShadowBluetoothLeScanner, device: BluetoothDevice, card: SimulatedCard) {
        val result = ScanResult(device, advertisement(card), -50, SystemClock.elapsedRealtimeNanos())
        scanner.activeScans.toList().forEach { scan ->
            val filters = scan.scanFilters().orEmpty()
            if (filters.isEmpty() || filters.any { it.matches(result) }) scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** While the card's hotspot is open, makes it available to each network request made since the last look; requests seen while it was closed are not for it. */
    private fun offerHotspot(connectivity: ShadowConnectivityManager, card: SimulatedCard, seen: MutableSet<ConnectivityManager.NetworkCallback>) {
        val fresh = connectivity.networkCallbacks - seen
        seen += fresh
        if (card.hotspot != null) fresh.forEach { it.onAvailable(HotspotNetwork()) }
    }

    /** Flags, the FE3C service, the name, and 20 bytes of maker data: bytes 3-6 the device id (0 until bound), 7-10 the service id, 11-14 the SN's last four characters. */
    private fun advertisement(card: SimulatedCard): ScanRecord {
        val name = card.name.toByteArray()
        val data = ByteArray(20)
        val devId = card.devId?.toLongOrNull() ?: 0L
        for (i in 0 until 4) data[3 + i] = (devId shr (8 * (3 - i))).toByte()
        for (i in 0 until 4) data[7 + i] = (SimulatedCard.DEV_SERV_ID shr (8 * (3 - i))).toByte()
        card.sn.takeLast(4).toByteArray(Charsets.US_ASCII).copyInto(data, 11)
        return ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, 0x3C, 0xFE.toByte(), (name.size + 1).toByte(), 9) + name +
            byteArrayOf(23, 0xFF.toByte(), 0xC9.toByte(), 0xA1.toByte()) + data)
    }

    /** The card's hotspot as a phone network: its connections go through this machine's own stack (the JVM has no per-network DNS). */
    private class HotspotNetwork : Network(101) {
        override fun openConnection(url: URL): URLConnection = url.openConnection()
    }

    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /** One GATT link: the card sees what the phone writes and answers by notifications, split to the negotiated MTU. */
    private class CardLink(val card: SimulatedCard, val gatt: BluetoothGatt, val device: BluetoothDevice, manager: BluetoothManager) : BluetoothGattCallback() {
        val shadow = shadowOf(gatt)
        val phone: BluetoothGattCallback = shadow.gattCallback
        val write = BluetoothGattCharacteristic(uuid("FE1C"), BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notify = BluetoothGattCharacteristic(uuid("FE1B"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        @Volatile var notifying = false
        @Volatile var payload = 20

        init {
            notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            shadow.addDiscoverableService(BluetoothGattService(uuid("FE3C"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(write); addCharacteristic(notify) })
            shadow.allowCharacteristicNotification(notify)
            shadow.setGattCallback(this)
            card.transmit = ::send
            card.onRestart = { shadow.notifyDisconnection(device.address) }
            card.worker.execute {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device)
                shadow.notifyConnection(device.address)
            }
        }

        fun send(frame: ByteArray) {
            if (!notifying || !shadow.isConnected) return
            var off = 0
            while (off < frame.size) {
                val chunk = frame.copyOfRange(off, minOf(frame.size, off + payload))
                notify.value = chunk
                phone.onCharacteristicChanged(gatt, notify, chunk)
                off += chunk.size
            }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                notifying = false
                card.onLinkLost()
            }
            // The radio reports a link change later on its own thread, never inside the phone's own disconnect() call.
            card.worker.execute { phone.onConnectionStateChange(g, status, newState) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            payload = maxOf(20, mtu - 3)
            phone.onMtuChanged(g, mtu, status)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.characteristic === notify) notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            phone.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value?.copyOf()
            phone.onCharacteristicWrite(g, c, status)
            if (c === write && bytes != null) card.receive(bytes)
        }
    }
}
