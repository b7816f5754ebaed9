package com.f5.versafe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpCookie;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Seals three cookies, one for each CshuiState, and puts the one for the current state into the
 * store. As a listener it swaps in the matching cookie on every state change.
 */
class Cookie72 implements CshuiListener {
    private static final String TAG_NAME = "Cookie72";

    private static PackMsg.Schema SCHEMA = new PackMsg.Schema();
    private HttpCookie[] cookies;

    static {
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf65535));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf255));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.STRING));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf255));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 8));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf255));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf255));
    }

    @SuppressLint({"MissingPermission","HardwareIds"})
    Cookie72(Context context, String cookiePostfix, String cookieValueOrSecret, String shortIntegrationId, String fullIntegrationId, String cookieNamePrefix, long appVersion, long cookieGenerationMode, CSHUI.CshuiState cshuiState) throws Exception {
        String cookieName;
        // Mode 1 names end in "_" plus (appVersion + 72). Other modes pad to three digits below
        // 100, e.g. appVersion 5 gives "077" and appVersion 30 gives "102".
        if (cookieGenerationMode == 1) {
            cookieName = cookieNamePrefix + cookiePostfix + "_" + (appVersion + 72);
        } else {
            if (appVersion + 72 < 100) {
                cookieName = cookieNamePrefix + cookiePostfix + "0" + (appVersion + 72);
            } else {
                cookieName = cookieNamePrefix + cookiePostfix + (appVersion + 72);
            }
        }

        String secret = UtilsKt.str2HexStr(fullIntegrationId);
        String certFingerprint = getCertificateSHA1Fingerprint(context);

        long imei;
        try {
            // Falls back to 0 when the ID cannot be read or is not numeric.
            imei = Long.parseLong(AndroidInfoKt.hardwareID(context, HardwareID.IMEI));
        } catch (java.lang.Exception ex) {
            imei = 0;
        }

        long bootTime = AndroidInfoKt.getBootTime();
        Location location = AndroidInfoKt.getLocation(context);
        long availableMemory = AndroidInfoKt.getFreeDiskSpace();
        long totalMemory = AndroidInfoKt.getTotalDiskSpace();
        long installTime = AndroidInfoKt.getInstallTime(context);

        // This also sets the shared static AntiBotStubs.rooted, which other readers see.
        AntiBotStubs.rooted = RootCheckKt.isDeviceRooted(context).first;
        boolean isEmulator = EmulatorDetectionKt.isAndroidEmulator();
        int appState = 0;

        // In mode 4 the flags add up: 4 for rooted, 8 for debugger, 12 for both, and 1 for
        // neither. Other modes give 3 when rooted, else 1.
        if (cookieGenerationMode == 4) {
            if (AntiBotStubs.rooted)
                appState += 4;

            if (DebuggerDetectionKt.isDebuggerDetected())
                appState += 8;

            if (appState == 0)
                appState = 1;
        } else {
            appState = AntiBotStubs.rooted ? 3 : 1;
        }

        cookies = new HttpCookie[3];

        String pkgVer = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionName;

        // The order must match the SCHEMA fields. Index 8 is the cshuiState slot, which the loop
        // below overwrites.
        Object[] msgFields = new Object[]{/*certFingerprint  */ certFingerprint,
                                          /*pkgVer           */ pkgVer,
                                          /*appLabel         */ context.getApplicationInfo().loadLabel(context.getPackageManager()),
                                          /*platform         */ 0,
                                          /*platformVersion  */ Build.VERSION.RELEASE,
                                          /*status           */ appState,
                                          /*isEmulator       */ isEmulator ? 1 : 0,
                                          /*imei             */ imei,
                                          /*cshuiState       */ 0,
                                          /*androidId        */ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                                          /*deviceInfo       */ String.format("%s|%.4f|%.4f|%s|%s|%s", bootTime, location.getLatitude(), location.getLongitude(), availableMemory, totalMemory, installTime)};
        // One cookie per CshuiState, indexed by its ordinal
        for (int i = 0; i < 3; i++) {
            // The array size 3 and ordinals 0 to 2 match the three CshuiState values. A new state
            // needs both changed.
            msgFields[8] = i;
            String sealMsg = SecureMsg.seal(PackMsg.pack(msgFields, SCHEMA), Integer.toHexString(19), HexUtilsKt.fromHex(secret), cookieValueOrSecret);
            HttpCookie cookie = new HttpCookie(cookieName, shortIntegrationId + sealMsg);

            cookie.setVersion(0);
            cookie.setPath("/");

            cookies[i] = cookie;
        }

        // Publishes the cookie for the state passed in, so a cookie is in the store before any
        // change arrives.
        cshuiState(cshuiState);
    }

    @SuppressLint("PackageManagerGetSignatures")
    private static String getCertificateSHA1Fingerprint(Context context) throws CertificateException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        X509Certificate c = (X509Certificate) cf.generateCertificate(input);

        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] certDigest = md.digest(c.getEncoded());
        String hexString = byte2HexFormatted(certDigest);

        return "SHA1:" + c.getEncoded().length + ":" + hexString;
    }

    /**
     * Lowercase hex with two chars per byte, e.g. 0x0A gives "0a". The output is twice the input
     * length.
     */
    private static String byte2HexFormatted(byte[] arr) {
        char[] CHARACTERS = "0123456789abcdef".toCharArray();
        char[] array = new char[2 * arr.length];
        for (int i = 0; i < arr.length; i++) {
            int b = arr[i] & 0xff;
            array[i * 2] = CHARACTERS[b >>> 4];
            array[i * 2 + 1] = CHARACTERS[b & 0xf];
        }
        return new String(array);
    }

    @Override
    public void cshuiState(CSHUI.CshuiState cshuiState) {
        // Indexed by ordinal, so cookies must hold one entry for every state.
        CookieStoreManager.INSTANCE.addCookieToCookieStore(cookies[cshuiState.ordinal()]);
    }
}
