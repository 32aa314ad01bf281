/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding. The key and IV strings
 * are used directly as their default-charset bytes. Encryption outputs uppercase hex, and
 * decryption accepts either hex or Base64 ciphertext. Every public method prints the stack trace
 * and returns null on any failure, such as a key that isn't 16, 24 or 32 bytes, an IV that isn't
 * 16 bytes, or a wrong key.
 */
package atlas.dailyyoga.com.cn.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    private static final String algorithmStr = "AES/CBC/PKCS7Padding";
    private static final String KEY_ALGORITHM = "AES";

    public static String encryptStr(String content, String key, String iv) {
        try {
            // The key string's bytes are the raw key, so a 16-character ASCII key gives AES-128.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(algorithmStr);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] bytes = cipher.doFinal(content.getBytes("utf-8"));
            return bytesToHex(bytes);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptStr(String content, String key, String iv) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(algorithmStr);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            // Ciphertext must be hex, as produced by encryptStr; bad hex digits throw and the
            // method returns null.
            byte[] bytes = cipher.doFinal(hex2byte(content));
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String decryptBase64Str(String content, String key, String iv) {
        try {
            // Base64.DEFAULT accepts line breaks in the input.
            byte[] encrypted = Base64.decode(content, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), KEY_ALGORITHM);
            Cipher cipher = Cipher.getInstance(algorithmStr);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            byte[] bytes = cipher.doFinal(encrypted);
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads two hex characters per byte, so "0aFF" gives {0x0A, 0xFF}. A trailing odd character is
     * dropped, and null or one-character input gives an empty array.
     */
    private static byte[] hex2byte(String inStr) {
        byte[] b = null;
        int intToByte = 0x0FF;
        if (inStr != null && inStr.length() >= 2) {
            b = new byte[inStr.length() / 2];
            for (int n = 0; n < b.length; n++) {
                String item = inStr.substring(n * 2, n * 2 + 2);
                b[n] = (byte) (Integer.parseInt(item, 16) & intToByte);
            }
        } else {
            b = new byte[]{};
        }
        return b;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking to 0..255 keeps negative bytes from indexing out of range; the high nibble
            // comes first, so -1 gives "FF" and 10 gives "0A".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
}
