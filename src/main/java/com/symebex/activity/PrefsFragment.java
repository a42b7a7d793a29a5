/*
 * Edits settings kept in a per-session shared-preferences file named by AppSession, building the
 * screen from R.xml.preferences and the currency list from FormatUtils. While resumed, it listens
 * for changes and refreshes each summary: the chosen entry for lists, the text for edit fields,
 * and the two prices with the currency code added. onResume also gives the price fields a distance
 * unit in their titles and a decimal check, then runs the change handler for every stored key so
 * all summaries are current.
 */
package com.symebex.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.symebex.AppSession;
import com.symebex.FormatUtils;
import com.symebex.R;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

/**
 * Fragment that contains the Preference View
 *
 */
public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Accepts a value only if it parses as a double after commas become dots. "2,50" is tested as
   * "2.50" and accepted, but the stored value keeps the comma. "abc" is rejected with a toast, and
   * returning false blocks the change.
   */
  private final Preference.OnPreferenceChangeListener decimalValidator = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
      boolean result = true;
      try {
        String newValueStr = newValue.toString().replace(',', '.');
        Double.valueOf(newValueStr);
      } catch (NumberFormatException e) {
        result = false;
        Toast.makeText(PrefsFragment.this.getActivity(), PrefsFragment.this.getString(R.string.notValidDecimalNumber), Toast.LENGTH_LONG).show();
      }
      return result;
    }
  };

  /**
   * Fills the list from FormatUtils. If the stored value equals the currencyUndefined string, the
   * first code becomes both value and default.
   */
  private void populateCurrencyEntries(ListPreference currencyPreference) {
    List<String> entries = new ArrayList<>();
    List<String> entryValues = new ArrayList<>();
    FormatUtils.addCurrencies(entries, entryValues);

    currencyPreference.setEntries(entries.toArray(new String[0]));
    currencyPreference.setEntryValues(entryValues.toArray(new String[0]));
    if (getString(R.string.currencyUndefined).equals(currencyPreference.getValue())) {
      currencyPreference.setValue(entryValues.get(0));
      currencyPreference.setDefaultValue(entryValues.get(0));
    }
  }

  /**
   * Sets a summary such as "2.5 EUR". Currency.getInstance accepts only known ISO codes; any other
   * stored text is appended unchanged.
   */
  private void updatePriceSummary(EditTextPreference preference) {
    ListPreference currPreference = (ListPreference) findPreference(getString(R.string.prefKeyCurrency));
    String currency = currPreference.getValue();
    try {
      currency = Currency.getInstance(currency).getCurrencyCode();
    } catch (IllegalArgumentException e) {
      // not a known currency code, use text as is
    }
    preference.setSummary(preference.getText() + " " + currency);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String sessionUniqueId = AppSession.getInstance().getPreferencesName();
    // The file name is set before the XML is added, so the preferences read and write the
    // session's file.
    getPreferenceManager().setSharedPreferencesName(sessionUniqueId);
    addPreferencesFromResource(R.xml.preferences);
    ListPreference currencyPreference = (ListPreference) findPreference(getString(R.string.prefKeyCurrency));
    populateCurrencyEntries(currencyPreference);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so no changes are handled while paused.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    // AppSession gets the application context on every resume.
    AppSession.getInstance().setContext(getActivity().getApplicationContext());
    super.onResume();

    // Miles get a leading space here and km does not, so the title reads "...per" + " miles" or
    // "...per" + km.
    String unit = FormatUtils.isUsOrUkLocale() ? " " + getString(R.string.miles) : getString(R.string.km);
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    ListPreference currencyPreference = (ListPreference) findPreference(getString(R.string.prefKeyCurrency));
    String currency = currencyPreference.getValue();

    Map<String, ?> preferences = getPreferenceScreen().getSharedPreferences().getAll();
    // Only keys already present in the stored preferences get the unit title and the decimal
    // validator. Both price keys are, since their XML default is stored when the screen is built.
    for (String preferenceKey : preferences.keySet()) {
      if (preferenceKey.equals(getString(R.string.prefKeyRiderPricePerUnit))) {
        EditTextPreference riderPricePerUnitPreference = (EditTextPreference) findPreference(preferenceKey);
        String title = getString(R.string.offeredPricePer) + unit;
        riderPricePerUnitPreference.setTitle(title);
        riderPricePerUnitPreference.setDialogTitle(title + " " + getString(R.string.in) + " " + currency);
        riderPricePerUnitPreference.setOnPreferenceChangeListener(decimalValidator);
      }
      if (preferenceKey.equals(getString(R.string.prefKeyDriverPricePerUnit))) {
        EditTextPreference driverPricePerUnitPreference = (EditTextPreference) findPreference(preferenceKey);
        String title = getString(R.string.requestedPricePer) + unit;
        driverPricePerUnitPreference.setTitle(title);
        driverPricePerUnitPreference.setDialogTitle(title + " " + getString(R.string.in) + " " + currency);
        driverPricePerUnitPreference.setOnPreferenceChangeListener(decimalValidator);
      }
      // Runs the change handler for each stored key so the summaries match the stored values.
      onSharedPreferenceChanged(getPreferenceScreen().getSharedPreferences(), preferenceKey);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys without a preference on this screen give null, and none of the instanceof branches
    // runs.
    Preference updatedPref = findPreference(key);

    if (updatedPref instanceof ListPreference) {
      ListPreference listPref = (ListPreference) updatedPref;
      updatedPref.setSummary(listPref.getEntry());
    }

    else if (updatedPref instanceof CheckBoxPreference) {
      CheckBoxPreference boxPref = (CheckBoxPreference) updatedPref;
      // Re-applies the stored checked state to the checkbox.
      boxPref.setChecked(boxPref.isChecked());
    }

    else if (updatedPref instanceof EditTextPreference) {
      EditTextPreference editTextPref = (EditTextPreference) updatedPref;
      editTextPref.setSummary(editTextPref.getText());
    }

    // A currency change refreshes both price summaries. A price change refreshes its own,
    // replacing the plain text summary set above with one that has the currency added.
    if (key.equals(getString(R.string.prefKeyCurrency))) {
      EditTextPreference riderPricePreference = (EditTextPreference) findPreference(getString(R.string.prefKeyRiderPricePerUnit));
      updatePriceSummary(riderPricePreference);
      EditTextPreference driverPricePreference = (EditTextPreference) findPreference(getString(R.string.prefKeyDriverPricePerUnit));
      updatePriceSummary(driverPricePreference);
    }
    if (key.equals(getString(R.string.prefKeyRiderPricePerUnit))) {
      EditTextPreference riderPricePreference = (EditTextPreference) findPreference(getString(R.string.prefKeyRiderPricePerUnit));
      updatePriceSummary(riderPricePreference);
    }
    if (key.equals(getString(R.string.prefKeyDriverPricePerUnit))) {
      EditTextPreference driverPricePreference = (EditTextPreference) findPreference(getString(R.string.prefKeyDriverPricePerUnit));
      updatePriceSummary(driverPricePreference);
    }
  }
}
