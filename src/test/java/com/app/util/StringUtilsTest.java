/*
 * Checks StringUtils.decompressGzip against text that pack builds in the expected layout, and
 * checks Base64Encoder against the JDK's standard Base64 encoder. The decompress tests depend on
 * pack's byte layout matching what decompressGzip reads.
 */
package com.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syrevio.download.util.Base64Encoder;
import com.syrevio.download.util.ConfigException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packed text the box sends: Base64 of a 4-byte length followed by the gzip of the text.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    private static String pack(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteBuffer writes the length big-endian, so 5 bytes of text give 00 00 00 05, placed
        // ahead of the gzip stream in the same buffer.
        out.write(ByteBuffer.allocate(4).putInt(plain.length).array());
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(plain);
        gzip.close();
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void decompressGzipUnpacksTheBoxText() throws Exception {
        // The non-ASCII letters check that the length prefix counts UTF-8 bytes rather than chars
        // and that decoding keeps the letters intact.
        String json = "[{\"id\":3,\"data\":\"Nắng ấm xa dần|2.1 MB|1|0\"}]";
        assertEquals(json, StringUtils.decompressGzip(pack(json)));
        assertEquals("", StringUtils.decompressGzip("AAAAAA=="));
    }

    @Test
    public void base64IsStandardAndPadded() throws Exception {
        // This covers all 256 byte values; 256 bytes make 86 groups of 4 characters, which is 344
        // characters ending in == padding.
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String text = Base64Encoder.encode(data);
        assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
        assertArrayEquals(data, Base64Encoder.decode(text));
    }

    @Test
    public void badBase64IsAConfigException() throws Exception {
        try {
            // Five characters don't form a whole number of 4-character Base64 groups.
            StringUtils.decompressGzip("abcde");
            fail();
        } catch (ConfigException expected) {
        }
    }
}
