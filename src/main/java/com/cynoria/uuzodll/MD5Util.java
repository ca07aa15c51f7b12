package com.cynoria.uuzodll;

import java.security.MessageDigest;

/**
 * Produces lowercase hex MD5 digests of strings.
 */
public class MD5Util {
	private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
        "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

    /**
     * 转换字节数组为16进制字串
     * 
     * @param b
     *            字节数组
     * 
     * @return 16进制字串
     */
    private static String byteArrayToHexString(byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHexString(b[i]));
        }
        return resultSb.toString();
    }

    /**
     * 内部方法(转换单个字节为16进制字串)
     * 
     * @param b
     *            字节
     * 
     * @return 16进制字串
     */
    private static String byteToHexString(byte b) {
        // Java bytes are signed, so adding 256 maps -1 to 255, giving "ff". Every byte yields
        // exactly two digits, so a digest becomes 32 characters.
        int n = b;
        if (n < 0)
            n = 256 + n;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    /**
     * MD5编码
     * 
     * @param origin
     *            原始字符串
     * 
     * @param charsetName
     *            字符集名称
     * 
     * @return 经过MD5计算后的结果
     */
    public static String MD5Encode(String origin, String charsetName) {
        // A null origin or an unsupported charset fails inside the try and returns "".
        String resultString = "";

        try {
            resultString = new String(origin);
            // 拿到一个MD5转换器（如果想要SHA1参数换成"SHA1"）
            MessageDigest md = MessageDigest.getInstance("MD5");

            // With no charset the platform default encoding is used, so non-ASCII input can hash
            // differently across devices.
            if (charsetName == null || "".equals(charsetName))
                resultString = byteArrayToHexString(md.digest(resultString
                        .getBytes()));
            else
                resultString = byteArrayToHexString(md
                        .digest(resultString.getBytes(charsetName)));
        } catch (Exception exception) {
            resultString = "";
        }

        return resultString;
    }
}
