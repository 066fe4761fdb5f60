/*
 * Builds command frames from a DeviceConfig and checks and decodes status frames from the device.
 * Outgoing frames begin 0x00 FRAME_MARK and incoming ones 0x00 HEADER_MARK. Both then carry
 * address, length, complemented length, a command byte and data, followed by an XOR checksum sent
 * as one byte or as two nibble bytes.
 */
package com.talronex.fitness.service;

import android.support.annotation.IntDef;

import com.talronex.fitness.bytes.ByteUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * data packet codec
 */
class PacketCodec {

    static final int CRC_SINGLE = 1;
    static final int CRC_NIBBLE = 2;
    static final byte HEADER_MARK = (byte) 0xfb;
    static final byte FRAME_MARK = (byte) 0xf2;
    private static void setBigEndian(ByteBuffer buf) {
        buf.order(ByteOrder.BIG_ENDIAN);
    }

    private static byte computeChecksum(byte[] packet, int length) {
        int crc = 0;
        // XORs from the address byte up to, but not including, the checksum position length + 5.
        // For a command of length 18 that covers indices 2 to 22.
        for (int i = Packet.HEADER_BYTES; i < length + Packet.DATA_OFFSET; i++) {
            crc = crc ^ packet[i];
        }

        return (byte)crc;
    }

    public static byte[] encodeCommand(CommandPacket packet) {
        ByteBuffer buf = ByteBuffer.allocate(packet.getFrameLength());
        setBigEndian(buf);
        buf.put((byte) 0x00);
        buf.put(PacketCodec.FRAME_MARK);
        buf.put(packet.getType());
        buf.put(CommandPacket.COMMAND_LENGTH); //0x12
        buf.put((byte) 0xed); //~0x12
        buf.put((byte)0x01);

        DeviceConfig config = packet.getConfig();
        int switchValue1 = 0;
        int switchValue2 = 0;
        // Switches 0-5 set bits 0-5 of the first value and switches 6-9 set bits 0-3 of the
        // second. For example, switches 0 and 7 on give 0x01 and 0x02, and the second value is
        // written first.
        for(int i = 0; i < 10; i++) {
            if(config.getSwitchEx(i)) {
                if(i < 6) {
                    switchValue1 |= (int)Math.pow(2, i);
                } else {
                    switchValue2 |= (int)Math.pow(2, i - 6);
                }
            }
        }

        buf.put((byte)switchValue2);
        buf.put((byte)switchValue1);

        for(int i = 0; i < 10; i++) {
            buf.put(config.getStrength(i));
        }

        // Any frequency or pulse-width byte above 0xfd is sent as 0xfd, so 0xfe and 0xff never
        // appear in these fields.
        byte[] frequencyBytes = ByteUtil.shortToBytes(config.getFrequency(), true);
        buf.put((frequencyBytes[0] & 0xff) > 0xfd ? (byte)0xfd : frequencyBytes[0]);
        buf.put((frequencyBytes[1] & 0xff) > 0xfd ? (byte)0xfd : frequencyBytes[1]);

        byte[] pulseWidthBytes = ByteUtil.shortToBytes(config.getPulseWidth(), true);
        buf.put((pulseWidthBytes[0] & 0xff) > 0xfd ? (byte)0xfd : pulseWidthBytes[0]);
        buf.put((pulseWidthBytes[1] & 0xff) > 0xfd ? (byte)0xfd : pulseWidthBytes[1]);

        buf.put(config.getMainSwitch() ? (byte)0xae : (byte)0xec);

        byte[] frame = buf.array();
        // The buffer holds 23 written bytes. In nibble mode, indices 23 and 24 get the high and
        // low halves, so a checksum of 0x5A becomes 0x05, 0x0A.
        byte ck = computeChecksum(frame, CommandPacket.COMMAND_LENGTH);
        if (packet.nibbleChecksum) {
            int ckh = (ck & 0xff) >> 4;
            int ckl = ck & 0x0f;
            frame[frame.length - 2] = (byte)ckh;
            frame[frame.length - 1] = (byte)ckl;
        } else {
            frame[frame.length - 1] = ck;
        }

        return frame;
    }

    public static StatusPacket decodeStatus(byte[] packet) {
        StatusPacket p = new StatusPacket();
        byte len = packet[StatusPacket.HEADER_BYTES + 1];
        int crc = checkCrc(packet, len);
        if(crc == CRC_SINGLE) {
            p.nibbleChecksum = false;
        } else if(crc == CRC_NIBBLE) {
            p.nibbleChecksum = true;
        } else {
            p.errorMessage = "Check packet crc error.";
            return p;
        }

        p.setType(packet[StatusPacket.HEADER_BYTES]);
        // Only a 4-byte status is decoded: byte 6 equal to 0x01 means connected, and byte 7 is the
        // unsigned battery value. Any other length leaves the packet invalid.
        if(len == StatusPacket.STATUS_LENGTH) {//4
            DeviceStatus status = new DeviceStatus();
            status.mConnected = packet[StatusPacket.DATA_OFFSET + 1] == 0x01;
            status.mBatteryValue = packet[StatusPacket.DATA_OFFSET + 2] & 0x00ff;
            p.status = status;
            p.valid = true;
        } else {
            p.errorMessage = "Check status length error.";
        }

        return p;
    }

    /**
     * Returns the full frame size from offset. It returns 0 when the frame is not yet complete, -1
     * when no valid frame starts here, and -2 when fewer than 6 bytes remain.
     */
    public static int findFrameLength(byte[] packet, int offset, int bytesRead) {
        if(packet == null || bytesRead < Packet.FRAME_OVERHEAD) {
            return -2;
        }

        if(packet[offset] != (byte)0x0 || packet[offset + 1] != HEADER_MARK) {
            return -1;
        }

        byte len = packet[offset + Packet.HEADER_BYTES + 1];
        if(len < 0) {
            return -1;
        }

        // The byte after the length must be its complement; for example, 0x04 must be followed by
        // 0xfb.
        if(~len != packet[offset + Packet.HEADER_BYTES + 2]) {
            return -1;
        }

        // Counts header, length, complemented length, command byte and a single checksum byte, so
        // a length of 4 gives 10. The extra byte of a nibble frame is not included.
        int length = len + Packet.HEADER_BYTES + Packet.TRAILER_BYTES + 1;
        return length <= bytesRead ? length : 0;
    }

    /**
     * Validate if the packet frame is correct.
     */
    @Deprecated
    public static boolean isFrameValid(byte[] packet) {
        // Treats the whole array as one single-checksum frame. Its size must equal the length byte
        // plus 6, and the complement byte must match.
        if(packet == null || packet.length < Packet.FRAME_OVERHEAD) {
            return false;
        }

        byte len = packet[Packet.HEADER_BYTES + 1];
        if(len != packet.length - Packet.FRAME_OVERHEAD) {
            return false;
        }

        return ~len == packet[Packet.HEADER_BYTES + 2];
    }

    public static int checkCrc(byte[] packet, int dataLength) {
        // length is the checksum position. A checksum byte of 0x01 is accepted without computing
        // when the address is positive and the array ends there or the next byte is 0xff.
        int length = dataLength + Packet.DATA_OFFSET;
        //校验字节为0x01时按单字节crc处理
        if(packet[Packet.HEADER_BYTES] > 0 && packet[length] == 0x01
                && (packet.length == length + 1 || packet[length + 1] == (byte)0xff)) {
            return CRC_SINGLE;
        }

        //按半字节检查crc
        byte crc = computeChecksum(packet, dataLength);
        // Nibble mode needs exactly two checksum bytes, so the array must be two bytes longer than
        // the checksum position.
        if(packet[length] == ((crc & 0xff) >> 4) && packet.length == length + 2
                && packet[length + 1] == (crc & 0x0f)) {
            return CRC_NIBBLE;
        }

        if(packet[length] == crc) {
            return CRC_SINGLE;
        }

        return 0;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CRC_SINGLE, CRC_NIBBLE})
    @interface CrcType {}
}
