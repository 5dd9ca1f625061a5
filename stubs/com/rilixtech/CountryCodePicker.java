/** Stand-in for the rilixtech CountryCodePicker library (not served by any registry): a country picker view. */
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the selected country as "CN +86". A tap opens a list of the regions libphonenumber knows,
 * sorted by name; picking one selects it. isValid() checks the registered number field against the
 * selected region.
 */
public class CountryCodePicker extends TextView {

    private static final String FALLBACK_REGION = "CN";

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    private String selectedNameCode;
    private TextView phoneNumberTextView;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        String region = locale == null ? "" : locale.getCountry();
        selectCountry(isSupported(region) ? region : FALLBACK_REGION);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickerDialog();
            }
        });
    }

    /** Remembers the field whose text isValid() checks. */
    public void registerPhoneNumberTextView(TextView textView) {
        this.phoneNumberTextView = textView;
    }

    /** Selects the country of the region code (e.g. "CN"); unknown codes are ignored. */
    public void setDefaultCountryUsingNameCode(String nameCode) {
        if (nameCode == null) {
            return;
        }
        String region = nameCode.toUpperCase(Locale.ROOT);
        if (isSupported(region)) {
            selectCountry(region);
        }
    }

    /** The dial code of the selected country without the plus, e.g. "86". */
    public String getSelectedCountryCode() {
        return String.valueOf(phoneNumberUtil.getCountryCodeForRegion(selectedNameCode));
    }

    /** The region code of the selected country, e.g. "CN". */
    public String getSelectedCountryNameCode() {
        return selectedNameCode;
    }

    /** Whether the registered field holds a valid number of the selected region. */
    public boolean isValid() {
        if (phoneNumberTextView == null) {
            return false;
        }
        try {
            Phonenumber.PhoneNumber number =
                    phoneNumberUtil.parse(phoneNumberTextView.getText().toString(), selectedNameCode);
            return phoneNumberUtil.isValidNumberForRegion(number, selectedNameCode);
        } catch (NumberParseException e) {
            return false;
        }
    }

    private boolean isSupported(String region) {
        return region != null && phoneNumberUtil.getSupportedRegions().contains(region);
    }

    private void selectCountry(String region) {
        selectedNameCode = region;
        setText(region + " +" + phoneNumberUtil.getCountryCodeForRegion(region));
    }

    private void showPickerDialog() {
        final List<String> regions = new ArrayList<String>(phoneNumberUtil.getSupportedRegions());
        final Collator collator = Collator.getInstance();
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(displayName(a), displayName(b));
            }
        });
        String[] labels = new String[regions.size()];
        for (int i = 0; i < regions.size(); i++) {
            String region = regions.get(i);
            labels[i] = displayName(region) + " (+" + phoneNumberUtil.getCountryCodeForRegion(region) + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectCountry(regions.get(which));
                    }
                })
                .show();
    }

    private static String displayName(String region) {
        return new Locale("", region).getDisplayCountry();
    }
}
