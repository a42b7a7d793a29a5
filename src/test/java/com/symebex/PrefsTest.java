/*
 * Robolectric test of the preferences screen and of how its price per distance reaches the new
 * trip form. prefs looks up the preference fragment. The test validates a price, picks a currency
 * and leaves the screen. It then opens a form whose start is set from the device location and
 * checks the price hint that results from the stored rate and the route distance.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.symebex.activity.ListActivity;
import com.symebex.activity.NewActivity;
import com.symebex.activity.PrefsActivity;
import com.symebex.widget.AddressTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PrefsTest extends AppTest {

    private static PreferenceFragment prefs(PrefsActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefsFragment);
    }

    @Test
    public void aNewUsersFirstPriceIsValidatedAndADecimalCommaReachesTheNewTripDefault() throws Exception {
        ListActivity list = signIn("gp", googleAccount("g-42", "gina@example.org", "Gina Google"));
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceFragment fragment = prefs(activity);
        ListPreference currency = (ListPreference) fragment.findPreference(activity.getString(R.string.prefKeyCurrency));
        // More than ten currencies are offered.
        assertTrue(currency.getEntryValues().length > 10);

        // nothing stored yet: the price shows the form's default and is validated
        EditTextPreference price = (EditTextPreference) fragment.findPreference(activity.getString(R.string.prefKeyDriverPricePerUnit));
        // With nothing stored, the summary starts with 0, the form's default.
        assertTrue(price.getSummary().toString().startsWith("0 "));
        // The change listener rejects a non-number with a toast and accepts a decimal comma;
        // setText then stores the accepted value, as the dialog would.
        assertTrue(!price.getOnPreferenceChangeListener().onPreferenceChange(price, "ten"));
        assertEquals(activity.getString(R.string.notValidDecimalNumber), ShadowToast.getTextOfLatestToast());
        assertTrue(price.getOnPreferenceChangeListener().onPreferenceChange(price, "35,5"));
        price.setText("35,5");

        currency.setValue("CHF");
        // The price summary follows the newly chosen currency.
        assertTrue(price.getSummary().toString().endsWith("CHF"));
        activity.onBackPressed();
        // Leaving with back reports RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());

        NewTripTest.locateDevice(48.1, 11.5);
        NewActivity form = Robolectric.buildActivity(NewActivity.class).setup().get();
        await(() -> form.getDetailsFragment() != null && form.findViewById(R.id.startAddress) != null);
        ((AddressTextView) form.findViewById(R.id.endAddress)).setAddress(NewTripTest.place("B", 48.28, 11.5));
        AddressTextView start = form.findViewById(R.id.startAddress);
        ((android.view.ViewGroup) start.getParent()).getChildAt(1).performClick();
        await(() -> form.getDetailsFragment().getRoute() != null);
        // 35.5 per 100 km (or miles) over the route, rounded
        double units = form.getDetailsFragment().getRoute().getDistance() / (FormatUtils.isUsOrUkLocale() ? 1.609344 : 1) / 1000;
        // The route distance in metres is divided by 1.609344 in US or UK locales and then by
        // 1000, which gives kilometres or miles. For a 20 km route, 35.5 * 20 / 100 = 7.1, which
        // rounds to 7; the cast to double turns it into the text 7.0, the form the hint takes.
        String expected = String.valueOf((double) Math.round(35.5 * units / 100));
        await(() -> expected.equals(String.valueOf(((android.widget.EditText) form.findViewById(R.id.price)).getHint())));
    }
}
