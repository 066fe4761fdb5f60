/*
 * Outgoing command frame. setConfig copies the config's checksum mode, and getFrameLength and
 * PacketCodec.encodeCommand both follow that mode.
 */
package com.talronex.fitness.service;

/**
 * 指令封包
 */
class CommandPacket extends Packet {

    static final byte COMMAND_LENGTH = 0x12;

    private DeviceConfig config;


    @Override
    public int getKind() {
        return 1;
    }

    @Override
    public int getFrameLength() {
        // 18 command bytes plus 6 overhead gives 24 bytes, or 25 when the checksum is split into
        // two nibble bytes.
        return COMMAND_LENGTH +
                (nibbleChecksum ? 1 : 0) + FRAME_OVERHEAD;
    }

    public DeviceConfig getConfig() {
        return config;
    }

    public void setConfig(DeviceConfig config) {
        this.config = config;

        if(this.config != null) {
            nibbleChecksum = this.config.nibbleChecksum;
        }
    }
}
