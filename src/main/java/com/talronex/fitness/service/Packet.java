/*
 * Shared parts of command and status frames: the sizes of the fixed frame parts, the 1-based
 * device address, the checksum mode and the decode result.
 */
package com.talronex.fitness.service;

/**
 * data packet
 */
abstract class Packet {

    static final int FRAME_OVERHEAD = 6; //包头2，长度1，~长度1，命令1，和校验1
    static final int HEADER_BYTES = 2;   //0x00,0xfb
    static final int TRAILER_BYTES = FRAME_OVERHEAD - HEADER_BYTES - 1; //长度1，~长度1，和校验1
    /**
     * Index of the command byte, where the length-counted region starts. The checksum sits at
     * length + DATA_OFFSET, for example 18 + 5 = 23.
     */
    static final int DATA_OFFSET = 5;

    String errorMessage;

    byte type;

    boolean nibbleChecksum = false;

    boolean valid = false;

    abstract public int getKind();

    abstract public int getFrameLength();

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
