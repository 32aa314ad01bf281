/*
 * Round-trips text with non-ASCII characters through AesUtil's encryptStr and decryptStr using a
 * 16-character key and offset. It checks that the cipher text differs from the text and decrypts
 * back exactly.
 */
package atlas.dailyyoga.com.cn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesUtilTest {

    @Test
    public void encryptThenDecryptGivesTheText() {
        String text = "[{\"msg\":\"密钥阶段\"}]";
        String cipher = AesUtil.encryptStr(text, "0123456789abcdef", "fedcba9876543210");
        assertNotEquals(text, cipher);
        assertEquals(text, AesUtil.decryptStr(cipher, "0123456789abcdef", "fedcba9876543210"));
    }
}
