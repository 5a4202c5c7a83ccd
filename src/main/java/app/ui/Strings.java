/*
 * Maps the app's string resource IDs to fixed names for library code. The private constructor
 * keeps the class from being instantiated, so it serves only as a namespace of constants.
 */
package app.ui;

import de.selreto.android.avnc.R;

/**
 * String resources that the library code reads without naming the app's R class.
 */
public final class Strings {

    public static final int channel_name = R.string.channel_name;
    public static final int channel_description = R.string.channel_description;
    public static final int could_not_init_sc = R.string.could_not_init_sc;
    public static final int error_data_processing = R.string.error_data_processing;
    public static final int error_device_not_found = R.string.error_device_not_found;
    public static final int error_saving_data = R.string.error_saving_data;
    public static final int error_server_communication = R.string.error_server_communication;
    public static final int error_server_information = R.string.error_server_information;
    public static final int error_service_not_available = R.string.error_service_not_available;
    public static final int error_voucher_no_match = R.string.error_voucher_no_match;
    public static final int license = R.string.license;
    public static final int license_preq_check = R.string.license_preq_check;
    public static final int system_overlay_not_found = R.string.system_overlay_not_found;
    /**
     * ErrorDialog.showError uses this as the text of its only button.
     */
    public static final int button_ok = R.string.button_ok;

    private Strings() {
    }
}
