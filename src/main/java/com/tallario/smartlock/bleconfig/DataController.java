/*
 * Builds the byte packets sent over BLE during Wi-Fi provisioning and encrypts short payloads with
 * AES. Every packet is a fixed-size array that is filled in three steps. addHead writes the magic
 * bytes, a length and a command byte, then any body fields are written, and addEnd comes last with
 * a checksum over everything from offset 2 and a two-byte terminator. That order matters because
 * the checksum must see the finished header and body. AESCheck puts a two-byte marker in front of
 * one 16-byte block built from a fixed prefix, the caller's bytes and random characters.
 */
package com.tallario.smartlock.bleconfig;

import com.tallario.smartlock.utils.LogUtils;

import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用于构建BLE中数据传输包
 */
public class DataController {
    private static final byte CMD_REQUEST_WIFI_LIST = (byte) 0xAA;
    private static final byte CMD_CONFIG_WIFI = (byte) 0xA2;
    private static final byte CMD_STOP_CONFIG = (byte) 0xAC;

    public final static String TAG = "DataController>>";

    /**
     * 用于构建发送消息请求配网列表
     *
     * @return 　返回sendMha数据发送包
     */
    public static byte[] requestWiFiList() {
        // Ten bytes is the smallest packet addHead and addEnd accept: six header bytes and four
        // tail bytes with no body, so the header length field comes out as 3.
        byte[] sendMsg = new byte[10];
        addHead(sendMsg, CMD_REQUEST_WIFI_LIST);
        addEnd(sendMsg);
        return sendMsg;
    }

    /**
     * 用于构建发送消息请求结束配网
     *
     * @return 　返回sendMha数据发送包
     */
    public static byte[] requestStopConfig() {
        byte[] sendMsg = new byte[10];
        addHead(sendMsg, CMD_STOP_CONFIG);
        addEnd(sendMsg);
        return sendMsg;
    }

    /**
     * 用于构建发送消息进行配置Wifi信息
     *
     * @param mWiFiVo 配置的wifi对象
     * @return 　返回发送的数据包
     */
    public static byte[] configWiFi(WiFiVo mWiFiVo) {
        // A null input yields null rather than a packet.
        if (mWiFiVo == null) {
            return null;
        }
        //将数据封装成包
        byte[] mConfigActionBase = new byte[59];

        // Layout of the 59 bytes: header 0–5, SSID 6–37, security type 38, password 39–54,
        // checksum 55–56, terminator 57–58. The length field is 59 - 7 = 52.
        addHead(mConfigActionBase, CMD_CONFIG_WIFI);

        byte[] mBytesName = mWiFiVo.getSsid();
        byte[] mBytesPwd = mWiFiVo.getPassword();
        //将ssid存入数据包
        if (mBytesName != null) {
            // WiFiVo's setters keep the SSID at 32 bytes and the password at 16, zero-filled,
            // which matches the slots here. A null array leaves its slot zero.
            System.arraycopy(mBytesName, 0, mConfigActionBase, 6, mBytesName.length);
        }

        //将加密方式存入数据包
        mConfigActionBase[38] = mWiFiVo.getSec_type();
        //将密码存入数据包
        if (mBytesPwd != null) {
            System.arraycopy(mBytesPwd, 0, mConfigActionBase, 39, mBytesPwd.length);
        }
        //添加配网终止符
        addEnd(mConfigActionBase);

        return mConfigActionBase;
    }

    /**
     * 向传出的信息中添加头部
     *
     * @param sendMsg 要发出的包
     */
    private static void addHead(byte[] sendMsg, byte CMD) {
        if (sendMsg == null || sendMsg.length < 10) {
            return;
        }
        //初始化头部
        sendMsg[0] = (byte) 0xAB;
        sendMsg[1] = (byte) 0xCD;
        // The length field counts the bytes after the first 7 and is written low byte first: a
        // 10-byte packet stores 3, 0 and a 59-byte packet stores 52, 0. Arrays under 10 bytes are
        // left untouched.
        int len = sendMsg.length - 7;
        sendMsg[2] = 0x01;
        sendMsg[3] = (byte) (len % 256);
        sendMsg[4] = (byte) (len / 256);
        sendMsg[5] = CMD;
    }

    /**
     * 向传出的信息末尾添加结尾符号
     *
     * @param sendMsg 要发出的包
     */
    private static void addEnd(byte[] sendMsg) {
        if (sendMsg == null || sendMsg.length < 10) {
            return;
        }
        int length = sendMsg.length;
        int sum = 0;
        //计算校验位
        for (int i = 2; i < length - 4; i++) {
            // Sums the unsigned bytes from index 2 up to the checksum slot. For the Wi-Fi list
            // request, 0x01 + 3 + 0 + 0xAA = 174, so bytes 6 and 7 become 174 and 0.
            sum += (sendMsg[i] & 0xff);
        }
        // Stored low byte first. The largest packet here sums at most 51 bytes of 255, so the sum
        // fits in two bytes.
        sendMsg[length - 4] = (byte) (sum % 256);
        sendMsg[length - 3] = (byte) (sum / 256);
        // Every packet closes with the terminator bytes 0x0a, 0x0d.
        sendMsg[length - 2] = (byte) 0x0a;
        sendMsg[length - 1] = (byte) 0x0d;
    }


    /**
     * 判断本机字节序
     *
     * @return boolean true表示数据大端放置,false表示数据小端放置
     */
    public static boolean isBigEnding() {
        // Reports the device's native byte order. The packet builders above write low byte first
        // regardless of it.
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }


    /**
     * 对BLE发送的信息进行加密
     *
     * @param data 要加密的类型
     * @return 加密后的字节
     */
    public static byte[] AESCheck(byte[] data) {
        // Two marker bytes followed by one 16-byte AES block.
        byte[] AesEncode = new byte[16 + 2];
        AesEncode[0] = (byte) 0x55;
        AesEncode[1] = (byte) 0xAA;
        //固定前缀 + 数据 + 随机字符，共16字节
        byte[] Beginning = "h@f1&5kN".getBytes();
        byte[] Source = new byte[16];
        System.arraycopy(Beginning, 0, Source, 0, Beginning.length);
        // The caller's data has to fit between the fixed prefix and the 4 random bytes within 16
        // bytes. Shorter data leaves trailing zeros, and longer data makes arraycopy throw.
        System.arraycopy(data, 0, Source, Beginning.length, data.length);
        byte[] rand = random(4);
        System.arraycopy(rand, 0, Source, Beginning.length + data.length, rand.length);
        byte[] key = "REPLACE_WITH_KEY".getBytes();
        // If encryption throws, this zeroed block is what gets copied, so the result is still 18
        // bytes.
        byte[] AESData = new byte[16];
        try {
            AESData = encrypt(key, Source);
        } catch (Exception e) {
            LogUtils.e(TAG, "getAESEncryptData: error ");
            e.printStackTrace();
        }
        System.arraycopy(AESData, 0, AesEncode, 2, AESData.length);
        return AesEncode;
    }


    /**
     * 返回一个包含大小写字母，数字的字符串
     *
     * @param length 字符串长度
     * @return 指定长度的字符串
     */
    public static byte[] random(int length) {
        String ret = "";
        String range = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Each character is drawn uniformly from 62 ASCII letters and digits, so the returned
        // array has one byte per requested character.
        Random random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            ret += range.charAt(random.nextInt(range.length()));
        }
        return ret.getBytes();
    }

    /**
     * 加密
     *
     * @param key 加密所用的密钥
     * @param src 被加密的字节
     * @return 返回加密后的字节
     * @throws Exception 加密发生异常
     */
    private static byte[] encrypt(byte[] key, byte[] src) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;

        // With no padding, the input must be a whole number of 16-byte blocks. AESCheck always
        // passes exactly one.
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        return cipher.doFinal(src);
    }

    /**
     * 解密
     *
     * @param key 解密所用的密钥
     * @param src 被解密的字节
     * @return 返回解密后的字节
     * @throws Exception 解密发生异常
     */
    private static byte[] decrypt(byte[] key, byte[] src) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;

        // Mirrors encrypt with the same mode and key handling, so given the same key it reverses
        // the blocks encrypt produces.
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        return cipher.doFinal(src);
    }
}
