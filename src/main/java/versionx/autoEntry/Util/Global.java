/*
 * Gathers the app's shared constants as public static fields: key strings, short type and style
 * codes, two integer entry codes and user-facing message texts. Other classes read them by name
 * from this one class, which has no methods and no instance state.
 */
package versionx.autoEntry.Util;

public class Global {

    /**
     * Not final, so any code can reassign it at run time, and every later reader sees the new
     * value. The same holds for the other non-final fields here.
     */
    public static String BIZ_TYPE = "biz_type";

    /**
     * A static final String set from a literal is a compile-time constant, so Java copies its
     * value into each class that uses it. Changing it means recompiling those classes too.
     */
    public static final String VERSION_NUMBER = "Version_No";
    public static final String ACTION_NOTIIFCATION = "versionx.autoEntry.NOTIFICATION";
    public static final String UUID = "uuid";
    public static final String APP_NAME = "autoEntry";
    public static final String BIZ_PERSON_NAME = "biz_per_nm";
    public static final String BIZ_COMPANY_NAME = "biz_company_name";
    public static final String BIZ_COMPANY_IMG = "CompanyImg";
    public static final String BIZ_EXPIRY_DATE = "ExpDt";
    public static final String AREA_KEYS = "area_keys";
    public static final String BRANDING_MSG = "branding_msg";
    /**
     * The two entry codes, 2 here and 1 below, must stay different, or code comparing against them
     * could not tell the two entry kinds apart.
     */
    public static final int MANNUAL_ENTRY = 2;
    public static final int PASS_SCAN_QR_ENTRY = 1;
    public static final String GROUP_ID = "GroupId";
    public static final String GROUP_NAME = "GroupNm";
    public static final String DEVICE_ID = "Device_Id";
    public static final String BIZ_ID = "BizId";
    public static final String IS_PASSNO_REQUIRD = "pass_number";
    public static final String FAST_TRACK_ENTRY = "fast_track_entry";
    public static final String NORMAL_ENTRY = "normal_entry";
    public static final String SLOT_ENTRY = "slot_entry";
    public static final String MAXIMUM_OUT_TIME_CHECK = "maximum_out_time_check";
    public static String BLUETOOTH_SP = "Bluetooth";
    public static final String LOGIN_SP = "LoginSp_AutoEntry";

    public static final String DEVICE_NAME = "device_name";
    public static final String BLUETOOTH_ADDRESS = "bluetooth_address";
    private static final int IN_ENTRY_MISSED = 3;
    public static final String IS_IMAGE_REQUIRD = "img_req";
    public static final String IS_LOGGED_IN="IsLoggedIn";
    /**
     * Not final, unlike most keys here, so these two values can be changed while the app runs.
     */
    public static String QR_PN = "PN";
    public static String QR = "VEH";

    public static final String PRINT_SLIP_HEADER_TEXT = "print_slip_header_text";
    public static final String PRINT_SLIP_FOOTER_TEXT = "print_slip_footer_text";
    public static final String FASTTRACK_SELECTED_COMPANY = "FASTTRACK_SELECTED_COMPANY";
    public static final String FASTTRACK_SELECTED_AREA = "FASTTRACK_SELECTED_AREA";
    public static final String FASTTRACK_VEHICLE_DELETE_ACTION="recorded_vehicle_delete_action";

    /**
     * Message texts are mutable statics, so the shown wording can be replaced at run time for
     * every screen that reads them.
     */
    public static String SERVER_ERROR_MSG = "Server error! please try after some time";
    public static String NO_INTERNET_MSG = "No Internet Connection! Try again";

    /**
     * Codes in this group are compared as strings, so each value must stay unique within its
     * group. Two equal codes would match the same case.
     */
    public static final String TEXT_BOX = "tb";
    public static final String TEXT_AREA = "ta";
    public static final String DATE_FIELD = "dt";
    public static final String STAFF_FIELD = "st";
    public static final String HEADER_FIELD = "sep";
    public static final String IMAGE_FIELD = "img";
    public static final String TIME_GAP = "timeGap";
    public static final String THRESHOLD_TIME = "thr";
    public static final String DROP_DOWN = "dd";

    /**
     * The single-letter size codes follow the same rule and must differ from each other.
     */
    public static final String SIZE_MEDIUM = "M";
    public static final String SIZE_LARGE = "L";
    public static final String SIZE_NORMAL = "N";

    public static final String BOLD = "bold";
    public static final String ALIGN_LEFT = "align_left";
    public static final String ALIGN_CENTER = "align_center";
    public static final String RIGHT_ALIGN = "right_align";
    public static final String UNDERLINE = "underline";

    /**
     * These codes extend the field-type group above and need values distinct from it as well.
     */
    public static final String DATE_TIME_FIELD = "dtTm";
    public static final String NUMBER_FIELD = "num";
    public static final String TRACK_VEHICLES = "track_vehicles";
    public static final String AUTO_COMPLETE = "srch";
    public static final String TYP = "typ";

    public static final String LAST_ENTRY_KEY = "hisKey";

    public static final String LOGGED_IN_VERSION_CODE = "logged_in_version_code";

}
