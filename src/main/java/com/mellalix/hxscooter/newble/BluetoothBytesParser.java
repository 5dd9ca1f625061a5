package com.mellalix.hxscooter.newble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads and builds little-endian characteristic values. The getters read at an internal offset
 * that advances past what they read.
 */
public class BluetoothBytesParser {
    private byte[] value;
    private int offset = 0;

    public BluetoothBytesParser() {
        this(new byte[0]);
    }

    public BluetoothBytesParser(byte[] value) {
        this.value = value != null ? value : new byte[0];
    }

    /**
     * Read an unsigned integer at the current offset
     * @param formatType FORMAT_UINT8, FORMAT_UINT16 or FORMAT_UINT32 (UINT32 comes back as int)
     */
    public int getIntValue(int formatType) {
        int size;
        switch (formatType) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
                size = 1;
                break;
            case BluetoothGattCharacteristic.FORMAT_UINT16:
                size = 2;
                break;
            case BluetoothGattCharacteristic.FORMAT_UINT32:
                size = 4;
                break;
            default:
                throw new IllegalArgumentException("Unsupported format type " + formatType);
        }
        int result = 0;
        for (int i = 0; i < size; i++) {
            result |= (value[offset + i] & 0xff) << (8 * i);
        }
        offset += size;
        return result;
    }

    /**
     * UTF-8 text from the given offset up to the end or the first 0 byte
     */
    public String getStringValue(int offset) {
        int end = offset;
        while (end < value.length && value[end] != 0) {
            end++;
        }
        String result = new String(value, offset, end - offset, StandardCharsets.UTF_8);
        this.offset = end;
        return result;
    }

    /**
     * Bluetooth date-time at the current offset: year (uint16), month, day, hours, minutes, seconds
     */
    public Date getDateTime() {
        int year = getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16);
        int month = getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
        int day = getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
        int hours = getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
        int minutes = getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
        int seconds = getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hours, minutes, seconds);
        return calendar.getTime();
    }

    /**
     * Build the 10-byte Current Time value: date-time, day of week (1 = Monday .. 7 = Sunday),
     * fractions256 0 and adjust reason 0
     */
    public void setCurrentTime(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        // Calendar counts Sunday as 1 and Saturday as 7
        int dayOfWeek = ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1;
        value = new byte[10];
        value[0] = (byte) (year & 0xff);
        value[1] = (byte) ((year >> 8) & 0xff);
        value[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        value[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        value[4] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        value[5] = (byte) calendar.get(Calendar.MINUTE);
        value[6] = (byte) calendar.get(Calendar.SECOND);
        value[7] = (byte) dayOfWeek;
        value[8] = 0;
        value[9] = 0;
        offset = 0;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Hex text of the bytes, two lowercase digits per byte
     */
    public static String bytes2String(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
