package com.dorravik.libs.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BLE advertisement data split into its length-type-data structures.
 */
public class ScanRecord {

    private final List<Integer> types = new ArrayList<>();
    private final List<byte[]> datas = new ArrayList<>();

    private ScanRecord() {
    }

    /**
     * Each structure starts with a length byte that counts the type byte and the data. Parsing
     * stops at a zero length, at the end of the array, or at a structure cut off by the end.
     */
    public static ScanRecord parse(byte[] scanRecord) {
        ScanRecord record = new ScanRecord();
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            record.types.add(scanRecord[index + 1] & 0xFF);
            record.datas.add(Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length));
            index += length + 1;
        }
        return record;
    }

    /**
     * Returns the data of the first structure with this AD type, or null if there is none.
     */
    public byte[] getData(int type) {
        int index = types.indexOf(type);
        return index < 0 ? null : datas.get(index);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ScanRecord[");
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(String.format("0x%02X", types.get(i))).append(": ").append(HexUtils.bytesToHexString(datas.get(i)));
        }
        return builder.append("]").toString();
    }
}
