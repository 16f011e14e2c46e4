/*
 * Builds outgoing byte frames and turns incoming frames into JSON result strings; the class has no
 * fields, so each method works only from its arguments and the constants in b_2. Most builders
 * take one of two forms. In the fixed-key form, an inner business header and an outer head wrap
 * the payload, the whole is passed to AESUtils.encrypt with b_2.l and b_2.m, and the frame ends
 * with AESUtils.sha256_HMAC_String over the string that a_2.b gives for the ciphertext. In the
 * session form, seq is the cipher vector for sharedKey, the declared length is body.length + 32,
 * and sha256_HMAC with sessionKey over head and body is placed last. Parsers treat byte 3 equal to
 * 1 as success, read fixed offsets, and mostly return error JSON rather than throw.
 */
package com.example.btInteraction;

import a.a.a.a_2;
import a.a.a.b_2;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdbBle {

    //绑定
    public byte[] bleBindData(String randomCode, String key, short reqCouter) {

        byte[] businessData;
        byte[] header;
        byte[] body;

        // flag goes into the business header below; b_2.k fills this slot in every fixed-key
        // builder except blueSeeting, which uses b_2.e.
        byte flag = b_2.k;

        try {
            // The payload is built first because its length is needed by the business header on
            // the next line.
            businessData = a_2.a((byte) 0, randomCode, key);
            // Business type 1 sits in the first slot; bleConnectData passes 2, registUser 3,
            // unRegistUser 4 and unBind 5 in the same place. The length is cast to short, so a
            // payload over 32767 bytes would be written as a negative value.
            header = a_2.a((byte) 1, flag, (short) businessData.length, reqCouter);
            // The length of this combined header and payload, not the payload alone, is what the
            // outer head declares next.
            body = a_2.a(header, businessData);

            // The outer head repeats the business type in its fifth slot. Its third slot is 1
            // here, as in the other bind and user builders, and 3 in the query and command
            // builders. Its sixth slot is 0 in every fixed-key builder and 1 in the session
            // builders, check and firstSendData.
            byte[] head = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (short) (body.length));
            body = a_2.b(head, body);


            // The outer head is inside the encrypted block, and the key and vector are the
            // constants b_2.l and b_2.m, so no session key is needed to build this frame.
            body = AESUtils.encrypt(body, b_2.l, b_2.m);

            // The tag is computed over the string form of the ciphertext, not over its raw bytes;
            // changing that conversion or the key string changes every fixed-key tag.
            String hashStr = a_2.b(body);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            // The result holds the ciphertext and the tag from the previous step, in that order,
            // as in every fixed-key builder.
            body = a_2.a(body, s);
            return body;

        } catch (Exception e) {
            // Any failure while building, encrypting or tagging gives null instead of an
            // exception, so callers must check for null before sending.
            return null;
        }
    }

    //连接
    public byte[] bleConnectData(String randomCode, String key, short reqCouter) {


        byte[] body;
        byte[] header;
        byte[] businessData;

        byte flag = b_2.k;
        try {
            businessData = a_2.a((byte) 0, randomCode, key);
            // Same steps as bleBindData, but with business type 2. Keeping it in one local means
            // the inner header and the outer head cannot disagree.
            byte businessType = (byte) 0x02;
            header = a_2.a(businessType, flag, (short) businessData.length, reqCouter);
            body = a_2.a(header, businessData);

            byte[] head = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 1, businessType, (byte) 0, (short) (body.length));
            body = a_2.b(head, body);


            body = AESUtils.encrypt(body, b_2.l, b_2.m);

            String hashStr = a_2.b(body);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            body = a_2.a(body, s);

            return body;

        } catch (Exception e) {
            return null;
        }
    }


    //发送指令
    public byte[] sendCommand(byte[] sharedKey, byte[] sessionKey, int seq, short reqCounter, byte cmdId, byte[] cmdParam) {

        try {
            // seqBytes is used twice: once as the clear sequence field seqData that leads the
            // body, and once as the vector for the encryption below.
            byte[] seqBytes = a_2.a(a_2.b(seq), new byte[][]{});
            byte[] seqData = a_2.a(seqBytes);
            // The payload holds the a_2.a() result, the counter, the command id and the parameter,
            // in that order. fingerPrintQuery and inquireFromTbox build the same layout without a
            // command parameter.
            byte[] businessData = a_2.a(a_2.a(), reqCounter, cmdId, cmdParam);
            // The inner header takes b_2.d, b_2.j, b_2.e and the payload length. b_2.j is also the
            // outer type byte, so the two must change together.
            byte[] plainBusinessData = a_2.a(a_2.a(b_2.d, b_2.j, b_2.e, (short) businessData.length), businessData);
            //业务数据加密，序号作为向量
            byte[] encryptedData = AESUtils.encrypt(plainBusinessData, sharedKey, seqBytes);
            // seqData stays outside the ciphertext, so the sequence that is also the vector can be
            // read without decrypting.
            byte[] body = a_2.a(seqData, encryptedData);
            // The declared length adds 32 for the sha256_HMAC tag that ends the frame. For a
            // 48-byte body the field reads 80.
            byte[] messageHeader = a_2.a(a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, b_2.j, (byte) 1, (short) (body.length + 32)),
                    new byte[][]{});
            // The tag covers head and body together, including the clear sequence field, and is
            // keyed with sessionKey rather than sharedKey.
            return a_2.a(messageHeader, body, AESUtils.sha256_HMAC(a_2.a(messageHeader, body), sessionKey));
        } catch (Exception e) {
            // Failures give null, as in the other builders.
            return null;
        }

    }


    //车辆查询
    public byte[] carQuery(short reqCounter) {

        try {
            // The payload has no counter or command fields, only the result of a_2.a().
            byte[] businessData = a_2.a(a_2.a(), new byte[][]{});
            // This builder uses business type 3 with b_2.k as flag; the outer head repeats 3 in
            // its fifth slot.
            byte[] header = a_2.a(b_2.d, (byte) 3, b_2.k, (short) businessData.length);
            byte[] plainBusinessData = a_2.a(header, businessData);

            byte[] head = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, (byte) 3, (byte) 0, (short) (plainBusinessData.length));
            // As in the bind builders, the outer head is joined to the business data before
            // encryption, so it travels encrypted.
            byte[] body = AESUtils.encrypt(a_2.b(head, plainBusinessData), b_2.l, b_2.m);

            String hashStr = a_2.b(body);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            body = a_2.a(body, s);

            return body;
        } catch (Exception e) {
            // Unlike the bind builders, this one prints the stack trace before returning null.
            e.printStackTrace();
            return null;
        }

    }


    //指纹查询
    public byte[] fingerPrintQuery(Context context, byte[] sharedKey, byte[] sessionKey, int seq, short reqCounter) {

        try {
            byte[] seqBytes = a_2.a(a_2.b(seq), new byte[][]{});
            byte[] seqData = a_2.a(seqBytes);
            // No inner business header is added here, unlike sendCommand, so only these payload
            // bytes go into the cipher.
            byte[] businessData = a_2.a(a_2.a(), reqCounter, b_2.f);
            byte[] body = a_2.a(seqData, AESUtils.encrypt(businessData, sharedKey, seqBytes));
            // The outer type byte is b_2.b, shared with inquireFromTbox. The 32 added to the
            // length covers the tag that ends the frame.
            byte[] messageHeader = a_2.a(a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, b_2.b, (byte) 1, (short) (body.length + 32)),
                    new byte[][]{});
            // The tag covers head and body with sessionKey, as in sendCommand.
            return a_2.a(messageHeader, body, AESUtils.sha256_HMAC(a_2.a(messageHeader, body), sessionKey));
        } catch (Exception e) {
            return null;
        }


    }

    //tbox信息查询
    public byte[] inquireFromTbox(Context context, byte[] sharedKey, byte[] sessionKey, int seq, short reqCounter) {

        try {
            byte[] seqBytes = a_2.a(a_2.b(seq), new byte[][]{});
            byte[] seqData = a_2.a(seqBytes);
            // Identical to fingerPrintQuery except that the last payload element is b_2.c instead
            // of b_2.f.
            byte[] businessData = a_2.a(a_2.a(), reqCounter, b_2.c);
            byte[] body = a_2.a(seqData, AESUtils.encrypt(businessData, sharedKey, seqBytes));
            byte[] messageHeader = a_2.a(a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, b_2.b, (byte) 1, (short) (body.length + 32)),
                    new byte[][]{});
            return a_2.a(messageHeader, body, AESUtils.sha256_HMAC(a_2.a(messageHeader, body), sessionKey));
        } catch (Exception e) {
            return null;
        }

    }

    //防溜车查询
    public static byte[] queryRreventLock(Context context, byte[] sharedKey, byte[] sessionKey, int seq, short reqCounter) {

        try {
            byte[] seqBytes = a_2.a(a_2.b(seq), new byte[][]{});
            byte[] seqData = a_2.a(seqBytes);
            byte[] businessData = a_2.a(a_2.a(), new byte[][]{});
            // b_2.i is the second field of the inner header and also the outer type byte below.
            byte[] header = a_2.a(b_2.d, b_2.i, b_2.e, (short) businessData.length);
            byte[] body = a_2.a(seqData, AESUtils.encrypt(a_2.a(header, businessData), sharedKey, seqBytes));
            // The body is passed into a_2.a together with the outer head, so messageHeader already
            // holds the whole frame. Its declared length still reserves 32 for the tag.
            byte[] messageHeader = a_2.a(a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, b_2.i, (byte) 1, (short) (body.length + 32)),
                    body);
            // Because messageHeader includes the body, the tag covers the same bytes as header
            // plus body does in sendCommand.
            byte[] hashSessionKey = AESUtils.sha256_HMAC(messageHeader, sessionKey);
            return a_2.a(messageHeader, hashSessionKey);
        } catch (Exception e) {
            return null;
        }
    }

    //查询设置状态
    public static byte[] settingQuery(Context context, byte[] sharedKey, byte[] sessionKey, int seq, short reqCounter) {

        try {
            byte[] seqBytes = a_2.a(a_2.b(seq), new byte[][]{});
            byte[] seqData = a_2.a(seqBytes);
            byte[] settingParam = {};
            byte[] businessData = a_2.a(a_2.a(), new byte[][]{});
            byte[] body = a_2.a(seqData,
                    new byte[][]{});
            byte[] messageHeader = a_2.a(a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, b_2.g, (byte) 1, (short) (body.length + 32)),
                    new byte[][]{});
            return a_2.a(messageHeader, new byte[][]{});
        } catch (Exception e) {
            return null;
        }

    }

    //蓝牙设置
    public byte[] bluetoothSetting(byte[] sharedKey, byte[] sessionKey, int seq, short reqCounter, byte[] bytes, byte[] bytes1) {

        try {
            byte[] seqBytes = a_2.a(a_2.b(seq), new byte[][]{});
            byte[] seqData = a_2.a(seqBytes);
            byte[] messageData = a_2.a();
            // Each field length is stored in one byte, so every array must stay under 256 bytes. A
            // 300-byte field would be written as 44, and lengths of 128 or more become negative
            // bytes.
            byte length1 = (byte) bytes.length;
            byte length2 = (byte) bytes1.length;
            // Payload layout: the a_2.a() result, then bytes with its length byte in front, then
            // bytes1 with its length byte in front.
            byte[] businessData = a_2.a(messageData, new byte[]{length1}, bytes, new byte[]{length2}, bytes1);
            byte[] body = a_2.a(seqData,
                    AESUtils.encrypt(businessData, sharedKey, seqBytes));
            // The outer type byte is b_2.h. No inner header is added, so the encrypted part is
            // this payload alone.
            byte[] messageHeader = a_2.a(a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, b_2.h, (byte) 1, (short) (body.length + 32)),
                    new byte[][]{});
            return a_2.a(messageHeader, body, AESUtils.sha256_HMAC(a_2.a(messageHeader, body), sessionKey));
        } catch (Exception e) {
            return null;
        }
    }

    //查询iot设置
    public byte[] blueseetingSeetingQuery(short reqCounter) {
        try {
            byte[] messageData = a_2.a();
            byte[] businessData = b_2.n;

            // The payload is only the a_2.a() result.
            businessData = a_2.a(messageData, new byte[][]{});

            // This builder uses business type 5 with flag b_2.k, and 5 is repeated in the outer
            // head below.
            byte[] header = a_2.a(b_2.d, (byte) 5, b_2.k, (short) businessData.length);

            businessData = a_2.a(header, businessData);


            byte[] head = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, (byte) 5, (byte) 0, (short) (businessData.length));

            // Head and business data are encrypted together with the fixed b_2.l and b_2.m.
            businessData = AESUtils.encrypt(a_2.b(head, businessData), b_2.l, b_2.m);

            String hashStr = a_2.b(businessData);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            // The tag over the string form of the ciphertext ends the frame, as in the other
            // fixed-key builders.
            businessData = a_2.a(businessData, s);

            return businessData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //校验
    public byte[] check(byte[] rndBike, byte[] sessionKey, byte[] iv, byte[] hmacKey) {


        try {
            // rndBike is encrypted under sessionKey with the caller's iv. No tag is appended to
            // this frame.
            byte[] randomKeyEnc = AESUtils.encrypt(rndBike, sessionKey, iv);
            byte[] businessData = a_2.a(randomKeyEnc, new byte[][]{});
            int length = businessData.length;
            byte[] businessHeader;
            // This business header carries only type 3 and the ciphertext length, with no flag or
            // counter.
            businessHeader = a_2.a((byte) 3, (short) length);

            businessData = a_2.a(businessHeader, businessData);
            // The outer length is one more than the business data, as in firstSendData, while the
            // fixed-key builders use the exact length. For 20 bytes of business data the field
            // reads 21.
            length = businessData.length + 1;
            // The sixth slot is 1, as in the session builders, and the third slot is 1, as in bind
            // and connect.
            businessHeader = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 1, (byte) 3, (byte) 1, (short) (length));

            businessData = a_2.b(businessHeader, businessData);
            // The frame is returned without further encryption; only rndBike inside it is
            // enciphered.
            return businessData;
        } catch (Exception e) {
            return null;
        }
    }

    //首次发送数据
    public byte[] firstSendData(byte[] data, byte[] sharedKey, byte[] sessionKey) {
        try {
            // a_2.a(16) supplies randomHex. Its length goes into the frame as one byte, and it is
            // the vector for encrypting the key below.
            byte[] randomHex = a_2.a(16);
            byte randomHexLength = (byte) randomHex.length;
            // keyWithHash is built from sharedKey and its getSHA256 digest, and that pair is
            // encrypted under sessionKey.
            byte[] sha256 = AESUtils.getSHA256(sharedKey);
            byte[] keyWithHash = a_2.a(sharedKey, sha256);
            byte[] encrypted = AESUtils.encrypt(keyWithHash, sessionKey, randomHex);
            byte[] emptyData = a_2.a(data, new byte[][]{});
            short emptyLength = (short) emptyData.length;
            // Payload fields, in order: 0 with the data length, the data, the randomHex length
            // byte, randomHex, then the encrypted key. The length is cast to short, so data over
            // 32767 bytes gives a negative value.
            byte[] businessData = a_2.a(a_2.a((byte) 0, emptyLength),
                    emptyData, new byte[]{randomHexLength}, randomHex, encrypted);
            // The business header has type 1 and the payload length.
            byte[] body = a_2.a(a_2.a((byte) 1, (short) businessData.length), businessData);
            // The outer length is body.length + 1, the same rule as in check.
            byte[] header = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 1, (short) (body.length + 1));
            return a_2.b(header, body);
        } catch (Exception e) {
            return null;
        }
    }

    //发送指令（固定密钥加密）
    public byte[] sencommandSprite(short reqCounter, byte cmdId, byte[] cmdParam) {

        try {
            // The counter, command id and parameter are laid out as in sendCommand, but this frame
            // is protected only by the fixed b_2.l and b_2.m.
            byte[] businessData = a_2.a(a_2.a(), reqCounter, cmdId, cmdParam);

            // This builder uses business type 1 with flag b_2.k; the outer head repeats 1 in its
            // fifth slot.
            byte[] header = a_2.a(b_2.d, (byte) 1, b_2.k, (short) businessData.length);

            businessData = a_2.a(header, businessData);


            byte[] head = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, (byte) 1, (byte) 0, (short) (businessData.length));

            // The outer head is encrypted together with the business data.
            businessData = AESUtils.encrypt(a_2.b(head, businessData), b_2.l, b_2.m);

            String hashStr = a_2.b(businessData);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            businessData = a_2.a(businessData, s);

            return businessData;
        } catch (Exception e) {
            return null;
        }
    }

    //感应锁车
    public byte[] inductionLock(short reqCounter, byte cmdId, byte[] cmdParam) {

        try {
            byte[] businessData = a_2.a(a_2.a(), reqCounter, cmdId, cmdParam);

            // This builder uses business type 4; the rest matches sencommandSprite.
            byte[] header = a_2.a(b_2.d, (byte) 4, b_2.k, (short) businessData.length);

            businessData = a_2.a(header, businessData);


            byte[] head = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, (byte) 4, (byte) 0, (short) (businessData.length));

            businessData = AESUtils.encrypt(a_2.b(head, businessData), b_2.l, b_2.m);

            String hashStr = a_2.b(businessData);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            businessData = a_2.a(businessData, s);

            return businessData;
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are printed and turned into null.
            return null;
        }
    }

    //蓝牙设置
    public byte[] blueSeeting(short reqCounter, byte cmdId, byte[] cmdParam) {

        try {
            byte[] messageData = a_2.a();

            byte[] businessData = a_2.a(messageData, reqCounter, cmdId, cmdParam);

            // This builder uses business type 2, and its flag is b_2.e, which no other fixed-key
            // builder uses.
            byte[] businessHeader = a_2.a(b_2.d, (byte) 2, b_2.e, (short) businessData.length);

            businessData = a_2.a(businessHeader, businessData);

            byte[] header = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 3, (byte) 2, (byte) 0, (short) (businessData.length));

            // As in the other fixed-key builders, head and business data are encrypted together
            // before tagging.
            businessData = AESUtils.encrypt(a_2.b(header, businessData), b_2.l, b_2.m);

            String hashStr = a_2.b(businessData);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            businessData = a_2.a(businessData, s);
            return businessData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 指纹查询结果，第22字节每一位对应一个指纹
     *
     * @param requestData 返回数据
     * @return {
     * "data": [
     * {
     * "index": 0,
     * "value": "1"
     * }
     * ],
     * "time": "...",
     * "result": "success",
     * "dataresult": "..."
     * }
     */
    public String getEncryptFingerPrintResult(byte[] requestData) {
        ArrayMap<String, Object> result = new ArrayMap<>();
        try {
            // Byte 3 is the status. Any value other than 1 returns error JSON with an empty
            // dataresult before any later offset is read.
            int type = requestData[3];
            if (type != 1) {
                result.put("dataresult", "");
                result.put("result", "error");
                return new JSONObject(result).toString();
            }
            List<ArrayMap<String, Object>> info = new ArrayList<>();
            // Byte 22 is widened to a signed int, but each shift is masked with & 1, so a negative
            // byte still gives only 0 or 1 digits.
            int data = requestData[22];
            //高位在前
            String infoData = "" + ((data >> 7) & 1) + ((data >> 6) & 1) + ((data >> 5) & 1) + ((data >> 4) & 1)
                    + ((data >> 3) & 1) + ((data >> 2) & 1) + ((data >> 1) & 1) + (data & 1);
            // The string lists the high bit first, so charAt(7 - i) gives bit i. For 0x05, indexes
            // 0 and 2 are "1" and the rest are "0".
            for (int i = 0; i < 8; i++) {
                ArrayMap<String, Object> obj = new ArrayMap<>();
                obj.put("index", i);
                obj.put("value", Character.toString(infoData.charAt(7 - i)));
                info.add(obj);
            }
            result.put("data", info);
            // Bytes 14 to 19 are passed to a_2.a for the time; the setting-status and bike-status
            // parsers read the same offsets.
            result.put("time", "" + a_2.a(requestData[14], requestData[15], requestData[16],
                    requestData[17], requestData[18], requestData[19]));
            result.put("result", "success");
            // dataresult is the JSON of the map at this point, so it nests data, time and result;
            // the outer JSON then adds this string.
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            // An array shorter than 23 bytes throws here, and the exception message becomes
            // dataresult.
            result.put("dataresult", e.getMessage());
            result.put("result", "error");
            return new JSONObject(result).toString();
        }
    }

    /**
     * 控制命令结果
     * {
     * "message": "1",//0失败，1成功
     * "command": 1,
     * "commandParameter": 1,
     * "msg": "控制命令成功",
     * "result": "success",
     * "dataresult": "..."
     * }
     */
    public String getEncryptCommandResult(byte[] requestData) {

        ArrayMap<String, Object> result = new ArrayMap<>();
        try {

            // Bytes 20 and 22 are read before the status check, so an array shorter than 23 bytes
            // goes to the catch even when the status is not 1.
            byte commond = requestData[20];
            byte commandParameter = requestData[22];
            if (requestData[3] != 1) {
                result.put("message", "0");
                // Stored as signed bytes, so 0xFF appears as -1 in the JSON.
                result.put("command", commond);
                result.put("commandParameter", commandParameter);
                result.put("msg", "");
                result.put("result", "error");
                // dataresult holds the map as built so far, before dataresult itself is added.
                result.put("dataresult", new JSONObject(result).toString());
                return new JSONObject(result).toString();
            }
            result.put("message", "1");
            result.put("command", commond);
            result.put("commandParameter", commandParameter);
            result.put("msg", "控制命令成功");
            result.put("result", "success");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            result.put("result", "error");
            result.put("dataresult", e.getMessage());
            return new JSONObject(result).toString();
        }
    }


    //设置状态结果，第20字节为设置项数量，从第21字节起为各设置项
    public String getEncryptSettingStatusResult(byte[] requestData) {
        ArrayMap<String, Object> result = new ArrayMap<>();
        try {
            int type = requestData[3];
            if (type != 1) {
                result.put("result", "error");
                result.put("dataresult", "");
                return new JSONObject(result).toString();
            }
            // Everything after byte 20 is copied into autolock. An array shorter than 21 bytes
            // gives a negative size and ends in the catch.
            int length = (requestData.length - 21);
            byte[] autolock = new byte[length];
            int cii = 0;
            System.arraycopy(requestData, 21, autolock, 0, length);
            // Byte 20 is the item count, read as signed, so a count of 0x80 or more is negative
            // and the loop does not run.
            for (int i = 0; i < requestData[20]; i++) {
                String index1 = "";
                String index2 = null;
                // Each item starts with its kind byte, and cii moves past the item: 3 bytes for
                // kinds 1, 3 and 4, and 5 bytes for kind 2. The byte after the kind is not read.
                byte grade = autolock[cii];
                switch (grade) {
                    case 0x03:
                        index2 = "";
                        switch (autolock[cii + 2]) {
                            case 0:
                                index1 = "";
                                break;
                            default:
                                index1 = "";
                                break;
                        }
                        cii = cii + 3;
                        break;
                    case 0x04:
                        index2 = "";
                        // The value at cii + 2 is read unsigned, so 0xC8 gives "200".
                        int isOk = autolock[cii + 2] & 0xFF;
                        index1 = "" + isOk;
                        cii = cii + 3;
                        break;
                    case 0x01:
                        index2 = "";
                        switch (autolock[cii + 2]) {
                            case 0:
                                index1 = "";
                                break;
                            default:
                                index1 = "";
                                break;
                        }
                        cii = cii + 3;
                        break;
                    case 0x02:
                        index2 = "";
                        int isOk2 = autolock[cii + 2] & 0xFF;
                        int time = autolock[cii + 3] & 0xFF;
                        int time2 = autolock[cii + 4] & 0xFF;
                        // Kind 2 joins three unsigned bytes with commas; bytes 01 1E 05 give
                        // "1,30,5".
                        index1 = isOk2 + "," + time + "," + time2;
                        cii = cii + 5;
                        break;
                }
                // Only items whose kind matched a case are stored.
                if (index2 != null) {
                    result.put(index2, "" + index1);
                }

            }
            // As in the fingerprint parser, bytes 14 to 19 go to a_2.a for the time.
            result.put("time", "" + a_2.a(requestData[14], requestData[15], requestData[16],
                    requestData[17], requestData[18], requestData[19]));
            result.put("result", "success");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            result.put("result", "error");
            result.put("dataresult", e.getMessage());
            return new JSONObject(result).toString();
        }
    }

    //设置结果
    public String getEncryptSettingResult(byte[] requestData) {
        Map<String, Object> result = new HashMap<>();
        try {
            int type = requestData[3];
            if (type != 1) {
                result.put("dataresult", "");
                result.put("result", "error");
                return new JSONObject(result).toString();
            }
            // This parser reads bytes 6 to 11, not the 14 to 19 used by the other parsers.
            // dataresult is that string followed by a_2.b of the whole array.
            String info = a_2.a(requestData[6], requestData[7], requestData[8],
                    requestData[9], requestData[10], requestData[11]);
            String hmac = a_2.b(requestData);
            String input = info + hmac;
            result.put("dataresult", input);
            result.put("result", "success");
            return new JSONObject(result).toString();
        } catch (Exception e) {
            result.put("dataresult", e.getMessage());
            result.put("result", "error");
            return new JSONObject(result).toString();

        }
    }

    //车辆状态结果，末尾为 第22字节*2 个字节的 (状态项, 值) 对
    public String getEncryptBikeStatusResult(byte[] requestData) {
        ArrayMap<String, Object> result = new ArrayMap<>();
        try {
            int type = requestData[3];
            if (type != 1) {
                result.put("result", "error");
                result.put("dataresult", "");
                return new JSONObject(result).toString();
            }
            // Byte 22 counts (item, value) pairs, so 3 pairs take the last 6 bytes. A byte above
            // 0x7F gives a negative size, and the catch returns an error.
            int length = (requestData[22] * 2);
            byte[] autolock = new byte[length];
            System.arraycopy(requestData, requestData.length - length, autolock, 0, length);
            // The loop steps by 2, so cii always points at an item byte and cii + 1 at its value.
            for (int cii = 0; cii < autolock.length; cii += 2) {
                String index2 = null;
                byte grade = autolock[cii];

                switch (grade) {
                    case 0x01:
                        index2 = "";
                        break;
                    case 0x02:
                        index2 = "";
                        break;
                    case 0x03:
                        index2 = "";
                        break;
                    case 0x04:
                        index2 = "";
                        break;
                    case 0x05:
                        index2 = "";
                        break;
                    case 0x06:
                        index2 = "";
                        break;
                    case 0x07:
                        index2 = "";
                        break;
                    case 0x08:
                        index2 = "";
                        break;
                    case 0x09:
                        index2 = "";
                        break;
                    case 0x0A:
                        index2 = "";
                        break;
                }
                // Values outside 0 to 2 are reported as -1.
                int value = -1;
                switch (autolock[cii + 1]) {
                    case 0x00:
                        value = 0;
                        break;
                    case 0x01:
                        value = 1;
                        break;
                    case 0x02:
                        value = 2;
                        break;
                }

                // Only item kinds 1 to 10 are stored; other kinds are skipped.
                if (index2 != null) {
                    result.put(index2, "" + value);
                }
            }
            result.put("time", "" + a_2.a(requestData[14], requestData[15], requestData[16],
                    requestData[17], requestData[18], requestData[19]));
            result.put("result", "success");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            result.put("result", "error");
            result.put("dataresult", e.getMessage());
            return new JSONObject(result).toString();
        }
    }


    //车辆查询结果
    public String getQueryResult(String string) {
        Map<String, Object> result = new HashMap<>();

        // There is no try block, so input a_2.a cannot convert, or bytes that end before index 24,
        // throw out of this method instead of giving error JSON.
        byte[] request = a_2.a(string);
        // Byte 2 and bytes 21 to 24 are read before the status check, so an error result still
        // reports them.
        byte command = request[2];
        byte commandParameter = request[21];
        byte lockState = request[22];
        byte mainState = request[23];
        byte prevent_lostState = request[24];

        byte[] requestCodeByte = a_2.a(string);

        int type2 = requestCodeByte[3];

        if (type2 != 1) {
            result.put("commandId", command);
            result.put("", commandParameter);
            result.put("carLockStatus", lockState);
            result.put("carPowerStatus", mainState);
            result.put("", prevent_lostState);
            result.put("msg", "");
            result.put("result", "error");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        }
        // time comes from the device clock here, not from the frame as in the byte-array parsers.
        result.put("time", "" + System.currentTimeMillis());
        result.put("commandId", command);
        result.put("", commandParameter);
        result.put("carLockStatus", lockState);
        result.put("carPowerStatus", mainState);
        result.put("", prevent_lostState);
        result.put("msg", "");
        result.put("result", "success");
        result.put("dataresult", new JSONObject(result).toString());
        return new JSONObject(result).toString();
    }

    //自感应结果
    public String getAutoSensingResult(String string) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Bytes 20 and 21 are read before the status check, so both branches need at least 22
            // bytes. The error branch leaves out commandParameter.
            int type = a_2.a(string)[3];
            byte[] request = a_2.a(string);
            byte commandId = request[20];
            byte commandParameter = request[21];
            if (type != 1) {
                result.put("commandId", commandId);
                result.put("msg", "");
                result.put("result", "error");
                result.put("dataresult", new JSONObject(result).toString());
                return new JSONObject(result).toString();
            }
            result.put("commandId", commandId);
            result.put("commandParameter", commandParameter);
            result.put("msg", "");
            result.put("result", "success");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            e.printStackTrace();
            result.put("result", "error");
            result.put("dataresult", e.getMessage());
            return new JSONObject(result).toString();
        }
    }


    //设置查询结果
    public String getSeetingQueryResult(String string) {
        Map<String, Object> result = new HashMap<>();

        try {
            int type = a_2.a(string)[3];
            byte[] requestData = a_2.a(string);
            // Fields are counted from the end: command at length-9, a two-byte value at length-8
            // and length-7, iot at length-5, and another pair at length-4 and length-3. In a
            // 30-byte frame these are indexes 21, 22-23, 25 and 26-27.
            byte iot = requestData[requestData.length - 5];
            byte[] autoLockByte = {requestData[requestData.length - 4], requestData[requestData.length - 3]};
            byte command = requestData[requestData.length - 9];
            byte[] hexByte = {requestData[requestData.length - 8], requestData[requestData.length - 7]};
            if (type != 1) {
                result.put("msg", "");
                result.put("result", "error");
                result.put("dataresult", new JSONObject(result).toString());
                return new JSONObject(result).toString();
            }
            result.put("commandId", command);
            result.put("autoinduction", iot);
            // Both pairs are parsed as base 16 from the string a_2.b gives. If it gives "012C",
            // the value is 300; a non-hex string throws and ends in the catch.
            result.put("autopower", Integer.valueOf(a_2.b(hexByte), 16));
            result.put("autolock", Integer.valueOf(a_2.b(autoLockByte), 16));
            result.put("msg", "");
            result.put("result", "success");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            result.put("result", "error");
            result.put("dataresult", e.getMessage());
            return new JSONObject(result).toString();
        }
    }

    //解析随机密钥，返回解密后的前32字节
    public byte[] getRNDBike(byte[] request, byte[] sharedKey) {
        try {

            // Bytes 19 and 20 give, through a_2.c, the size of the block at byte 21: one size
            // byte, the vector of that size, then the ciphertext.
            byte[] hexByte = {request[19], request[20]};
            int length = a_2.c(hexByte);
            int realRandomFac = request[21] & 0xFF;
            //随机因子
            byte[] randomHex = new byte[realRandomFac];
            System.arraycopy(request, 22, randomHex, 0, realRandomFac);

            // Worked example: a length of 65 with a 16-byte vector leaves 48 bytes of ciphertext,
            // copied from offset 38.
            byte[] randomFactoryKeyEncData = new byte[length - (realRandomFac) - 1];
            System.arraycopy(request, realRandomFac + 22, randomFactoryKeyEncData, 0, randomFactoryKeyEncData.length);

            // The data is decrypted with sharedKey and the vector from the frame. Only the first
            // 32 bytes are kept, and a shorter result throws and gives null.
            byte[] randomKey = AESUtils.decrypt(randomFactoryKeyEncData, sharedKey, randomHex);

            byte[] randomKey32 = new byte[32];
            System.arraycopy(randomKey, 0, randomKey32, 0, 32);
            return randomKey32;
        } catch (Exception e) {
            return null;
        }

    }

    //获取16位校验
    public byte[] getCheckRNDbike(byte[] request, byte[] sharedKey, byte[] iv) {
        try {

            byte[] hexByte = {request[19], request[20]};
            int lengthbox = a_2.c(hexByte);

            // rndOffset skips the lengthbox-byte block at byte 21 and two more bytes. With
            // lengthbox 65, the second length sits at 88 and its data at 90.
            int rndOffset = lengthbox + 21 + 2;
            byte[] hexByteRNDbike1_16 = {request[rndOffset], request[rndOffset + 1]};
            int lengthRNDbike1_16 = a_2.c(hexByteRNDbike1_16);


            // The last 32 bytes counted in that length are not copied, so a length of 80 gives 48
            // bytes to decrypt; a length under 32 throws and gives null.
            byte[] rndbike1_16 = new byte[lengthRNDbike1_16 - 32];

            System.arraycopy(request, rndOffset + 2, rndbike1_16, 0, rndbike1_16.length);

            byte[] decryptedRNDbike = AESUtils.decrypt(rndbike1_16, sharedKey, iv);
            byte[] length16RNDBike = new byte[16];
            // Only the first 16 decrypted bytes are returned.
            System.arraycopy(decryptedRNDbike, 0, length16RNDBike, 0, length16RNDBike.length);
            return length16RNDBike;
        } catch (Exception e) {
            return null;
        }
    }

    //控制命令结果
    public String getcommandResult(String string) {
        Map<String, Object> result = new HashMap<>();

        try {
            byte[] request = a_2.a(string);
            // Byte 2 only chooses the branch. Bytes 20 and 21 are reported as commandId and
            // commandParameter, and success is possible only when a_2.b gives "01" for byte 2.
            byte[] commandId = {request[2]};
            byte[] commandParameter = {request[20]};
            byte[] mainFlag = {request[21]};
            int type = a_2.a(string)[3];
            if (a_2.b(commandId).equals("01")) {
                if (type != 1) {
                    result.put("commandId", a_2.b(commandParameter));
                    result.put("commandParameter", a_2.b(mainFlag));
                    result.put("msg", "");
                    result.put("result", "error");
                    result.put("dataresult", new JSONObject(result).toString());
                    return new JSONObject(result).toString();
                }
                result.put("commandId", a_2.b(commandParameter));
                result.put("commandParameter", a_2.b(mainFlag));
                result.put("msg", "控制命令成功");
                result.put("result", "success");
                result.put("dataresult", new JSONObject(result).toString());
                return new JSONObject(result).toString();
            }
            result.put("commandId", a_2.b(commandParameter));
            result.put("commandParameter", a_2.b(mainFlag));
            result.put("msg", "");
            result.put("result", "error");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            result.put("result", "error");
            result.put("dataresult", new JSONObject(result).toString());
            result.put("dataresult", e.getMessage());
            return new JSONObject(result).toString();
        }


    }

    //防溜车状态，取末尾两位
    public String queryRreventLockstate(String string) {
        Map<String, Object> result = new HashMap<>();
        if (!TextUtils.isEmpty(string)) {
            // This method works on text, not bytes: the last two characters decide. "00" gives
            // success with message 0, "01" gives error with message 1, and anything else, or an
            // empty or null string, falls through to a plain error. A one-character string throws,
            // since there is no try block.
            String s = string.substring(string.length() - 2);
            if (s.equals("00")) {
                result.put("msg", "车辆开锁状态");
                result.put("message", 0);
                result.put("command", "24");
                result.put("result", "success");
                result.put("dataresult", new JSONObject(result).toString());
                return new JSONObject(result).toString();
            }
            if (s.equals("01")) {
                result.put("msg", "");
                result.put("message", 1);
                result.put("command", "24");
                result.put("result", "error");
                result.put("dataresult", new JSONObject(result).toString());
                return new JSONObject(result).toString();
            }
        }
        result.put("result", "error");
        result.put("dataresult", "");
        return new JSONObject(result).toString();
    }

    //设置结果
    public String getseetingResult(String string) {
        Map<String, Object> result = new HashMap<>();
        try {
            byte[] request = a_2.a(string);
            // Bytes 2 and 20 are read before the status check and reported in both branches.
            byte commandId = request[2];
            byte commandParameter = request[20];
            int type = a_2.a(string)[3];

            if (type != 1) {
                result.put("msg", "");
                result.put("commandId", commandId);
                result.put("commandParameter", commandParameter);
                result.put("result", "error");
                result.put("dataresult", new JSONObject(result).toString());
                return new JSONObject(result).toString();
            }
            result.put("msg", "");
            result.put("commandId", commandId);
            result.put("commandParameter", commandParameter);
            result.put("result", "success");
            result.put("dataresult", new JSONObject(result).toString());
            return new JSONObject(result).toString();
        } catch (Exception e) {
            e.printStackTrace();
            result.put("result", "error");
            result.put("dataresult", e.getMessage());
            return new JSONObject(result).toString();
        }
    }

    //注册用户
    public byte[] registUser(String userId, short reqCounter) {
        byte[] subMagicWord = null;

        try {

            // The payload is the user id with 0 in front, as in bind.
            subMagicWord = a_2.a((byte) 0, userId);
            // Business type 3 is used in both the inner header and the outer head through this
            // local.
            byte businessType = (byte) 3;
            byte[] header = a_2.a(businessType, b_2.k, (short) subMagicWord.length, reqCounter);
            byte[] plainBusinessData = a_2.a(header, subMagicWord);

            byte[] messageHeader = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 1, businessType, (byte) 0, (short) (plainBusinessData.length));
            plainBusinessData = a_2.b(messageHeader, plainBusinessData);

            plainBusinessData = AESUtils.encrypt(plainBusinessData, b_2.l, b_2.m);

            String hashStr = a_2.b(plainBusinessData);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            plainBusinessData = a_2.a(plainBusinessData, s);

            return plainBusinessData;

        } catch (Exception e) {
            return null;
        }


    }

    //注销用户
    public byte[] unRegistUser(String userId, short reqCounter) {
        byte[] subMagicWord = null;

        try {

            subMagicWord = a_2.a((byte) 0, userId);
            // Business type 4; otherwise identical to registUser.
            byte businessType = (byte) 4;
            byte[] header = a_2.a(businessType, b_2.k, (short) subMagicWord.length, reqCounter);
            byte[] plainBusinessData = a_2.a(header, subMagicWord);

            byte[] messageHeader = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 1, businessType, (byte) 0, (short) (plainBusinessData.length));
            plainBusinessData = a_2.b(messageHeader, plainBusinessData);

            plainBusinessData = AESUtils.encrypt(plainBusinessData, b_2.l, b_2.m);

            String hashStr = a_2.b(plainBusinessData);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            plainBusinessData = a_2.a(plainBusinessData, s);

            return plainBusinessData;

        } catch (Exception e) {
            return null;
        }


    }

    //解绑
    public byte[] unBind(String userId, String key, short reqCounter) {
        byte[] businessData;
        byte[] header;
        byte[] body;

        try {
            // The payload takes 0, userId and key, as bleBindData takes 0, randomCode and key.
            businessData = a_2.a((byte) 0, userId, key);
            // Business type 5 is written as a literal here and again in the outer head, so the two
            // must be changed together.
            header = a_2.a((byte) 5, b_2.k, (short) businessData.length, reqCounter);
            body = a_2.a(header, businessData);

            byte[] head = a_2.a(b_2.a_5, (byte) 1, (byte) 0, (byte) 1, (byte) 5, (byte) 0, (short) (body.length));
            body = a_2.b(head, body);


            body = AESUtils.encrypt(body, b_2.l, b_2.m);

            String hashStr = a_2.b(body);

            byte[] s = AESUtils.sha256_HMAC_String(hashStr, "01234567890123456789012345678912");

            body = a_2.a(body, s);

            return body;
        } catch (Exception e) {
            return null;
        }
    }
}
