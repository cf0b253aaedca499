/*
 * Robolectric tests for HolyReader's card-reading calls, each run over a simulated transport: the
 * ReaderDevice shadows act as the Bluetooth, USB and NFC-B reader and send back prepared frames.
 * One Results object implements every listener a caller would supply and queues each callback's
 * arguments as an Object[]; next() blocks for up to 10 s, so asynchronous answers are checked in
 * the order they arrive. Bluetooth jobs go through overBluetooth, which resets the shared socket,
 * starts the job and only then writes the answer. Other tests cover SIM data in swapped BCD, APDU
 * passthrough, the version lookup against a local VersionServer, and the USB attach/detach
 * watcher.
 */
package com.drarito.IdReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.util.Base64;

import com.drarito.IdReader.bluetooth.HolyBluetoothManager;
import com.drarito.IdReader.domain.IdCard;
import com.drarito.IdReader.domain.SimCard;
import com.drarito.IdReader.usb.OnUsbStateChangedListener;
import com.drarito.stub.VersionServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Every reader test is here: the native library loads in one class loader only. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderDevice.ShadowReaderDevice.class, ReaderDevice.ShadowReaderUsb.class, ReaderDevice.ShadowReaderNfcB.class})
public class HolyReaderTest {
    final Context context = RuntimeEnvironment.getApplication();
    final Results results = new Results();

    /** What a reader app's listeners get, in order. */
    static class Results implements OnReadCardListener, OnExecuteAPDUListener, VersionCallback, OnUsbStateChangedListener {
        /**
         * Unbounded and thread-safe, because callbacks may arrive on reader threads while the test
         * waits on its own.
         */
        final BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();

        public void onFinish(int code, IdCard card) { got.add(new Object[] {code, card}); }
        public void onFinish(int code, String text) { got.add(new Object[] {code, text}); }
        /**
         * The callbacks that carry a type put it last, so r[0] is always the result code and r[1]
         * the payload.
         */
        public void onFinish(int type, int code, String data) { got.add(new Object[] {code, data, type}); }
        public void onFinish(int type, int code, SimCard sim) { got.add(new Object[] {code, sim, type}); }
        public void onResult(int code, String version) { got.add(new Object[] {code, version}); }
        /**
         * USB events put a string tag in slot 0 instead of a code; the device, if any, is in slot
         * 1.
         */
        public void onAttachedDevice(UsbDevice device) { got.add(new Object[] {"attached", device}); }
        public void onDetachedDevice() { got.add(new Object[] {"detached"}); }

        Object[] next() throws InterruptedException {
            // poll returns null after 10 s without a callback, which fails the test as "no
            // answer".
            Object[] r = got.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", r);
            return r;
        }
    }

    HolyReader reader(int port) {
        // Port 0 serves tests that never reach the network; gerAppVerAsksTheServer passes the
        // VersionServer port.
        return new HolyReader(context, "127.0.0.1", port);
    }

    /** Runs a job on the paired reader, which sends the answer once the job has started. */
    Object[] overBluetooth(byte[] answer, Consumer<BluetoothDevice> job) throws Exception {
        ShadowBluetoothDevice.reset(); // Robolectric keeps one socket for all devices: a new one for each job
        BluetoothDevice device = ReaderDevice.pairedReader();
        job.accept(device);
        // The answer is written only after the job has started, so the job's socket already exists
        // to receive it.
        ReaderDevice.answerBluetooth(device, answer);
        return results.next();
    }

    static void assertSampleCard(Object[] r) {
        assertEquals(0, r[0]);
        IdCard card = (IdCard) r[1];
        // The fields are compared joined by "|"; the DN is A1023C followed by 29 "00" pairs, that
        // is 58 zero characters.
        assertEquals("林晓梅|女|汉|19900315|福建省福州市鼓楼区杨桥中路88号|350102199003150024|福州市公安局鼓楼分局|20200501|20400501|A1023C" + "00".repeat(29),
                String.join("|", card.getName(), card.getGender(), card.getEthnic(), card.getBirthday(), card.getAddress(),
                        card.getNumber(), card.getIssuing(), card.getIssuingDate(), card.getExpiryDate(), card.getDn()));
        // The portrait only has to decode; its contents are not compared.
        assertNotNull(card.getPortrait());
    }

    @Test
    public void bluetoothReadCard() throws Exception {
        assertSampleCard(overBluetooth(ReaderDevice.sampleCard(), d -> reader(0).bluetoothReadCard("tx-1", d, results, 3000)));
    }

    @Test
    public void bluetoothReadCardThroughAdapter() throws Exception {
        assertSampleCard(overBluetooth(ReaderDevice.sampleCard(),
                d -> reader(0).bluetoothReadCard(BluetoothAdapter.getDefaultAdapter(), ReaderDevice.MAC, results, 3000)));
    }

    /** A reader app gets the one Bluetooth manager; the first time, it asks for coarse location. */
    @Test
    public void bluetoothManagerIsOneAndAsksForLocation() {
        Activity app = Robolectric.setupActivity(Activity.class);
        // Two calls with the same activity must return the very same manager.
        assertSame(HolyBluetoothManager.getInstance(app), HolyBluetoothManager.getInstance(app));
        // The first permission in the last request must be coarse location.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void usbReadCard() throws Exception {
        // The USB shadow reads the framed sample record from this stream as the reader's answer.
        ReaderDevice.ShadowReaderUsb.answer = new ByteArrayInputStream(ReaderDevice.frame(ReaderDevice.sampleCard()));
        reader(0).usbReadCard("tx-2", ReaderDevice.usbReader(), results);
        assertSampleCard(results.next());
    }

    /** A record longer than 3500 bytes carries its photo, already decoded, after the DN. */
    @Test
    public void longRecordCarriesItsPhotoAsBase64() throws Exception {
        // Random pixels keep the PNG from compressing well, so 1328 plus its size clearly exceeds
        // 3500 bytes.
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Random noise = new Random(1);
        for (int i = 0; i < 64 * 64; i++) photo.setPixel(i % 64, i / 64, noise.nextInt());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // copyOf cuts the sample record down, or pads it with zeros, to 1328 bytes; the PNG is
        // then placed from offset 1328 onward.
        byte[] record = Arrays.copyOf(ReaderDevice.sampleCard(), 1328 + png.size());
        System.arraycopy(png.toByteArray(), 0, record, 1328, png.size());
        ReaderDevice.ShadowReaderUsb.answer = new ByteArrayInputStream(ReaderDevice.frame(record));
        reader(0).usbReadCard("tx-2", ReaderDevice.usbReader(), results);
        IdCard card = (IdCard) results.next()[1];
        // The photo bytes after the DN come back Base64-encoded with no line breaks, whatever
        // their image format.
        assertEquals(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), card.getJpgBase64());
        // The portrait is decoded from those same bytes, so its width is the 64 pixels drawn.
        assertEquals(64, card.getPortrait().getWidth());
    }

    @Test
    public void nfcReadCard() throws Exception {
        ReaderDevice.ShadowReaderNfcB.answer = ReaderDevice.frame(ReaderDevice.sampleCard());
        // The tag travels in an ACTION_TECH_DISCOVERED intent, in the same form the system uses to
        // deliver a discovered tag.
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ReaderDevice.nfcCard());
        reader(0).nfcReadCard("tx-3", intent, results);
        assertSampleCard(results.next());
    }

    @Test
    public void readerThatDoesNotAnswerGivesNegativeCodes() throws Exception {
        // An empty stream means the reader sends nothing, which yields RESULT_CARD_DISCONNECT with
        // a null card.
        ReaderDevice.ShadowReaderUsb.answer = new ByteArrayInputStream(new byte[0]);
        reader(0).usbReadCard("tx-4", ReaderDevice.usbReader(), results);
        Object[] r = results.next();
        assertEquals(HolyReader.RESULT_CARD_DISCONNECT, r[0]);
        assertNull(r[1]);

        BluetoothDevice device = ReaderDevice.pairedReader();
        // Closing the socket before the call makes the connection fail, which is reported as
        // RESULT_DEVICE_NOFIND.
        device.createRfcommSocketToServiceRecord(null).close(); // the reader is out of reach
        reader(0).getDeviceId(device, results);
        assertEquals(HolyReader.RESULT_DEVICE_NOFIND, results.next()[0]);
    }

    @Test
    public void executeAPDU() throws Exception {
        // The response is sent as ASCII hex text and comes back unchanged as the result string,
        // with code 0.
        Object[] r = overBluetooth("6F108408A0000003330101019000".getBytes(StandardCharsets.US_ASCII),
                d -> reader(0).executeAPDU("00A4040008A000000333010101", d, results));
        assertEquals("0 6F108408A0000003330101019000", r[0] + " " + r[1]);
    }

    static final String SN = "20231107000000004521", ICCID = "89860321245911234567";

    /** SN and ICCID as the SIM holds them: a tag and a length before each, digits as swapped BCD. */
    static byte[] simAnswer() {
        // Byte 0 is the SN tag, left at zero, and byte 1 its length of 10; bytes 2–11 hold the 20
        // SN digits. Bytes 12–23 hold the ICCID in the same layout.
        byte[] a = new byte[24];
        a[1] = a[13] = 10;
        for (int i = 0; i < 20; i += 2) {
            // Precedence reads this as (d1) | ((d2) << 4), so the first digit goes in the low
            // nibble: "20" gives 0x02, and "89" gives 0x98.
            a[2 + i / 2] = (byte) (SN.charAt(i) - '0' | SN.charAt(i + 1) - '0' << 4);
            a[14 + i / 2] = (byte) (ICCID.charAt(i) - '0' | ICCID.charAt(i + 1) - '0' << 4);
        }
        return a;
    }

    static void assertSim(Object[] r, int type) {
        // r[2] holds the type, r[0] the code and r[1] the SimCard.
        assertEquals(type + " 0 " + SN + " " + ICCID, r[2] + " " + r[0] + " " + ((SimCard) r[1]).getSn() + " " + ((SimCard) r[1]).getIccid());
    }

    @Test
    public void getSandIccidSn() throws Exception {
        // The same answer serves both SIM calls; they differ only in the type the callback
        // reports.
        assertSim(overBluetooth(simAnswer(), d -> reader(0).getSandIccidSn(d, results)), HolyReader.SIM_TYPE_ICCID_SN);
    }

    @Test
    public void writeSimCard() throws Exception {
        assertSim(overBluetooth(simAnswer(), d -> reader(0).writeSimCard("tx-5", d, results)), HolyReader.SIM_TYPE_WRITE_CARD);
    }

    @Test
    public void getDeviceId() throws Exception {
        HolyReader reader = reader(0);
        Object[] r = overBluetooth("HR-0957-0001".getBytes(StandardCharsets.US_ASCII), d -> reader.getDeviceId(d, results));
        assertEquals("0 HR-0957-0001", r[0] + " " + r[1]);
        // A card read on the same reader after getDeviceId must still succeed.
        assertSampleCard(overBluetooth(ReaderDevice.sampleCard(), d -> reader.bluetoothReadCard("tx-6", d, results, 3000))); // a card read after it
    }

    @Test
    public void gerAppVerAsksTheServer() throws Exception {
        // The stub answers version queries with "2.0.21" on a port of its own.
        VersionServer server = new VersionServer("2.0.21");
        reader(server.getPort()).GerAppVer(results);
        Object[] r = results.next();
        // The server is closed before the second call, which therefore ends with
        // RESULT_NETWORK_TIMEOUT.
        server.close();
        assertEquals("0 2.0.21", r[0] + " " + r[1]);

        reader(server.getPort()).GerAppVer(results);
        assertEquals(HolyReader.RESULT_NETWORK_TIMEOUT, results.next()[0]);
    }

    @Test
    public void usbWatcherReportsAttachAndDetach() throws Exception {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = ReaderDevice.usbReader();
        // The device is present with permission granted, so starting the watcher reports it as
        // attached at once.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        HolyReader reader = reader(0);
        reader.startUsbWatcher(results);
        assertEquals(device, results.next()[1]);

        // Permission is revoked, so an attach broadcast alone reports nothing, as the size check
        // that follows shows.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.got.size());
        // A permission broadcast granting access reports the device as attached; a detach before
        // stopUsbWatcher is reported, while the one sent after it is not.
        context.sendBroadcast(new Intent("com.android.holyreader.DEVICE_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        reader.stopUsbWatcher();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Receivers run on the main looper, so the queued broadcasts are delivered only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(device, results.next()[1]);
        assertEquals("detached", results.next()[0]);
        assertEquals(0, results.got.size());
    }
}
