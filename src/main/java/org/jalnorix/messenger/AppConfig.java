package org.jalnorix.messenger;

public final class AppConfig {
    public static final String HOST_ROOT = System.getProperty("jalnorix.host", "https://messenger-host.example");
    public static final String API_BASE_URL = HOST_ROOT + "/fbp";
    public static final String LOGIN_URL = API_BASE_URL + "/index.php";
    public static final String APP_API_URL = API_BASE_URL + "/app_api.php";
    public static final String CLASSIC_API_URL = API_BASE_URL + "/api.php";
    public static final String CHAT_API_URL = API_BASE_URL + "/chat_api.php";
    public static final String PHONE_API_URL = API_BASE_URL + "/phone_api.php";
    public static final String CHAT_URL = API_BASE_URL + "/chat.php";
    public static final String CHAT_TRANSLATE_API_URL = API_BASE_URL + "/messages_translate_api.php";
    public static final String FEED_SHARE_API_URL = API_BASE_URL + "/feeds/share-api.php";
    public static final String FEED_SHARE_URL = API_BASE_URL + "/feeds/share.php";
    public static final String LOC_API_URL = API_BASE_URL + "/loc/loc-api.php";
    public static final String LOC_MAP_URL = API_BASE_URL + "/loc/map.php";
    public static final String ASSISTANT_AVATAR_URL = API_BASE_URL + "/uploads/avatars/u12.png";
    public static final String DEFAULT_AVATAR_URL = API_BASE_URL + "/assets/avatars/u0.png";
    public static final String FAMILY_DEFAULT_AVATAR_URL = API_BASE_URL + "/assets/avatars/f0.png";
    public static final String WRAPPER_PACKAGE_NAME = "org.jalnorix.phonewrapper";
    public static final String MESSENGER_UPDATE_MANIFEST_URL = API_BASE_URL + "/assets/app/cc_messenger_latest.json";
    public static final String THEME_STORAGE_BASE_URL = API_BASE_URL + "/storage/themes";
    /**
     * The theme index is built from THEME_STORAGE_BASE_URL, so changing the storage path also
     * moves the index.
     */
    public static final String THEME_INDEX_URL = THEME_STORAGE_BASE_URL + "/themes.json";

    private AppConfig() {
    }
}
