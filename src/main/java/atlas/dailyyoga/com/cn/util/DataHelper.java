package atlas.dailyyoga.com.cn.util;

import android.util.Base64;

import atlas.dailyyoga.com.cn.AnalyticsLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class DataHelper {
    private static final String TAG = "DataHelper";

    /**
     * The UTF-8 text gzipped and then Base64-encoded (no line breaks), so it can travel as a
     * request body. Returns null on failure.
     */
    public static String gzipData(String data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            AnalyticsLog.e(TAG, "gzipData failed", e);
            return null;
        }
    }
}
