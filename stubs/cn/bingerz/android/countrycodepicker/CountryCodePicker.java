/*
 * Stand-in for cn.bingerz.android.countrycodepicker.CountryCodePicker (the picker library is not
 * served by any registry): opens a list of countries and their calling codes; the chosen
 * CountryCode comes back to the caller's onActivityResult under REQUEST_CODE, in the extra
 * EXTRA_COUNTRY_CODE.
 */
package cn.bingerz.android.countrycodepicker;

import android.app.Activity;
import android.content.Intent;

public class CountryCodePicker {
    public static final String EXTRA_COUNTRY_CODE = "country_code";
    public static final int REQUEST_CODE = 604;

    public void startPicker(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CountryCodePickerActivity.class), REQUEST_CODE);
    }
}
