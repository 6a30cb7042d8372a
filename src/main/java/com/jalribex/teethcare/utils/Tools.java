package com.jalribex.teethcare.utils;

import java.nio.charset.Charset;

public class Tools {
    /**
     * Reads the advertised local name from a scan record's AD structures (each is a length byte,
     * a type byte and length - 1 data bytes): type 0x09 is the complete name, 0x08 the shortened
     * one. Returns null when the record holds neither.
     */
    public static String decodeDeviceName(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[i + 1] & 0xff;
            if (type == 0x09 || type == 0x08) {
                return new String(scanRecord, i + 2, length - 1, Charset.forName("UTF-8"));
            }
            i += length + 1;
        }
        return null;
    }
}
