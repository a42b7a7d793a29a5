/*
 * Robolectric tests of FormatUtils' static helpers, run under the en-US qualifiers so that
 * locale-dependent output, such as miles and the first currency, is fixed. They cover
 * brace-delimited tokens, time ranges with lexical times and repeats, distances and durations,
 * address texts, currency lists, relative day names and the parsing of Facebook group JSON. Many
 * expected strings are built from other FormatUtils calls rather than literals, so those tests
 * check how the pieces are combined rather than each format on its own.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;

import com.symebex.model.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FormatUtilsTest {
    /**
     * Resources resolve under the class's en-US qualifiers.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tokensAreBuiltReadAndRemovedOnceEach() {
        // Two tokens with the same key check that each helper acts on the first one only.
        String text = "Pickup " + FormatUtils.buildToken("pt4a", "1000") + " then " + FormatUtils.buildToken("pt4a", "2000");
        assertEquals("1000", FormatUtils.extractToken("pt4a", text));
        // Only the first token is removed, and the spaces that surrounded it remain as a double
        // space.
        assertEquals("Pickup  then {pt4a:2000}", FormatUtils.removeToken("pt4a", text));
        // A key that does not appear gives null.
        assertNull(FormatUtils.extractToken("pttz", text));
        assertEquals("rated <b>4 stars</b>", FormatUtils.emphasizeStars("rated 4 stars"));
        // a time zone token becomes the date and time in that zone
        String zoned = FormatUtils.replaceTimezoneTokens("at {pttz:0+UTC}, {pttz:3600+Etc/GMT-1}", context);
        assertEquals("at " + FormatUtils.formatDateTime(0, "UTC", context) + ", "
                + FormatUtils.formatDateTime(3600000L, "Etc/GMT-1", context), zoned);
        // An unclosed token is left unchanged.
        assertEquals("{pttz:1", FormatUtils.replaceTimezoneTokens("{pttz:1", context));
    }

    @Test
    public void timeRangesShowTheDateOnceWithinADayAndNameTheRepeats() {
        long start = 1796385600000L; // 2026-12-03 12:00 UTC
        // Within one day the date is written once, followed by the two times.
        String sameDay = FormatUtils.formatTimeRange(start, start + 3600000L, "UTC", null, null, null, context);
        assertEquals(FormatUtils.formatDate(start, "UTC", context) + " " + FormatUtils.formatTimeOnly(start, "UTC", context)
                + " - " + FormatUtils.formatTimeOnly(start + 3600000L, "UTC", context), sameDay);
        // An end one day later, 86400000 ms, writes the full date and time for both ends.
        String twoDays = FormatUtils.formatTimeRange(start, start + 86400000L, "UTC", null, null, null, context);
        assertTrue(twoDays.startsWith(FormatUtils.formatDateTime(start, "UTC", context) + " - "));
        // With a lexical time and equal start and end, the date is followed by the localized word
        // instead of times.
        assertEquals(FormatUtils.formatDate(start, "UTC", context) + " " + context.getString(R.string.timeLexically_morning),
                FormatUtils.formatTimeRange(start, start, "UTC", "morning", null, null, context));
        // The until argument is in seconds, and the expected text formats it as 1797000000000 ms.
        String repeated = FormatUtils.formatTimeRange(start, start + 3600000L, "UTC", null, "26", 1797000000, context);
        assertTrue(repeated, repeated.endsWith(" " + context.getString(R.string.andThenEvery) + " "
                + context.getString(R.string.weekMonday) + ", " + context.getString(R.string.weekFriday) + " "
                + context.getString(R.string.until) + " " + FormatUtils.formatDate(1797000000000L, "UTC", context)));
    }

    @Test
    public void distancesAndDurationsAreRoundedWithTheirUnits() {
        // 99 m falls below the shown threshold and gives an empty string; 10000 m shows as 6.2
        // miles under en-US, and the flag adds a plus sign.
        assertEquals("", FormatUtils.formatDistance(99, false, context));
        assertEquals("6.2 miles", FormatUtils.formatDistance(10000, false, context));
        assertEquals("+6.2 miles", FormatUtils.formatDistance(10000, true, context));
        // 29 s gives an empty string, and 90061 s = 86400 + 3600 + 60 + 1 shows as 1d 1h 1min with
        // the seconds dropped.
        assertEquals("", FormatUtils.formatDuration(29, false));
        assertEquals("1h 0min", FormatUtils.formatDuration(3600, false));
        assertEquals("1d 1h 1min", FormatUtils.formatDuration(90061, false));
        // With the flag set, -300 s shows as -5min.
        assertEquals("-5min", FormatUtils.formatDuration(-300, true));
        // Rounding 30 up to a multiple of 10 gives 40, so an exact multiple still goes up one
        // step.
        assertEquals("40", String.valueOf(FormatUtils.roundUpToMultiple(30, 10)));
    }

    private static Address address(String country) {
        // The feature, street, city and state are filled so that the country code alone decides
        // the order.
        Address address = new Address(Locale.US);
        address.setCountryCode(country);
        address.setLocality("Springfield");
        address.setAdminArea("Illinois");
        address.setThoroughfare("Main St");
        address.setFeatureName("12 Main St");
        address.setLatitude(39.8);
        address.setLongitude(-89.6);
        return address;
    }

    @Test
    public void addressTextsFollowTheCountrysOrder() {
        // For US the order is feature, locality, admin area and country code.
        assertEquals("12 Main St, Springfield, Illinois, US", FormatUtils.formatAddress(address("US")));
        // For DE the thoroughfare comes before the feature, and the admin area is left out.
        assertEquals("Main St 12 Main St, Springfield, DE", FormatUtils.formatAddress(address("DE")));
        Address bare = new Address(Locale.US);
        bare.setLatitude(1.5);
        bare.setLongitude(2.5);
        // An address with no text fields falls back to its coordinates in parentheses.
        assertEquals("(1.5 2.5)", FormatUtils.formatAddress(bare));
        assertEquals("Springfield", FormatUtils.removeDistancePrefix("250m from Springfield"));
        // Converting a point to an address and back keeps the latitude.
        Address located = FormatUtils.toAddress(com.symebex.geo.GeoMath.createPoint(48.1, 11.5, false), "Home");
        assertEquals(48.1, FormatUtils.addressToLatLng(located).getLat(), 1e-9);
        // A null point gives a null address.
        assertNull(FormatUtils.toAddress(null, "nowhere"));
    }

    @Test
    public void currenciesStartWithTheLocalesAndAreListedOnce() {
        List<String> names = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        FormatUtils.addCurrencies(names, codes);
        // The en-US locale's currency comes first.
        assertEquals("USD", codes.get(0));
        // The code list has no duplicates, because its size equals the size of the set built from
        // it.
        assertEquals(codes.size(), new java.util.HashSet<>(codes).size());
        assertTrue(codes.contains("BTC"));
        // Names and codes are filled in parallel, one name per code.
        assertEquals(names.size(), codes.size());
    }

    @Test
    public void relativeDaysNameTodayAndTomorrow() {
        // Three labels are requested; the first two are today and tomorrow, and the third must not
        // be empty.
        String[] days = FormatUtils.formatRelativeDays(0, 3, "UTC", context);
        assertEquals(context.getString(R.string.today), days[0]);
        assertEquals(context.getString(R.string.tomorrow), days[1]);
        assertFalse(days[2].isEmpty());
        // With the flag set to true, day 1 gives the adjective form of tomorrow.
        assertEquals(context.getString(R.string.tomorrowAdjective), FormatUtils.formatRelativeDayInLocale(1, "UTC", context, Locale.US, true));
    }

    @Test
    public void facebookGroupsKeepTheirCoverOrIconAsImage() throws Exception {
        // The first group has both a cover and an icon, and the second has only an icon.
        List<Status> groups = FormatUtils.parseGroups(new JSONObject("{\"data\":[{\"id\":\"5\",\"name\":\"Commuters\",\"description\":\"d\","
                + "\"icon\":\"http://i/icon.png\",\"cover\":{\"source\":\"http://i/cover.png\"}},{\"id\":\"6\",\"name\":\"B\",\"icon\":\"http://i/b.png\"}]}"));
        assertEquals(2, groups.size());
        // The cover's source is chosen over the icon when both exist.
        assertEquals("http://i/cover.png", groups.get(0).getDetail());
        assertEquals("http://i/b.png", groups.get(1).getDetail());
        // Null input gives an empty list, not an exception.
        assertTrue(FormatUtils.parseGroups(null).isEmpty());
    }
}
