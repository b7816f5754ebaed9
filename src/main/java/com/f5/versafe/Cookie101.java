package com.f5.versafe;

import java.net.HttpCookie;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the cookie named cookieName and adds it to the shared cookie store.
 */
class Cookie101 {
    private static PackMsg.Schema SCHEMA = new PackMsg.Schema(PackMsg.Methods.BITFIELD);
    private static PackMsg.Schema SCHEMA_V3;

    static {
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf255));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 2));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.BitFieldSkip));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA.addField(new PackMsg.Field(PackMsg.Types.Buf255));

        // Same fields as SCHEMA but without BitFieldSkip. That is why the version < 3 value array
        // carries an extra 0 in that slot.
        SCHEMA_V3 = new PackMsg.Schema(PackMsg.Methods.BITFIELD);
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Buf255));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Integer, 2));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Integer, 1));
        SCHEMA_V3.addField(new PackMsg.Field(PackMsg.Types.Buf255));
    }

    static void generateCookie101(long version, boolean isTsSelection, String cookieValueOrSecret, String cookiePostfix, String shortIntegrationId, String gigo, String cookieName) throws Exception {
        HttpCookie cookie;
        // In this mode the cookie value is gigo as given, with no packing or sealing.
        if (isTsSelection) {
            cookie = new HttpCookie(cookieName, gigo);
        } else {
            // This is the raw offset in minutes, e.g. UTC+2 gives 120 and UTC-5 gives -300.
            int timeZone = TimeZone.getDefault().getRawOffset() / 60000;
            String langString = Locale.getDefault().getLanguage();
            String msg;

            if (version < 3) {
                msg = PackMsg.pack(new Object[]{gigo, timeZone, 0, 9, langString}, SCHEMA);
            } else {
                msg = PackMsg.pack(new Object[]{gigo, timeZone, 9, langString}, SCHEMA_V3);
            }

            // Pads the value to two hex digits, giving "06".
            String securedMsgVer = Integer.toHexString(6);
            if (securedMsgVer.length() == 1) {
                securedMsgVer = "0" + securedMsgVer;
            }
            String sealMsg = SecureMsg.seal(msg, securedMsgVer, shortIntegrationId, cookieValueOrSecret);
            // Values for versions below 3 get a leading ":".
            if (version < 3) {
                cookie = new HttpCookie(cookieName, ":" + cookiePostfix + sealMsg);
            } else {
                cookie = new HttpCookie(cookieName, cookiePostfix + sealMsg);
            }
        }

        cookie.setVersion(0);
        cookie.setPath("/");
        CookieStoreManager.INSTANCE.addCookieToCookieStore(cookie);
    }
}
