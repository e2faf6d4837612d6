package com.calmetia.ble.cloudbbq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.dorravik.libs.utils.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordTest {

    @Test
    public void parsesRecordsUpToTruncatedOne() {
        // flags, name "BBQ", type 89 with three bytes, then a record cut off by the end
        byte[] advertisement = {2, 0x01, 0x06, 4, 0x09, 'B', 'B', 'Q', 4, 89, 1, 0, 0, 5, (byte) 0xFF, 1, 2};
        ScanRecord record = ScanRecord.parse(advertisement);

        assertArrayEquals(new byte[] {0x06}, record.getData(0x01));
        assertArrayEquals(new byte[] {'B', 'B', 'Q'}, record.getData(0x09));
        assertArrayEquals(new byte[] {1, 0, 0}, record.getData(89));
        assertNull(record.getData(0xFF));
        assertArrayEquals(new byte[] {1, 0, 0}, ScanRecord.parse(new byte[] {4, 89, 1, 0, 0}).getData(89));
        // a zero length ends the records: what follows is padding
        assertNull(ScanRecord.parse(new byte[] {2, 0x01, 0x06, 0, 4, 89, 1, 0, 0}).getData(89));
    }
}
