/*
 * Holds, as char arrays, the names of string resources, two settings keys, two licence-check type
 * names and two messages. Callers turn each into a String with new String(...). The arrays are
 * public and writable, so a change to one is seen by every later lookup.
 */
package dfc.core.niocore;

/**
 * Names of the string resources and settings this game ships, and the texts of the licence
 * checks. Read through new String(Consts.kX).
 */
public final class Consts {
    // String resources
    public static final char[] kOkId = "ok".toCharArray();
    public static final char[] kYesId = "yes".toCharArray();
    public static final char[] kNoId = "no".toCharArray();
    public static final char[] kArchiveNameId = "archive_name".toCharArray();
    public static final char[] kArchiveDirectoryId = "archive_directory".toCharArray();
    public static final char[] kArchiveMetadataId = "archive_metadata".toCharArray();
    public static final char[] kArchiveUrlId = "archive_url_2d".toCharArray();
    public static final char[] kArchiveDefaultUrlId = "archive_default_url".toCharArray();
    public static final char[] kCancelRequestId = "cancel_request".toCharArray();
    public static final char[] kConnectionFailedId = "connection_failed".toCharArray();
    public static final char[] kDownloadRequestId = "download_request".toCharArray();
    public static final char[] kDownloadRequestHeaderId = "download_request_header".toCharArray();
    public static final char[] kLoadingResourceId = "resource_loading".toCharArray();
    public static final char[] kWaitRequestId = "wait_request".toCharArray();
    public static final char[] kCheckUpdatesId = "check_updates".toCharArray();
    public static final char[] kNoResourcesId = "no_resources".toCharArray();
    public static final char[] kRetryId = "retry".toCharArray();
    public static final char[] kExitId = "exit".toCharArray();
    public static final char[] kDownloadFailedId = "download_failed".toCharArray();
    /**
     * BuyDialog uses these for its title and message, the signature text replacing the buy text,
     * and for its Buy button. It uses kExitId for its other button.
     */
    public static final char[] kBuyTitleId = "buy_title".toCharArray();
    public static final char[] kBuyMessageId = "buy_message".toCharArray();
    public static final char[] kSignatureFailedId = "signature_failed".toCharArray();
    public static final char[] kBuyId = "buy".toCharArray();

    // Build settings and HC settings
    public static final char[] kBuildVersion = "BUILD_VERSION".toCharArray();
    public static final char[] kActivationUrl = "ACT_URL".toCharArray();

    // Licence checks
    public static final char[] kDefenseTypeAMarket = "amarket".toCharArray();
    public static final char[] kDefenseTypeHero = "hero".toCharArray();
    /**
     * Unlike the names above, these two hold the message text itself rather than a resource name.
     */
    public static final char[] kActivationNoConnection =
            "No internet connection. Connect to the internet to activate the game.".toCharArray();
    public static final char[] kAMarketActivationCreateAccount =
            "The store could not check the licence. Add a store account on this device and try again.".toCharArray();

    /**
     * No instances; only the static fields are used.
     */
    private Consts() {
    }
}
