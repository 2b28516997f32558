/*
 * Handles the account side: it posts credentials to the login endpoint under SITE and returns the
 * parsed reply only when the reply reports success and has at least one entry in "nodes". It also
 * keeps the username and secret encrypted in private preferences under an Android Keystore AES-GCM
 * key, and merges a session reply's route lists. read is also used by AppUpdates to read bounded
 * UTF-8 response bodies. save and load must agree on the key alias and on the "iv.ciphertext"
 * record format, and forget drops the record.
 */
package wang.wawajiasu.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Account {

    static final String SITE = "https://service.example";
    /**
     * Process-wide state; volatile so a write from one thread is visible to reads from another
     * without locking.
     */
    static volatile JSONObject session;
    static volatile String user = "";
    static volatile String password = "";

    /**
     * Any failure surfaces as an exception: a non-200 status, a reply with "ok" false (carrying
     * the server's "msg"), or an empty "nodes" array. The connection is closed by the finally
     * block on every path.
     */
    static JSONObject login(String username, String secret) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SITE + "/api/login").openConnection();
        try {
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(12000);
            // Redirects are not followed, so any 3xx reply falls into the non-200 check below and
            // fails.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject()
                    .put("username", username)
                    .put("password", secret)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("后台暂时无法访问（HTTP " + connection.getResponseCode() + "）");
            }
            try (InputStream input = connection.getInputStream()) {
                JSONObject result = new JSONObject(read(input));
                if (!result.optBoolean("ok")) {
                    throw new IOException(result.optString("msg", "登录失败"));
                }
                // getJSONArray throws JSONException when "nodes" is missing or is not an array, so
                // that case also fails, only with a different exception type.
                if (result.getJSONArray("nodes").length() == 0) {
                    throw new IOException("账号没有可用线路");
                }
                return result;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads in 8 KiB chunks and checks the running size after each write, so the limit of 2097152
     * bytes (2 MiB) is enforced after at most one extra chunk. For example, a 2,100,000-byte body
     * throws on the chunk that pushes the size past the limit. The bytes are decoded as UTF-8 only
     * at the end, so a character split across chunks is still decoded correctly.
     */
    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1;) {
            output.write(chunk, 0, count);
            if (output.size() > 2097152) {
                throw new IOException("数据太大");
            }
        }
        return output.toString("UTF-8");
    }

    /**
     * The first call generates an AES key under the alias "WawaAccount", limited to GCM with no
     * padding. Later calls return the stored key, so anything saved earlier stays decryptable
     * until the alias is removed.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias("WawaAccount")) {
            return (SecretKey) store.getKey("WawaAccount", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                "WawaAccount",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static void save(Context context, String username, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates one; it is read back with getIV and stored
        // beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Packing both values as a JSON array lets either value contain any character, including
        // the "." used as the record separator.
        byte[] plain = new JSONArray().put(username).put(secret).toString().getBytes(StandardCharsets.UTF_8);
        // NO_WRAP keeps each Base64 part on one line, and the Base64 alphabet has no ".", so load
        // can split the record into exactly two parts.
        String record = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "."
                + Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("record", record).apply();
    }

    /**
     * Returns null rather than throwing in every failure case: no record, a malformed record, a
     * missing or different key, a failed GCM tag check, or bad JSON.
     */
    static String[] load(Context context) {
        try {
            String[] parts = context.getSharedPreferences("account", Context.MODE_PRIVATE)
                    .getString("record", "")
                    .split("\\.");
            // A missing record reads as "", which splits into a single element, so it is rejected
            // here.
            if (parts.length != 2) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT))
            );
            JSONArray values = new JSONArray(new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)),
                    StandardCharsets.UTF_8
            ));
            return new String[]{values.getString(0), values.getString(1)};
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clears the whole "account" preferences file, not only "record".
     */
    static void forget(Context context) {
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Appends the "nodes" entries followed by the "manual_nodes" entries into a new array. A key
     * that is absent or not an array is skipped, so an empty array comes back when neither key is
     * present. The parameter hides the static session field.
     */
    static JSONArray routes(JSONObject session) throws JSONException {
        JSONArray output = new JSONArray();
        for (String key : new String[]{"nodes", "manual_nodes"}) {
            JSONArray items = session.optJSONArray(key);
            if (items == null) {
                continue;
            }
            for (int index = 0; index < items.length(); index += 1) {
                output.put(items.get(index));
            }
        }
        return output;
    }
}
