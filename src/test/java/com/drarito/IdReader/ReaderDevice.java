/*
 * Builds the fake reader hardware that tests run code against: a sample card record, a
 * length-prefixed answer frame to wrap it in, and a paired Bluetooth device, a USB device or an
 * NFC tag to carry it. Answers reach the code under test in one of two ways: tests either set the
 * static answer of ShadowReaderUsb or ShadowReaderNfcB, or call answerBluetooth, before that code
 * reads. The three nested shadows take effect only where a test's Robolectric config lists them.
 */
package com.drarito.IdReader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The card reader for runs: Robolectric's Bluetooth, USB and NFC devices, fed with what the device answers. */
public class ReaderDevice {
    /**
     * Must stay a well-formed colon-separated address, since getRemoteDevice in pairedReader
     * throws IllegalArgumentException for any other form.
     */
    public static final String MAC = "00:1B:DC:0F:23:5A";

    /**
     * A made-up person's card record: a 9-byte header, the UTF-16LE text block at 9..264 (fields padded with
     * spaces), the WLT photo at 265..1288, then the 32-byte DN at 1296 (its first bytes set).
     */
    public static byte[] sampleCard() {
        // Fields sit end to end at fixed widths, and pad only widens, so a value longer than its
        // width would shift every later field; here the pieces add up to 110 chars.
        String text = pad("林晓梅", 15) + "2" + "01" + "19900315" + pad("福建省福州市鼓楼区杨桥中路88号", 35)
                + "350102199003150024" + pad("福州市公安局鼓楼分局", 15) + "20200501" + "20400501";
        // 1296 plus the 32 DN bytes gives 1328; everything not written below stays zero, including
        // the whole photo area.
        byte[] record = new byte[1328];
        // The 110 chars are padded to 128, and UTF-16LE gives 2 bytes for each of these chars: 256
        // bytes, landing exactly on 9..264. More than 128 chars would spill into the photo area.
        byte[] utf16 = pad(text, 128).getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(utf16, 0, record, 9, utf16.length);
        // Only the DN's first three bytes are set; its other 29 stay zero.
        System.arraycopy(new byte[] {(byte) 0xA1, 0x02, 0x3C}, 0, record, 1296, 3);
        return record;
    }

    static String pad(String s, int chars) {
        // %-Ns left-justifies and fills with spaces up to N chars but never truncates, e.g.
        // pad("ab", 4) gives "ab  ".
        return String.format("%-" + chars + "s", s);
    }

    /** The device's answer frame: a 2-byte big-endian length, then the payload. */
    public static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 2];
        // Example: the 1328-byte sample card gives 0x05, 0x30 and then its 1328 bytes, 1330 in
        // all. Above 65535 bytes only the low 16 bits of the length survive.
        f[0] = (byte) (payload.length >> 8);
        f[1] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 2, payload.length);
        return f;
    }

    /** A reader paired with this phone's adapter. */
    public static BluetoothDevice pairedReader() {
        // Granted before any adapter call, so permission checks for BLUETOOTH_CONNECT in the code
        // under test pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Makes getBondedDevices return just this device, so code that looks through bonded
        // devices finds the reader.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Sends one answer over Bluetooth, then ends the stream (from its own thread: the socket holds 1 KB). */
    public static void answerBluetooth(BluetoothDevice device, byte[] payload) throws IOException {
        // Fetched on the calling thread, so a failure to make the socket reaches the test as
        // IOException rather than dying in the sender thread.
        OutputStream feed = shadowOf(device.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
        // The sample frame is 1330 bytes, more than the socket takes, so the write blocks until
        // the code under test reads. Done on the test thread, it would stall before that code ever
        // ran.
        Thread sender = new Thread(() -> {
            // Closing the feed after the frame ends the stream, so a read past the frame gets end
            // of stream instead of waiting.
            try (OutputStream out = feed) {
                out.write(frame(payload));
            } catch (IOException e) {
                // Only printed: the test thread is not told and sees a failure only in what the
                // reader receives.
                e.printStackTrace();
            }
        });
        // Daemon, so a sender still blocked on an unread frame does not keep the JVM alive.
        sender.setDaemon(true);
        sender.start();
    }

    /** A USB reader of the maker's vendor and product id: one interface with a bulk endpoint each way. */
    public static UsbDevice usbReader() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        // In USB addressing, bit 7 set (0x81) marks an IN endpoint and clear (0x02) an OUT one;
        // that is the direction ShadowReaderUsb checks.
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x9573, 0x4836, 0, 0, 0, "Reader maker", "ID reader",
                "1.0", new UsbConfiguration[] {configuration}, "SN0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // This reader is what the device's serial number is asked from; it answers
                    // SN0001 whatever package asks.
                    @Override public String getSerial(String packageName) { return "SN0001"; } });
    }

    /** An ID card on the NFC antenna: a tag with NfcB. */
    public static Tag nfcCard() {
        // One technology with one empty extras Bundle, matched by index, so NfcB.get finds NfcB on
        // this tag; getId gives the four bytes.
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NFC_B}, new Bundle[] {new Bundle()}, 0L);
    }

    /** A Bluetooth device whose insecure RFCOMM socket is Robolectric's socket (4.18.1 shadows only the secure one). */
    @Implements(BluetoothDevice.class)
    public static class ShadowReaderDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Delegates to the shadowed secure call, so both kinds of socket are the Robolectric
            // socket that answerBluetooth feeds through the secure call.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /** The USB reader's side of the connection: IN transfers give the fed answer, OUT transfers are taken whole. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowReaderUsb extends ShadowUsbDeviceConnection {
        /**
         * Static and shared by every connection and test: a test sets it before the code under
         * test reads, and unread bytes carry into the next test unless it is replaced. The empty
         * default makes the first IN transfer return -1.
         */
        public static ByteArrayInputStream answer = new ByteArrayInputStream(new byte[0]);

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // IN returns the count read, or -1 once the stream is spent, which bulkTransfer
            // callers treat as failure. For example, frame(sampleCard()) holds 1330 bytes, so IN
            // transfers of 512 return 512, 512, 306, then -1. OUT claims all length bytes sent and
            // ignores the buffer.
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? answer.read(buffer, 0, length) : length;
        }
    }

    /** The card's side of NfcB (4.18.1 shadows connect and close only): each command gets the fed answer. */
    @Implements(NfcB.class)
    public static class ShadowReaderNfcB extends ShadowBasicTagTechnology {
        /**
         * Static and shared by all tags: every transceive returns this same array until a test
         * replaces it, and null if none was ever set.
         */
        public static byte[] answer;

        @Implementation
        protected byte[] transceive(byte[] command) throws IOException {
            // isConnected comes from ShadowBasicTagTechnology, where connect() sets it and close()
            // clears it, so a command sent before connect() fails here.
            if (!isConnected()) {
                throw new IOException("not connected");
            }
            return answer;
        }
    }
}
