package com.f5.versafe;

import android.app.Application;

/**
 * The class that the app runtime calls: it starts the SDK and holds the device's root state.
 */
public class AntiBotStubs {
    static boolean rooted = false;

    /**
     * Shares the SDK's cookies with the domains, puts the Cookie72 cookie for the current CSHUI
     * state into the store and swaps it on every state change, then restores the fingerprint from
     * the server. The last step makes a blocking request, so call this off the main thread.
     */
    public static void start(Application app, String[] domains, String baseUrl, String cookieDomain, String cookiePostfix, String cookieValueOrSecret, String fullIntegrationId, String shortIntegrationId, long requestType, String cookieNamePrefix, long appVersion, String fpCookieName, long cookieGenerationMode, boolean isTsSelection, String fpCallbackUrl, String fpRequestMobileUrl, String fpKeyString, String encryptedEsKeyString) throws Exception {
        CookieStoreManager.INSTANCE.init(domains);
        CSHUI cshui = new CSHUI(app, new BotClassifier());
        cshui.setCshuiListener(new Cookie72(app, cookiePostfix, cookieValueOrSecret, shortIntegrationId, fullIntegrationId, cookieNamePrefix, appVersion, cookieGenerationMode, cshui.getCurrentState()));
        FPRestore.sendFPRestoreRequest(app, baseUrl, cookieDomain, cookiePostfix, cookieValueOrSecret, fullIntegrationId, shortIntegrationId, requestType, cookieNamePrefix, appVersion, fpCookieName, cookieGenerationMode, isTsSelection, fpCallbackUrl, fpRequestMobileUrl, fpKeyString, encryptedEsKeyString);
    }
}
