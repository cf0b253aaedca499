package com.drarito.IdReader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.util.Base64;

import com.drarito.IdReader.ReaderDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardDataParserTest {

    @Test
    public void textLosesPaddingSpacesAndNuls() {
        byte[] data = " 张三\u0000\u0000".getBytes(StandardCharsets.UTF_16LE);
        assertEquals("张三", CardDataParser.decodeText(data, 0, data.length));
        assertEquals("张", CardDataParser.decodeText(data, 2, 2));
    }

    @Test
    public void genderAndEthnicCodes() {
        assertEquals("男", CardDataParser.decodeGender((byte) '1'));
        assertEquals("女", CardDataParser.decodeGender((byte) '2'));
        assertEquals("未说明", CardDataParser.decodeGender((byte) '9'));
        assertEquals("未知", CardDataParser.decodeGender((byte) '0'));
        assertEquals("汉", CardDataParser.decodeEthnic("01"));
        assertEquals("柯尔克孜", CardDataParser.decodeEthnic("29"));
        assertEquals("基诺", CardDataParser.decodeEthnic("56"));
        assertEquals("97", CardDataParser.decodeEthnic("97"));
        assertEquals("1", CardDataParser.decodeEthnic("1"));
        assertEquals("", CardDataParser.decodeEthnic(""));
    }

    @Test
    public void shortRecordsGiveEmptyFields() {
        byte[] record = Arrays.copyOf(ReaderDevice.sampleCard(), 1296);
        assertEquals("", CardDataParser.decodeDn(record, 1296, 32));
        assertEquals("A1023C", CardDataParser.decodeDn(ReaderDevice.sampleCard(), 1296, 32));
        assertEquals(102, CardDataParser.decodePortrait(null, record, 265).getWidth());

        byte[] textOnly = Arrays.copyOf(record, 265);
        assertEquals("林晓梅", CardDataParser.decodeText(textOnly, 9, 30));
        assertEquals("", CardDataParser.decodeText(textOnly, 1296, 32));
        assertNull(CardDataParser.decodePortrait(null, textOnly, 265));
    }

    @Test
    public void longRecordCarriesItsPhotoAsBase64() {
        Bitmap photo = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] record = new byte[1328 + png.size()];
        System.arraycopy(png.toByteArray(), 0, record, 1328, png.size());

        String base64 = CardDataParser.encodeBase64(record, 1328, 32 + (record.length - 1296));
        assertEquals(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), base64);
        assertEquals(126, CardDataParser.decodeBase64Bitmap(base64).getHeight());
    }
}
