package com.f5.versafe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import antb_org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

import runtime.ADUtils.ADCookieManager;

/**
 * Sends the collected fingerprint to the server, saves the returned gigo for later calls, then
 * builds the Cookie101 cookie from the returned key.
 */
class FPRestore {
    private static final PackMsg.Schema SCHEMA = new PackMsg.Schema();
    private static final PackMsg.Schema SCHEMA_V3;
    private static final String TAG_NAME = "FPRestore";

    static {
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 4));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf65535));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.IntegerArray, 4));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.IntegerArray, 1));

        // Same fields as SCHEMA, plus timezone (2 bytes) and language after the 9. The two value
        // arrays below follow their own schema's order.
        SCHEMA_V3 = new PackMsg.Schema();
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Integer, 4));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Buf65535));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Integer, 2));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Buf255));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.IntegerArray, 4));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.IntegerArray, 1));
    }

    @SuppressLint({"MissingPermission","HardwareIds"})
    static void sendFPRestoreRequest(Context context, String baseUrl, String cookieDomain, String cookiePostfix, String cookieValueOrSecret, String fullIntegrationId, String shortIntegrationId, long requestType, String cookieNamePrefix, long appVersion, String fpCookieName, long cookieGenerationMode, boolean isTsSelection, final String fpCallbackUrl,  final String fpRequestMobileUrl, final String fpKeyString, final String encryptedEsKeyString) throws Exception {

        CookieManager sdkCookieManager = (CookieManager) ADCookieManager.getSdkCookieManager();
        CookieStore sdkCookieStore = ADCookieManager.getSdkCookieStore(sdkCookieManager);

        // Until a gigo has been saved, "0" is sent with flag 0. A saved one is stored as hex and
        // decoded here.
        boolean gigoVersion1 = true;
        String gigo = "0";

        String tryLoadGigo = tryLoadGigo(context);
        if (tryLoadGigo != null) {
            gigo = HexUtilsKt.fromHex(tryLoadGigo);
            gigoVersion1 = false;
        }

        // Only slots 0 to 2 are ever filled; the other 37 stay 0. typeInteger4 holds one entry per
        // slot, all 1.
        long[] fingerprint = new long[40];
        int[] typeInteger4 = new int[40];
        for (int i = 0; i < 40; i++) {
            typeInteger4[i] = 1;
        }

        // Slot 0 is one checksum over androidId followed by the install time as decimal text. Each
        // reset keeps the slots independent.
        CRC32 crc32 = new CRC32();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        crc32.update(androidId.getBytes("UTF-8"));
        crc32.update(String.valueOf(AndroidInfoKt.getInstallTime(context)).getBytes("UTF-8"));
        fingerprint[0] = crc32.getValue();
        crc32.reset();

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                String deviceId = tm.getDeviceId();
                if (null != deviceId) {
                    // Parsing and reformatting drops leading zeros. A non-numeric ID throws into
                    // the empty catch, which also skips the subscriber slot, so slots 1 and 2 stay
                    // 0.
                    String imeiSIM = String.valueOf(Long.parseLong(deviceId));
                    crc32.update(imeiSIM.getBytes("UTF-8"));
                    fingerprint[1] = crc32.getValue();
                    crc32.reset();
                }

                String subscriberId = tm.getSubscriberId();
                // A subscriber ID of "0" counts as absent.
                if (null != subscriberId && !"0".equals(subscriberId)) {
                    crc32.update(subscriberId.getBytes("UTF-8"));
                    fingerprint[2] = crc32.getValue();
                    crc32.reset();
                }
            }
        } catch (Exception exception) {
        }

        int timeZone = TimeZone.getDefault().getRawOffset() / 60000;
        String langString = Locale.getDefault().getLanguage();

        String binaryResult;
        if (isTsSelection) {
            String result = PackMsg.pack(new Object[]{1, gigoVersion1 ? 0 : 1, gigo, 9, timeZone, langString, 3, fingerprint, typeInteger4},
                    SCHEMA_V3);

            String securedMsgVer = Integer.toHexString(7);
            if (securedMsgVer.length() == 1) {
                securedMsgVer = "0" + securedMsgVer;
            }

            String sealMsg = SecureMsg.seal(result, securedMsgVer, shortIntegrationId, cookieValueOrSecret);
            // fpCallbackUrl is joined directly to "restore_fp", so it must end with "/".
            String fpUrl = String.format("%srestore_fp/mobile/%s/%s", fpCallbackUrl, fpRequestMobileUrl, fpKeyString);
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("cloud_encrypted_key", encryptedEsKeyString);
            bodyJson.put("collected_atts", fullIntegrationId + sealMsg);
            Map<String, String> customHeaders = new HashMap<String,String>();
            customHeaders.put("Content-Type", "application/json");
            binaryResult = NetUtilsKt.makeRequest(fpUrl, bodyJson.toString(), true, true, customHeaders);
        } else {
            // Without TS selection, the data travels in a temporary cookie sent with a GET instead
            // of a JSON POST.
            HttpCookie fingerprintCookie = generateCookie74(new Object[]{1, gigoVersion1 ? 0 : 1, gigo, 9, 3, fingerprint, typeInteger4},
                    cookieDomain, cookiePostfix, cookieValueOrSecret, fullIntegrationId, shortIntegrationId, cookieNamePrefix, appVersion, cookieGenerationMode);
            
            sdkCookieStore.add(null, fingerprintCookie);

            // Locale.US keeps %d in ASCII digits whatever the device locale.
            String fpRestoreUrl = String.format(Locale.US, "%s/TSPD/%s?type=%d", baseUrl, fullIntegrationId, requestType);

            binaryResult = NetUtilsKt.makeRequest(fpRestoreUrl, "", false, true);
            // Removing the cookie limits it to this one request.
            ADCookieManager.removeCookie(sdkCookieStore, null, fingerprintCookie);
        }

        String decodedResult = HexUtilsKt.fromHex(binaryResult);
        // The response is hex. Field 0 becomes the Cookie101 value and field 1 the gigo for the
        // next call.
        Object[] fields = PackMsg.unpack(decodedResult, PackMsg.Schema.parse("B2B6"));

        String key = (String) fields[0];
        String gigoNew = (String) fields[1];

        saveGigo(context, UtilsKt.str2HexStr(gigoNew));

        // cookieGenerationMode serves as Cookie101's version, and fullIntegrationId as its value
        // postfix.
        Cookie101.generateCookie101(cookieGenerationMode, isTsSelection, cookieValueOrSecret, fullIntegrationId, shortIntegrationId, key, fpCookieName);
    }

    private static void saveGigo(Context context,String str) {
        String uniquePreferencesKey = "GigoRep";
        // apply() writes in the background, so a crash right after can lose the new gigo.
        context .getSharedPreferences(uniquePreferencesKey,Context.MODE_PRIVATE) .edit() .putString("GIGO",str) .apply();
    }

    private static String tryLoadGigo(Context context) {
        String uniquePreferencesKey = "GigoRep";

        // Returns null when nothing was ever saved, which keeps the default gigo.
        return context .getSharedPreferences(uniquePreferencesKey,Context.MODE_PRIVATE) .getString("GIGO",null);

    }

    /**
     * Uses the same naming as Cookie72 with 74, e.g. appVersion 5 gives "079". Unlike the other
     * cookies, this one also sets a domain.
     */
    private static HttpCookie generateCookie74(
            Object[] fields, String cookieDomain, String cookiePostfix, String cookieValueOrSecret, String fullIntegrationId, String shortIntegrationId, String cookieNamePrefix, long appVersion, long cookieGenerationMode) throws Exception {

        String cookieName;
        if (cookieGenerationMode == 1) {
            cookieName = cookieNamePrefix + cookiePostfix + "_" + (appVersion + 74);
        } else {
            if (appVersion + 74 < 100) {
                cookieName = cookieNamePrefix + cookiePostfix + "0" + (appVersion + 74);
            } else {
                cookieName = cookieNamePrefix + cookiePostfix + (appVersion + 74);
            }
        }

        String msg = PackMsg.pack(fields, SCHEMA);

        String securedMsgVer = Integer.toHexString(7);
        if (securedMsgVer.length() == 1) {
            securedMsgVer = "0" + securedMsgVer;
        }

        String sealMsg = SecureMsg.seal(msg, securedMsgVer, shortIntegrationId, cookieValueOrSecret);
        HttpCookie cookie = new HttpCookie(cookieName, fullIntegrationId + sealMsg);

        cookie.setVersion(0);
        cookie.setDomain(cookieDomain);
        cookie.setPath("/");

        return cookie;
    }
}
