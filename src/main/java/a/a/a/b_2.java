/*
 * Holds the fixed bytes that the frame builders use: the two-byte frame tag, the business and
 * command type bytes, and the second generation's fixed AES key and IV. All of them are public
 * static fields.
 */
package a.a.a;

/**
 * Frame constants that AdbBle builds with.
 */
public class b_2 {
    //帧头
    public static final byte[] a_5 = {0x25, 0x25};
    //一代查询业务类型
    public static final byte b = 0x03;
    //车辆状态查询指令
    public static final byte c = 0x11;
    //应用层数据类型
    public static final byte d = 0x40;
    public static final byte e = 0x00;
    //指纹查询指令
    public static final byte f = 0x12;
    //设置查询、蓝牙设置、防溜车查询、控制的业务类型
    public static final byte g = 0x05;
    public static final byte h = 0x02;
    public static final byte i = 0x06;
    public static final byte j = 0x01;
    public static final byte k = 0x01;
    //二代固定AES密钥与向量
    public static final byte[] l = {0x41, 0x64, 0x62, 0x32, 0x13, 0x57, 0x24, 0x68, 0x35, 0x79, 0x46, 0x0A, 0x5B, 0x1C, 0x6D, 0x2E};
    /**
     * Sixteen bytes, the CBC block size that AESUtils needs for an IvParameterSpec. Constant
     * exposes it as aesIv, next to the key l.
     */
    public static final byte[] m = {0x70, 0x61, 0x52, 0x43, 0x34, 0x25, 0x16, 0x07, 0x78, 0x69, 0x5A, 0x4B, 0x3C, 0x2D, 0x1E, 0x0F};
    public static final byte[] n = {};
}
