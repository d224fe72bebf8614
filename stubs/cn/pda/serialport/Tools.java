package cn.pda.serialport;

/**
 * Hex conversions for the serial readers' commands and replies (upper-case hex).
 */
public class Tools {

    public static byte[] HexString2Bytes(String src) {
        byte[] bytes = new byte[src.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(src.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String Bytes2HexString(byte[] b, int size) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < size; i++) {
            hex.append(String.format("%02X", b[i]));
        }
        return hex.toString();
    }
}
