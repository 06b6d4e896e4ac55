package jp.dorravel.framework.maidengine.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dorravel.framework.maidengine.model.info.AuthInfo;
import jp.dorravel.framework.maidengine.model.info.UserInfo;
import jp.dorravel.framework.maidengine.util.Security;
import jp.dorravel.novel.otome.model.json.MyPageJson;

/**
 * The info models behind the request headers and the page's device info: what they store, what
 * they report, and the encryption of the auth info.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoJsonTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void authInfoIsSavedAndLoadedBackWithItsDateFormat() {
        AuthInfo saved = AuthInfo.load(mApp);
        saved.save();

        JsonObject json = new JsonParser().parse(saved.toString()).getAsJsonObject();
        assertTrue(json.get("timestamp").getAsString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertFalse(json.has("mContext"));
        assertEquals(64, saved.getDeviceId().length());

        AuthInfo loaded = AuthInfo.load(mApp);
        assertEquals(saved.getUuid(), loaded.getUuid());
        assertEquals(saved.getTimestamp().getTime() / 1000, loaded.getTimestamp().getTime() / 1000);
        assertEquals(saved.toString(), loaded.toString());
    }

    @Test
    public void userInfoReportsTheSavedUuidAndInviteId() {
        AuthInfo auth = AuthInfo.load(mApp);
        auth.save();
        MyPageJson myPage = new MyPageJson();
        myPage.setInviteId("INV-42");
        myPage.save(mApp);

        JsonObject json = new JsonParser().parse(new UserInfo(mApp).toJson()).getAsJsonObject();
        assertEquals(auth.getUuid(), json.get("uuid").getAsString());
        assertEquals("INV-42", json.get("invite_id").getAsString());
    }

    @Test
    public void encryptedAuthInfoDecryptsWithTheKeyGiven() throws Exception {
        String key = "0123456789abcdef";
        String text = "{\"uuid\":\"u-1\"}";
        String first = Security.getEncryptData(mApp, key, text);
        String second = Security.getEncryptData(mApp, key, text);
        assertNotEquals(first, second);
        assertTrue(first.matches("[A-Za-z0-9+/=]+"));

        byte[] data = Base64.decode(first, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), cipher.doFinal(data, 16, data.length - 16));

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Security.getHash("abc"));
    }
}
