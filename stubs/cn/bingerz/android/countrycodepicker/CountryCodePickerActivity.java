/*
 * Stand-in for the picker screen of cn.bingerz.android.countrycodepicker (not served by any
 * registry): a list of countries, named in the user's language and sorted by name, with a filter
 * field; a tap returns the CountryCode with RESULT_OK.
 */
package cn.bingerz.android.countrycodepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds the list once in onCreate from CODES, naming each region in the first configured locale
 * and sorting by that locale's Collator. The field all keeps that sorted list, while shown backs
 * the adapter and is refilled on every filter edit by a case-insensitive name match or a match on
 * the "+code" text. Regions that share a code, such as US and CA with "1", both stay. A tap reads
 * shown at the tapped position, so it resolves against the filtered list.
 */
public class CountryCodePickerActivity extends Activity {
    /** Region and calling code. */
    static final String[][] CODES = {
            {"CN", "86"}, {"HK", "852"}, {"MO", "853"}, {"TW", "886"}, {"US", "1"}, {"CA", "1"},
            {"MX", "52"}, {"BR", "55"}, {"AR", "54"}, {"CL", "56"}, {"CO", "57"}, {"PE", "51"},
            {"GB", "44"}, {"IE", "353"}, {"DE", "49"}, {"FR", "33"}, {"IT", "39"}, {"ES", "34"},
            {"PT", "351"}, {"NL", "31"}, {"BE", "32"}, {"LU", "352"}, {"CH", "41"}, {"AT", "43"},
            {"DK", "45"}, {"SE", "46"}, {"NO", "47"}, {"FI", "358"}, {"IS", "354"}, {"PL", "48"},
            {"CZ", "420"}, {"SK", "421"}, {"HU", "36"}, {"RO", "40"}, {"BG", "359"}, {"GR", "30"},
            {"HR", "385"}, {"SI", "386"}, {"RS", "381"}, {"UA", "380"}, {"BY", "375"}, {"LT", "370"},
            {"LV", "371"}, {"EE", "372"}, {"RU", "7"}, {"KZ", "7"}, {"TR", "90"}, {"IL", "972"},
            {"SA", "966"}, {"AE", "971"}, {"QA", "974"}, {"KW", "965"}, {"EG", "20"}, {"MA", "212"},
            {"ZA", "27"}, {"NG", "234"}, {"KE", "254"}, {"IN", "91"}, {"PK", "92"}, {"BD", "880"},
            {"LK", "94"}, {"NP", "977"}, {"JP", "81"}, {"KR", "82"}, {"MN", "976"}, {"VN", "84"},
            {"TH", "66"}, {"MY", "60"}, {"SG", "65"}, {"ID", "62"}, {"PH", "63"}, {"KH", "855"},
            {"MM", "95"}, {"LA", "856"}, {"AU", "61"}, {"NZ", "64"}};

    private final List<CountryCode> shown = new ArrayList<>();
    private final List<CountryCode> all = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        for (String[] c : CODES) {
            all.add(new CountryCode(c[0], c[1], new Locale("", c[0]).getDisplayCountry(locale)));
        }
        Collator collator = Collator.getInstance(locale);
        all.sort((a, b) -> collator.compare(a.name, b.name));
        shown.addAll(all);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText filter = new EditText(this);
        filter.setSingleLine(true);
        filter.setHint(android.R.string.search_go);
        ListView list = new ListView(this);
        ArrayAdapter<CountryCode> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shown);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(shown.get(position)));
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String q = s.toString().trim().toLowerCase(locale);
                shown.clear();
                for (CountryCode c : all) {
                    if (q.isEmpty() || c.name.toLowerCase(locale).contains(q) || c.getCode().contains(q)) {
                        shown.add(c);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        root.addView(filter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    void pick(CountryCode code) {
        setResult(RESULT_OK, new Intent().putExtra(CountryCodePicker.EXTRA_COUNTRY_CODE, code));
        finish();
    }
}
