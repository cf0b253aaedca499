/*
 * Reads an ID card over a paired Bluetooth reader with HolyReader and prints the card holder.
 * ReaderDevice supplies the bonded device and later answers it with a sample card, and
 * VersionServer serves a version string on a local port. The read is asynchronous: either onFinish
 * overload puts a code and card pair on a queue. The test thread waits on that queue for up to ten
 * seconds.
 */
package com.drarito.IdReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.drarito.IdReader.domain.IdCard;
import com.drarito.stub.VersionServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A reader app's part only: the phone is paired with a Bluetooth ID-card reader; the app reads the card on it
 * and shows the holder. The reader is Robolectric's device, fed with one made-up person's card.
 * Start: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderDevice.ShadowReaderDevice.class)
public class ReaderExample {

    @Test
    public void readCardOnPairedReader() throws Exception {
        BluetoothDevice reader = ReaderDevice.pairedReader();
        VersionServer server = new VersionServer("2.0.21");
        // Carries the listener's result to the test thread; each entry is {code, card or null}.
        final BlockingQueue<Object[]> finished = new LinkedBlockingQueue<>();

        HolyReader holyReader = new HolyReader(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getPort());
        holyReader.SetAppidKey("example-app", "example-key");
        // Takes the first bonded device; next() throws if the adapter reports none.
        BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
        // The last argument, 5000, is passed as the read's time limit.
        holyReader.bluetoothReadCard("tx-0001", paired, new OnReadCardListener() {
            @Override
            public void onFinish(int code, IdCard card) {
                finished.add(new Object[] {code, card});
            }

            @Override
            public void onFinish(int code, String text) {
                // The text overload stores no card, so the card block below is skipped for it.
                finished.add(new Object[] {code, null});
            }
        }, 5000);
        // The card is fed only after the read has started, so the reader answers a read that is
        // already waiting.
        ReaderDevice.answerBluetooth(reader, ReaderDevice.sampleCard()); // the card lies on the reader

        // Returns null when neither overload runs within ten seconds; the output then prints
        // "none" as the code.
        Object[] result = finished.poll(10, TimeUnit.SECONDS);
        // The server is closed before printing; if poll threw, it would stay open.
        server.close();
        System.out.println("read on paired reader " + paired.getAddress() + ": code " + (result == null ? "none" : result[0]));
        // A null card, from a timeout or the text overload, skips all holder output.
        IdCard card = result == null ? null : (IdCard) result[1];
        if (card != null) {
            System.out.println("姓名 " + card.getName() + "  性别 " + card.getGender() + "  民族 " + card.getEthnic()
                    + "  出生 " + card.getBirthday());
            System.out.println("住址 " + card.getAddress());
            System.out.println("公民身份号码 " + card.getNumber());
            System.out.println("签发机关 " + card.getIssuing() + "  有效期限 " + card.getIssuingDate() + "-" + card.getExpiryDate());
            System.out.println("DN " + card.getDn() + "  照片 " + card.getPortrait().getWidth() + "x" + card.getPortrait().getHeight());
        }
    }
}
