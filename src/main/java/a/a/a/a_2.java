/*
 * Builds and reads the byte pieces of the frames: hex text in both directions, big-endian two-byte
 * values, a 16-byte IV made from a counter, a six-byte clock reading, and headers and payloads
 * joined in order. Each header and payload builder passes its parts to the varargs join a(byte[],
 * byte[]...). Inside those parts, s turns a short into two bytes and field puts a one-byte length
 * before a UTF-8 string. The only state is one SecureRandom that all calls share.
 */
package a.a.a;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;

/**
 * Byte-layout helpers that AdbBle builds its frames with: hex text, joins, headers and payloads.
 * Every length and counter is big-endian.
 */
public class a_2 {

    private static final SecureRandom RANDOM = new SecureRandom();

    //字节转十六进制（大写）
    public static String b(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // A null array gives an empty string instead of throwing.
        if (bytes != null) {
            for (byte value : bytes) {
                // For a Byte argument, %X prints the unsigned value of the byte, so (byte) 0xAB
                // gives "AB", not a sign-extended "FFFFFFAB".
                builder.append(String.format("%02X", value));
            }
        }
        return builder.toString();
    }

    //十六进制转字节
    public static byte[] a(String hex) {
        // The length is halved and rounded down, so an odd trailing character is dropped ("ABC"
        // gives one byte, 0xAB). A character that is not hex makes parseInt throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low eight bits, so "FF" becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    //两字节长度
    public static int c(byte[] bytes) {
        // Reads only the first two bytes, so {0x01, 0x02, ...} gives 258. An array shorter than
        // two bytes throws.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    //n个随机字节
    public static byte[] a(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    //计数器作为16字节AES向量
    public static byte[] b(int counter) {
        // The first twelve bytes stay zero and the counter fills bytes 12 to 15 high byte first,
        // so counter 258 gives an IV ending 00 00 01 02.
        byte[] iv = new byte[16];
        iv[12] = (byte) (counter >> 24);
        iv[13] = (byte) (counter >> 16);
        iv[14] = (byte) (counter >> 8);
        iv[15] = (byte) counter;
        return iv;
    }

    //消息数据：当前时间 年月日时分秒 6字节
    public static byte[] a() {
        Calendar now = Calendar.getInstance();
        // The year is stored as its offset from 2000, and 1 is added to the month because Calendar
        // counts months from 0. The fields come from the default time zone.
        return new byte[]{(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)};
    }

    //6字节时间转文本
    public static String a(byte year, byte month, byte day, byte hour, byte minute, byte second) {
        // Each byte prints as a signed decimal with a literal "20" before the year, which undoes
        // the offset that a() applies.
        return String.format("20%02d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    //拼接
    public static byte[] a(byte[] first, byte[]... rest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The parts are written in argument order, and a null part throws.
        out.writeBytes(first);
        for (byte[] bytes : rest) {
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    public static byte[] b(byte[] first, byte[] second) {
        return a(first, second);
    }

    //消息头：帧头2字节 + 5字节 + 长度2字节
    public static byte[] a(byte[] tag, byte b1, byte b2, byte b3, byte b4, byte b5, short length) {
        // With the two-byte frame tag, this header is 9 bytes: tag, five single bytes, then the
        // length. The caller computes the length.
        return a(tag, new byte[]{b1, b2, b3, b4, b5}, s(length));
    }

    //业务头：类型 标志 长度 计数器
    public static byte[] a(byte type, byte flag, short length, short counter) {
        // Six bytes: type, flag, a two-byte length and a two-byte counter.
        return a(new byte[]{type, flag}, s(length), s(counter));
    }

    //应用层头：数据类型 消息类型 标志 长度
    public static byte[] a(byte type, byte messageType, byte flag, short length) {
        return a(new byte[]{type, messageType, flag}, s(length));
    }

    //一代业务头：类型 长度
    public static byte[] a(byte type, short length) {
        return a(new byte[]{type}, s(length));
    }

    //业务数据：类型 + 每个字符串前一字节长度
    public static byte[] a(byte type, String text) {
        return a(new byte[]{type}, field(text));
    }

    public static byte[] a(byte type, String first, String second) {
        return a(new byte[]{type}, field(first), field(second));
    }

    //应用数据：时间 计数器 指令
    public static byte[] a(byte[] messageData, short counter, byte command) {
        // A six-byte time from a(), then the two-byte counter and the command, which makes 9 bytes
        // before any command data.
        return a(messageData, s(counter), new byte[]{command});
    }

    public static byte[] a(byte[] messageData, short counter, byte command, byte[] commandData) {
        return a(messageData, s(counter), new byte[]{command}, commandData);
    }

    private static byte[] s(short value) {
        // High byte first, so 0x0102 gives {0x01, 0x02}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] field(String text) {
        // The length counts UTF-8 bytes, not characters, so "é" gets the prefix 2. A null string
        // becomes the single byte 0x00.
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        return a(new byte[]{(byte) bytes.length}, bytes);
    }
}
