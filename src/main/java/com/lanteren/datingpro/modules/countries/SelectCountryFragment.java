/*
 * Chains three spinners: a chosen country loads its regions and a chosen region loads its cities,
 * each list fetched by a post to the site. load fills a spinner, keeps the row keys in the
 * spinner's tag and picks the preselected row, then calls select itself; select stores the value
 * and starts the next load, so the whole chain runs down from the country list once the view is
 * made. The chosen values live in three fields that the getters read. User picks arrive in
 * onItemSelected, which calls select only when the row differs from the stored value.
 */
package com.lanteren.datingpro.modules.countries;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lanteren.api.ApiClient;
import com.lanteren.api.handlers.ApiResponseHandler;
import com.lanteren.application.util.Utils;
import com.lanteren.datingpro.R;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Country, region and city lists from the site. Starts from the "country_code", "region_id" and
 * "city_id" arguments; each choice loads the next list. With the "optional" argument each list
 * starts with an empty row, which chooses none.
 */
public class SelectCountryFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Hold the preselection from the arguments at first and, after each choice, the chosen value
     * that the getters hand out.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    private boolean optional = false;

    private Spinner countries;
    private Spinner regions;
    private Spinner cities;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the defaults stay: no country preselected and no empty row.
        Bundle args = getArguments();
        if (args != null) {
            countryCode = args.getString("country_code", "");
            regionId = args.getInt("region_id", 0);
            cityId = args.getInt("city_id", 0);
            optional = args.getBoolean("optional", false);
        }
        View view = inflater.inflate(R.layout.fragment_select_country, container, false);
        countries = (Spinner) view.findViewById(R.id.country);
        regions = (Spinner) view.findViewById(R.id.region);
        cities = (Spinner) view.findViewById(R.id.city);
        countries.setOnItemSelectedListener(this);
        regions.setOnItemSelectedListener(this);
        cities.setOnItemSelectedListener(this);
        // Only the country list is requested here; regions and cities load as the chain of
        // selections runs down.
        load(countries, "countries/countries", new RequestParams(), "code", countryCode);
        return view;
    }

    /**
     * Fills the list with the site's rows, choosing the row whose key is selected, else the first.
     */
    private void load(final Spinner spinner, String method, RequestParams params, final String key, final String selected) {
        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // A "data" entry that is not a list counts as no rows, so the spinner ends up
                // empty.
                List<Map<String, Object>> rows = response.get("data") instanceof List ? (List<Map<String, Object>>) response.get("data") : new ArrayList<Map<String, Object>>();
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                // Stays 0 when no row matches, so the first row is chosen, which is the empty row
                // in optional mode.
                int position = 0;
                if (optional) {
                    keys.add("");
                    names.add(spinner.getContext().getString(R.string.text_any));
                }
                for (Map<String, Object> row : rows) {
                    // Checked before the add, so keys.size() is the index this row is about to
                    // get; e.g. in optional mode the third site row matches at index 3.
                    if (Utils.toString(row.get(key)).equals(selected)) {
                        position = keys.size();
                    }
                    keys.add(Utils.toString(row.get(key)));
                    names.add(Utils.toString(row.get("name")));
                }
                // The tag holds the keys in step with the shown names, so select and
                // onItemSelected can map a position back to its key.
                spinner.setTag(keys);
                spinner.setAdapter(new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, names));
                spinner.setSelection(position, false);
                // An empty list passes -1, so select stores the empty value and still loads the
                // next level with it. A country without regions therefore clears regions and
                // cities through the same chain.
                select(spinner, keys.isEmpty() ? -1 : position);
            }
        });
    }

    /**
     * Takes the row at position (-1: none) and loads the list below it.
     */
    private void select(Spinner spinner, int position) {
        // Reads the key list that load stored in the tag, so select may only run after load has
        // filled this spinner.
        String value = position < 0 ? "" : ((List<String>) spinner.getTag()).get(position);
        RequestParams params = new RequestParams();
        // The level is found by comparing object identity with the fields. Any spinner other than
        // the country and region lists counts as the city list, where the chain ends.
        if (spinner == countries) {
            countryCode = value;
            params.put("country_code", value);
            // regionId still holds the preselected or earlier choice, so the matching region row
            // is chosen again when the new list contains it.
            load(regions, "countries/regions", params, "id", String.valueOf(regionId));
        } else if (spinner == regions) {
            regionId = Utils.toInt(value);
            params.put("region_id", value);
            load(cities, "countries/cities", params, "id", String.valueOf(cityId));
        } else {
            cityId = Utils.toInt(value);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The list's own report of the row that load already took is left out.
        String current = parent == countries ? countryCode : String.valueOf(parent == regions ? regionId : cityId);
        if (!((List<String>) parent.getTag()).get(position).equals(current)) {
            select((Spinner) parent, position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getCityId() {
        return cityId;
    }
}
