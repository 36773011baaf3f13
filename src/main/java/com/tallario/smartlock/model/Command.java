/*
 * Frames a command for a byte protocol: a 4-byte cmd, a 4-byte len, then an optional data payload,
 * with both ints little-endian. The constructors build a Command from its parts, and getSendData
 * turns it into bytes. The byte[] constructor parses such a frame back into its parts.
 */
package com.tallario.smartlock.model;

import java.util.Arrays;

public class Command {
	public int cmd;
	public int len;
	public byte[] data;
	
	/**
	 * Stores len as given, without checking it against data.length.
	 */
	public Command(int cmd, int len, byte[] data) {
		super();
		this.cmd = cmd;
		this.len = len;
		this.data = data;
	}
	
	public Command(int cmd, byte[] data) {
		super();
		this.cmd = cmd;
		this.len = (data == null ? 0 : data.length);
		this.data = data;
	}

	public Command(int cmd, byte value) {
		this.cmd = cmd;
		this.len = 1;
		this.data = new byte[]{value};
	}

	public Command(int cmd) {
		super();
		this.cmd = cmd;
		this.len = 0;
		this.data = null;
	}

	/**
	 * Input shorter than 8 bytes leaves cmd and len at 0 and data null. len comes from the header,
	 * not from the actual payload length, and an 8-byte frame leaves data null.
	 */
	public Command(byte[] b){
		if(b != null && b.length >= 8)
		{
			this.cmd = byteArrayToInt(Arrays.copyOfRange(b, 0, 4));
			this.len = byteArrayToInt(Arrays.copyOfRange(b, 4, 8));
			if(b.length > 8)
				this.data = Arrays.copyOfRange(b, 8, b.length);
		}
	}
	
	/**
	 * Output is 8 bytes plus data.length; a null data array writes only the header.
	 */
	public byte[] getSendData(){
		byte[] bytes = null;
		byte[] cmd;
		byte[] len;
		
		cmd = Command.intToByteArray(this.cmd);
		len = Command.intToByteArray(this.len);
		
		if(data == null){
			bytes = new byte[cmd.length+len.length];
			System.arraycopy(cmd, 0, bytes, 0, cmd.length);
			System.arraycopy(len, 0, bytes, cmd.length, len.length);	
		}
		else{
			bytes = new byte[cmd.length+len.length+data.length];
			System.arraycopy(cmd, 0, bytes, 0, cmd.length);
			System.arraycopy(len, 0, bytes, cmd.length, len.length);
			System.arraycopy(data, 0, bytes, cmd.length+len.length, data.length);
		}		
		return bytes;
	}
	
	/**
	 * Needs at least 4 bytes and reads the first as the lowest; for example {0x01,0x02,0,0} gives
	 * 513.
	 */
	public static int byteArrayToInt(byte[] b) {
		return b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;  
    } 
	
	/**
	 * Inverse of byteArrayToInt: 513 becomes {0x01,0x02,0x00,0x00}.
	 */
	public static byte[] intToByteArray(int i) {
		byte byte0 = (byte)(i & 0xff);
        byte byte1 = (byte)((i >> 8) & 0xff);
        byte byte2 = (byte)((i >> 16) & 0xff);
        byte byte3 = (byte)((i >> 24) & 0xff);
        byte[] bytes = { byte0, byte1, byte2, byte3 };
        return bytes; 
	} 
}
