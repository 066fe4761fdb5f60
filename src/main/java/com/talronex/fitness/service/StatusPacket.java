/*
 * Decoded status reply from the device. Its frame is 4 + 6 = 10 bytes, or 11 with a nibble
 * checksum.
 */
package com.talronex.fitness.service;

class StatusPacket extends Packet {

    static final byte STATUS_LENGTH = 0x04;

    DeviceStatus status;

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public int getFrameLength() {
        return STATUS_LENGTH +
                (nibbleChecksum ? 1 : 0) + FRAME_OVERHEAD;
    }

    public DeviceStatus getStatus() {
        return status;
    }
}
