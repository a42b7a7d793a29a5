/*
 * Static helpers that turn times, distances, durations, currencies, addresses and coordinates into
 * display strings, and that map Google People data, Facebook profile JSON and group JSON into the
 * app's model objects. The date helpers build on one another: formatDate, formatTimeOnly and
 * formatDateTime wrap a millisecond instant in a Calendar for a named zone, and the day formatters
 * join a weekday abbreviation with the device's localized date or time pattern. Brace tokens of
 * the form {name:value} are built by buildToken and are read, removed or expanded by extractToken,
 * removeToken and replaceTimezoneTokens. addRefinement stores a distance or coordinate note in an
 * Address's extras, and formatAddress later puts that note in front of the address text. The
 * static fields are a country list, a currency code array and compiled regex patterns, all set
 * once.
 */
package com.symebex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.Profile;
import com.symebex.geo.GeoMath;
import com.symebex.model.Status;
import com.symebex.model.trip.ride.GeoPoint;
import com.symebex.profile.UserProfile;

import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.Photo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class FormatUtils
 * A collection of static utility methods for formatting times, addresses, etc.
 */
public class FormatUtils {
    /**
     * Despite the name, the result holds no time of day: it is the weekday abbreviation ("EE")
     * followed by the localized date with its year stripped. Both formatters take the calendar's
     * own time zone, so the weekday and date match the zone the Calendar was built in, not the
     * device zone.
     */
    public static String formatDayAndTime(Calendar time, Context context, Locale locale) {
        DateFormat days = new SimpleDateFormat("EE", locale);
        days.setTimeZone(time.getTimeZone());

        DateFormat dateFormat = getDateFormatWithoutYear(context, locale);
        dateFormat.setTimeZone(time.getTimeZone());

        return days.format(time.getTime()) + " " + dateFormat.format(time.getTime());
    }

    /**
     * Countries whose addresses put the feature or building name before the street; formatAddress
     * reads this list to pick the order.
     */
    private final static List<String> featureFirstCountries = Arrays.asList("US", "AU", "FR", "GB", "HK", "IE", "IN", "NZ", "PH", "PK", "SG", "LK", "TH");

    /**
     * Math.round on a Double returns a long, so 2.5 gives "3" and -2.5 gives "-2"; a null value
     * throws on unboxing.
     */
    public static String roundToString(Double value) {
        return Long.valueOf(Math.round(value)).toString();
    }

    public static String formatRoundedWithUnit(Double value, String unit) {
        return roundToString(value) + " " + unit;
    }

    /**
     * The date part is today's, and seconds and milliseconds stay at the current instant's values;
     * only the hour and minute are set before formatting with the device's 12- or 24-hour time
     * format.
     */
    public static String formatTimeOfDay(int hour, int minute, Context context) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);

        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return timeFormat.format(cal.getTime());
    }

    /**
     * Uses the device's time pattern but the Calendar's time zone, so the same instant reads
     * differently for Calendars in different zones.
     */
    public static String formatTime(Calendar time, Context context) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        timeFormat.setTimeZone(time.getTimeZone());

        return timeFormat.format(time.getTime());
    }

    /**
     * The pattern has no seconds and the zone is forced to UTC, so the output always has the shape
     * yyyy-MM-ddTHH:mm+0000; Locale.US keeps the digits ASCII whatever the device locale.
     */
    public static String formatIso8601(long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
        iso8601Format.setTimeZone(timeZone);

        return iso8601Format.format(calendar.getTime());
    }

    /**
     * Builds a one-line address as refinement, then building and street in a country-dependent
     * order, then city, then province (only for some countries), then the country code. Example
     * with feature "B", street "S", locality "C", admin area "P", country "US": "B S, C, P, US";
     * in a country outside featureFirstCountries without a province rule the middle reads "S B,
     * C". With nothing to show it falls back to "(lat lng)".
     */
    public static String formatAddress(Address address) {
        if(address == null) return null;

        StringBuilder sb = new StringBuilder();

        String country = address.getCountryCode();
        String province = address.getAdminArea() != null ? address.getAdminArea() : "";
        // City falls back to the sub-admin area when there is no locality, and may then still be
        // null; appendIfPresent skips null values.
        String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
        String street = address.getThoroughfare() != null ? address.getThoroughfare() : "";
        // The feature name is dropped when it merely repeats the city, street or province, so a
        // geocoder result whose feature is just the street name does not print the street twice.
        String building = address.getFeatureName() != null && !address.getFeatureName().equals(city) && !address.getFeatureName().equals(street) && !address.getFeatureName().equals(province) ? address.getFeatureName() : "";
        // The "refinement" extra is the note written by addRefinement, such as a distance or
        // coordinates, and is placed first.
        String refinement = address.getExtras() != null && address.getExtras().containsKey("refinement") ? 
                address.getExtras().getString("refinement") : "";

        sb.append(refinement);

        if(featureFirstCountries.contains(country)) {
            appendIfPresent(" ", building, sb);

            // Skips the street when the building text already contains it. An empty street is
            // contained in every string, so it is also skipped here, which has no visible effect
            // because appendIfPresent would ignore it anyway.
            if(!building.contains(street)) {
                appendIfPresent(" ", street, sb);
            }
        } else {
            appendIfPresent(" ", street, sb);
            appendIfPresent(" ", building, sb);
        }

        // With neither building nor street, the city follows the refinement after a plain space
        // rather than a comma, e.g. "35m from C" instead of "35m from, C".
        appendIfPresent(building.isEmpty() && street.isEmpty() ? " " : ", ", city, sb);

        // Only these country codes get the province after the city; elsewhere the admin area is
        // read but not shown.
        if("US".equals(country) || "CA".equals(country) || "RU".equals(country) ||
                "BR".equals(country) || "AU".equals(country) || "CN".equals(country) ||
                "IN".equals(country)) {
            appendIfPresent(", ", province, sb);
        }
        appendIfPresent(", ", country, sb);

        // Reached only when every part was null or empty, for example an Address built by
        // toAddress with no name; the coordinates then stand in as the text.
        if(sb.length() == 0)
            sb.append(formatCoordinates(address.getLatitude(), address.getLongitude()));

        return sb.toString();
    }

    /**
     * The returned formatter comes from the device's short date setting unless the locale is
     * cs_CZ. Callers that need a pattern string rely on it being a SimpleDateFormat.
     */
    private static DateFormat getLocalizedDateFormat(Context context, Locale locale) {
        // Czech uses a fixed pattern
        if("cs_CZ".equals(locale.toString())) {
            // Constructed without a locale argument, so month and day digits follow the device
            // default locale rather than the requested one.
            return new SimpleDateFormat("d.M.yyyy");
        } else {
            return android.text.format.DateFormat.getDateFormat(context);
        }
    }

    /**
     * Common currencies offered right after the locale's own currency and ahead of the full list
     * in addCurrencies.
     */
    public static final String[] CURRENCY_CODES = {
            "USD", "EUR", "GBP", "INR", "RUB",
            "CAD", "AUD", "BRL", "JPY", "CNY"
    };

    /**
     * Fills two caller-owned lists in parallel, so index i of currencyStrings is the label for
     * index i of currencyCodes. Order is the locale's currency, then CURRENCY_CODES, then Bitcoin,
     * then, on KitKat and later, every other currency the platform knows. Entries are appended,
     * and the contains checks also see anything the lists already held.
     */
    @SuppressLint("NewApi")
    public static void addCurrencies(List<String> currencyStrings, List<String> currencyCodes) {
        Locale locale = Locale.getDefault();

        // first put the default currency for the current locale
        if(locale.getCountry() != null) {
            try {
                // Currency.getInstance throws IllegalArgumentException for a locale without a
                // supported country, such as a language-only locale; that case is ignored and the
                // list simply starts with the common currencies.
                addCurrency(Currency.getInstance(locale), currencyStrings, currencyCodes);
            } catch(IllegalArgumentException ignore) {}
        }
        // then some common currencies
        for(String currencyCode : Arrays.asList(CURRENCY_CODES)) {
            Currency currency = Currency.getInstance(currencyCode);
            // add only once, the locale's currency might also be one of these
            if(!currencyCodes.contains(currencyCode)) {
                addCurrency(currency, currencyStrings, currencyCodes);
            }
        }

        // Bitcoin
        currencyStrings.add("BTC     Bitcoin");
        currencyCodes.add("BTC");

        // then all others
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Currency.getAvailableCurrencies exists only from API 19, hence the version guard and
            // the NewApi suppression.
            for(Currency currency : Currency.getAvailableCurrencies()) {
                if(!currencyCodes.contains(currency.getCurrencyCode())) {
                    addCurrency(currency, currencyStrings, currencyCodes);
                }
            }
        }
    }

    /**
     * Label format is the code left-padded to five characters, three spaces, then the capitalized
     * display name, matching the hand-written Bitcoin entry. Below KitKat the name part is empty,
     * so only the padded code shows.
     */
    @SuppressLint("NewApi")
    private static void addCurrency(Currency currency,
                                    List<String> currencyStrings,
                                    List<String> currencyCodes) {
        String currencyLabel =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? capitalize(currency.getDisplayName()) : "";
        currencyStrings.add(String.format("%-5s   %s", currency.getCurrencyCode(), currencyLabel));
        currencyCodes.add(currency.getCurrencyCode());
    }

    /**
     * Shorthand for formatRelativeDayInLocale with the default locale and the noun forms of
     * "today" and "tomorrow".
     */
    public static String formatRelativeDay(int dayDelta, String timeZoneId, Context context) {
        return formatRelativeDayInLocale(dayDelta, timeZoneId, context, Locale.getDefault(), false);
    }

    /**
     * dayDelta 0 and 1 map to the today and tomorrow strings, adjective or noun forms per
     * formatAdjective. Any other delta, including negatives, moves the current moment in the given
     * zone by that many days and prints it with formatDayAndTime, e.g. delta 2 gives the weekday
     * and date two days from now.
     */
    public static String formatRelativeDayInLocale(int dayDelta, String timeZoneId, Context context, Locale locale, boolean formatAdjective) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));

        switch(dayDelta) {
            default:
                time.add(Calendar.DAY_OF_MONTH, dayDelta);
                return formatDayAndTime(time, context, locale);
            case 0:
                return context.getString(formatAdjective ? R.string.todayAdjective : R.string.today);
            case 1:
                return context.getString(formatAdjective ? R.string.tomorrowAdjective : R.string.tomorrow);
        }
    }

    /**
     * Returns count labels for consecutive days starting at startingDayDelta; (0, 3) yields today,
     * tomorrow and the formatted day after. A negative count throws NegativeArraySizeException.
     */
    public static String[] formatRelativeDays(int startingDayDelta, int count, String timeZoneId, Context context) {
        String[] strings = new String[count];
        for(int i = 0; i < count; ++i) {
            strings[i] = formatRelativeDay(startingDayDelta + i, timeZoneId, context);
        }

        return strings;
    }

    /**
     * Maps one group object onto a Status: "id" becomes the code and "name" the label. optString
     * yields an empty string for absent keys, so these setters never receive null from a missing
     * field.
     */
    private static Status parseGroup(JSONObject json) {
        Status group = new Status();
        group.setCode(json.optString("id"));
        group.setLabel(json.optString("name"));
        group.setDetail(json.optString("description"));
        group.setDetail(json.optString("icon"));

        try {
            // getJSONObject throws when "cover" is absent, so a group without a cover simply keeps
            // no cover source.
            JSONObject coverJson = json.getJSONObject("cover");
            if(coverJson != null) {
                group.setDetail(coverJson.optString("source"));
            }
        } catch(JSONException ignore) {
        }

        return group;
    }

    /**
     * Reads the "data" array of the response. A null argument, a missing or non-array "data"
     * entry, or an empty array all give an empty list, and array elements that are not JSON
     * objects are skipped one by one without aborting the rest.
     */
    public static List<Status> parseGroups(JSONObject json) {
        List<Status> groups = new ArrayList<>();
        if(json != null) {
            try {
                JSONArray arr = json.getJSONArray("data");
                if(arr != null && arr.length() != 0) {
                    for(int i = 0; i < arr.length(); ++i) {
                        try {
                            groups.add(parseGroup(arr.getJSONObject(i)));
                        } catch(JSONException ignore) {
                        }
                    }
                }
            } catch(JSONException ignore) {
            }
        }

        return groups;
    }

    /**
     * Subtracts the current epoch time in whole minutes, so a past utcMinutes gives a negative
     * result. The current value is truncated, not rounded, toward the start of the minute.
     */
    public static int minutesUntil(int utcMinutes) {
        return utcMinutes - Long.valueOf(System.currentTimeMillis()/60000L).intValue();
    }

    private static DateFormat getDefaultDateFormat(Context context) {
        return getDateFormatWithoutYear(context, Locale.getDefault());
    }

    /**
     * Takes the localized pattern and deletes each year letter together with at most one
     * neighbouring non-letter on each side; a '.' before the year is kept. "M/d/yyyy" becomes
     * "M/d", while the Czech "d.M.yyyy" becomes "d.M.". The cast needs the platform format to be a
     * SimpleDateFormat.
     */
    private static DateFormat getDateFormatWithoutYear(Context context, Locale locale) {
        SimpleDateFormat df =
                (SimpleDateFormat) getLocalizedDateFormat(context, locale);

        String format = df.toPattern();
        format = format.replaceAll("[^A-Za-z\\.]?[Yy][^A-Za-z]?","");
        df = new SimpleDateFormat(format, locale);

        return df;
    }

    /**
     * Takes the first name, gender and photo whose metadata is marked primary and ignores the
     * rest. A gender other than "male" or "female" is stored as null.
     */
    public static UserProfile parseGooglePerson(Person person, String accountName) {
        UserProfile profile = new UserProfile();
        profile.setUserAccountProvider("gp");
        if(accountName != null) {
            profile.setUserAccountName(accountName);
        }
        // Drops the first seven characters of the resource name, i.e. the "people/" prefix of a
        // People API resource name, leaving the bare id.
        profile.setUserId(person.getResourceName().substring(7));

        if(person.getNames() != null) {
            for(Name name : person.getNames()) {
                if(name.getMetadata() != null && Boolean.TRUE.equals(name.getMetadata().getPrimary())) {
                    profile.setDisplayName(name.getDisplayName());
                    profile.setSalutation(name.getGivenName());
                    break;
                }
            }
        }

        if(person.getGenders() != null) {
            for (Gender g : person.getGenders()) {
                if (g.getMetadata() != null && Boolean.TRUE.equals(g.getMetadata().getPrimary())) {
                    String gender = "male".equals(g.getValue()) ? "male" :
                            ("female".equals(g.getValue()) ? "female" : null);
                    profile.setGender(gender);
                    break;
                }
            }
        }

        if(person.getPhotos() != null) {
            for(Photo image : person.getPhotos()) {
                if(image.getMetadata() != null && Boolean.TRUE.equals(image.getMetadata().getPrimary())) {
                    profile.setImageUrl(image.getUrl());
                    break;
                }
            }
        }

        // Age ranges are merged so the oldest reported range wins: "21+" always overwrites, "18 -
        // 20" overwrites anything but "21+", and "18-" is set only when nothing is set yet. For
        // example [LESS_THAN_EIGHTEEN, TWENTY_ONE_OR_OLDER] ends as "21+".
        if(person.getAgeRanges() != null) {
            for(com.google.api.services.people.v1.model.AgeRangeType range : person.getAgeRanges()) {
                switch(range.getAgeRange()) {
                    case "LESS_THAN_EIGHTEEN":
                        if(profile.getAgeRange() == null) {
                            profile.setAgeRange("18-");
                        }
                        break;
                    case "EIGHTEEN_TO_TWENTY":
                        if(!"21+".equals(profile.getAgeRange())) {
                            profile.setAgeRange("18 - 20");
                        }
                        break;
                    case "TWENTY_ONE_OR_OLDER":
                        profile.setAgeRange("21+");
                        break;
                }
            }
        }

        return profile;
    }

    /**
     * Maps Graph API user JSON onto a UserProfile. The account name is the e-mail when present,
     * otherwise the numeric id. The image does not come from the JSON but from the SDK's current
     * Profile, requested at 250x250.
     */
    public static UserProfile parseFacebookProfile(JSONObject userData) {
        UserProfile profile = new UserProfile();
        profile.setUserAccountProvider("fb");
        profile.setUserAccountName(
                userData.has("email") ? userData.optString("email") : userData.optString("id")
        );

        profile.setProfileUrl(userData.optString("link"));
        profile.setUserId(userData.optString("id"));
        profile.setSalutation(userData.optString("first_name"));
        profile.setDisplayName(userData.optString("name"));

        String gender = userData.optString("gender");
        String profileGender = "male".equals(gender) ? "male" : ("female".equals(gender) ? "female" : null);
        profile.setGender(profileGender);

        if(Profile.getCurrentProfile() != null) {
            Uri imageUri = Profile.getCurrentProfile().getProfilePictureUri(250, 250);
            if(imageUri != null) {
                profile.setImageUrl(imageUri.toString());
            }
        }

        // Joins the "name" of each language entry with ", ", e.g. two entries give "A, B". When
        // "languages" is missing the JSONException is swallowed and the preferred language is left
        // unset.
        JSONArray langArray = null;
        try {
            langArray = userData.getJSONArray("languages");
            for(int i = 0; i < langArray.length(); ++i) {
                profile.setPreferredLanguage((i == 0 ? "" : profile.getPreferredLanguage() + ", ") + ((JSONObject) langArray.get(i)).optString("name"));
            }
        } catch (JSONException e) {
        }

        // Builds the range text from whichever bounds exist: {"min":21} gives "21+", {"max":17}
        // gives "17-", both give "18 - 20" style text. optString returns "" for an absent key,
        // which is why emptiness is the test.
        JSONObject ageRange = userData.optJSONObject("age_range");

        if(ageRange != null) {
            String minAge = ageRange.optString("min");
            String maxAge = ageRange.optString("max");

            boolean hasMin = minAge != null && !minAge.isEmpty();
            boolean hasMax = maxAge != null && !maxAge.isEmpty();

            if(hasMin && hasMax) {
                profile.setAgeRange(minAge + " - " + maxAge);
            } else if(hasMin) {
                profile.setAgeRange(minAge + "+");
            } else if(hasMax) {
                profile.setAgeRange(maxAge + "-");
            }
        }

        return profile;
    }

    public static boolean uses24HourFormat(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * Compares three-letter country codes of the default locale against the US. When the platform
     * has no three-letter code for the locale it answers true, so US units are the fallback.
     */
    public static boolean isUsLocale() {
        try {
            return Locale.getDefault().getISO3Country().equals(Locale.US.getISO3Country());
        } catch(MissingResourceException e) {
            return true; // default to US locale
        }
    }

    /**
     * Same test as isUsLocale but also accepts the UK; formatDistance uses it to choose miles,
     * with true as the fallback on a missing three-letter code.
     */
    public static boolean isUsOrUkLocale() {
        try {
            String countryCode = Locale.getDefault().getISO3Country();

            return countryCode.equals(Locale.US.getISO3Country()) ||
                    countryCode.equals(Locale.UK.getISO3Country());
        } catch(MissingResourceException e) {
            return true; // default to US locale
        }
    }

    public static boolean isFemale(UserProfile profile) {
        return profile != null && "female".equals(profile.getGender());
    }

    public static boolean isMale(UserProfile profile) {
        return profile != null && "male".equals(profile.getGender());
    }

    /**
     * Expands every {pttz:<seconds>+<zone id>} token into formatDateTime text for that instant in
     * that zone, seconds being multiplied by 1000. The search restarts from the start of the text
     * after each replacement, which works because the replaced token is gone. The token body must
     * hold a decimal integer and a '+'-separated zone id, otherwise parsing throws.
     */
    public static String replaceTimezoneTokens(String text, Context context) {
        if( text == null ) {
            return null;
        }

        int start = text.indexOf("{pttz:");
        int end = text.indexOf('}', start+6);

        while(start != -1 && end != -1) {
            String timeZoneToken = text.substring(start+6, end);
            String[] toks = timeZoneToken.split("\\+");
            String localTimeString = formatDateTime(Integer.parseInt(toks[0]) * 1000L,
                    toks[1], context);

            text = text.substring(0, start) + localTimeString + text.substring(end+1);

            start = text.indexOf("{pttz:");
            end = text.indexOf('}', start+6);
        }

        return text;
    }

    /**
     * Produces the "{name:value}" form that extractToken, removeToken and replaceTimezoneTokens
     * look for; buildToken("a", "42") gives "{a:42}".
     */
    public static String buildToken(String tokenName, String tokenValue) {
        return '{' + tokenName + ":" + tokenValue + '}';
    }

    /**
     * Rewrites the size query parameters of Google-hosted and Facebook Graph image URLs to 250
     * pixels; any other URL, including null, is returned unchanged.
     */
    public static String resizeImageUrl(String urlString) {
        if(urlString != null && urlString.contains("googleusercontent.com")) {
            return urlString.replaceAll("sz=\\d+", "sz=250");
        } else if( urlString != null && urlString.contains("graph.facebook.com") ) {
            return urlString.replaceAll("height=\\d+&width=\\d+", "height=250&width=250");
        } else {
            return urlString;
        }
    }

    public static String formatDayWithDefaultLocale(Calendar time, Context context) {
        return formatDayAndTime(time, context, Locale.getDefault());
    }

    /**
     * Captures, lazily, the text after ": " up to the first "<br>", " local time" or the end of
     * the string, keeping that terminator in group 2 so the replacement can put it back.
     */
    private static final Pattern localTimeSuffixPattern =
            Pattern.compile(": (.*?)((<br>)|($)|( local time))");

    /**
     * Wraps the captured value in bold HTML: "Start: 10:00 local time" becomes "Start:
     * <b>10:00</b> local time".
     */
    public static String emphasizeLabel(String label) {
        return localTimeSuffixPattern.matcher(label).replaceAll(": <b>$1</b>$2");
    }

    /**
     * Removes only the first "{name:...}" token, up to the first '}' after its prefix; text
     * without such a token comes back unchanged.
     */
    public static String removeToken(String tokenName, String text) {
        if(text == null) return null;

        String startToken = '{' + tokenName + ':';
        int startTokenIndex = text.indexOf(startToken);
        int endTokenIndex = text.indexOf('}', startTokenIndex+startToken.length());

        if(startTokenIndex != -1 && endTokenIndex != -1) {
            String before = text.substring(0, startTokenIndex);
            String after = text.substring(endTokenIndex+1);
            text = before + after;
        }

        return text;
    }

    /**
     * Matches a single digit followed by "star" or "stars", so "4 stars" becomes "<b>4 stars</b>";
     * in "10 stars" only the "0 stars" part is matched.
     */
    private static final Pattern starsPattern = Pattern.compile("(\\d stars?)");
    public static String emphasizeStars(String label) {
        return starsPattern.matcher(label).replaceAll("<b>$1</b>");
    }

    /**
     * Matches the "<n>m from " or "<n>ft from " prefix that addRefinement produces and
     * formatAddress places in front, so removing it leaves the plain address.
     */
    private static final Pattern distancePattern = Pattern.compile("(\\d+(m|ft) from )");
    public static String removeDistancePrefix(String label) {
        return distancePattern.matcher(label).replaceFirst("");
    }

    /**
     * Rounds both coordinates to five decimal places, e.g. 12.3456789 becomes 12.34568.
     */
    public static GeoPoint locationToLatLng(Location loc) {
        if(loc == null) return null;

        GeoPoint latLng = new GeoPoint();
        latLng.setLat(Math.round(loc.getLatitude()*100000)/100000.);
        latLng.setLon(Math.round(loc.getLongitude()*100000)/100000.);

        return latLng;
    }

    /**
     * Returns null unless both coordinates are set. The name goes into the feature name, so
     * formatAddress shows it as the building part, or the coordinates when the name is empty.
     */
    public static Address toAddress(GeoPoint latLng, String name) {
        if(latLng == null || latLng.getLat() == null || latLng.getLon() == null) return null;

        Address address = new Address(Locale.getDefault());
        address.setLatitude(latLng.getLat());
        address.setLongitude(latLng.getLon());
        address.setFeatureName(name);

        return address;
    }

    public static GeoPoint addressToLatLng(Address address) {
        if(address == null) return null;

        GeoPoint latLng = new GeoPoint();
        latLng.setLat(address.getLatitude());
        latLng.setLon(address.getLongitude());

        return latLng;
    }

    /**
     * month is zero-based as in Calendar, so 0 is January. The time-of-day fields keep the current
     * moment's values, which only matters near a zone's day boundary.
     */
    public static String formatDateFromParts(int year, int month, int day, Context context) {
        Calendar time = Calendar.getInstance();
        time.set(year, month, day);

        return formatDayAndDate(time, context);
    }

    /**
     * Unlike formatDayAndTime this keeps the year: weekday abbreviation plus the full localized
     * date, both in the calendar's zone.
     */
    public static String formatDayAndDate(Calendar time, Context context) {
        DateFormat days = new SimpleDateFormat("EE", Locale.getDefault());
        days.setTimeZone(time.getTimeZone());

        DateFormat dateFormat = getLocalizedDateFormat(context, Locale.getDefault());
        dateFormat.setTimeZone(time.getTimeZone());

        return days.format(time.getTime()) + " " + dateFormat.format(time.getTime());
    }

    public static String formatDateAndTimeFromParts(int year, int month, int day, int hour, int minute, Context context) {
        return formatDateFromParts(year, month, day, context) + " " + formatTimeOfDay(hour, minute, context);
    }

    /**
     * Splits the instant into fields in the device's default zone and re-joins them as full date
     * plus time of day.
     */
    public static String formatFullDateTime(long time, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        return formatDateAndTimeFromParts(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                context);
    }

    /**
     * Shortens the text for recent instants: same local day gives only the time, fewer than seven
     * whole days apart gives weekday and time, same year gives the yearless date and time,
     * otherwise the full date and time. The seven-day test counts UTC day boundaries between the
     * two millisecond values, not local days. Instants in the future also land in the weekday
     * branch when under seven days ahead.
     */
    public static String formatRelativeTime(long time, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        long curTime = System.currentTimeMillis();
        Calendar curCalendar = Calendar.getInstance();
        curCalendar.setTimeInMillis(curTime);

        String timeAsString = formatTime(calendar, context);
        if(calendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == curCalendar.get(Calendar.DAY_OF_YEAR)) {
            return timeAsString;
        } else if(curTime/86400000L - time/86400000L < 7) {
            return new SimpleDateFormat("EE", Locale.getDefault()).format(calendar.getTime()) + " " + timeAsString;
        } else if(calendar.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR)) {
            return getDefaultDateFormat(context).format(calendar.getTime()) + " " + timeAsString;
        } else {
            return formatFullDateTime(time, context);
        }
    }

    /**
     * distance is in metres. Values whose integer division by 100 is zero, i.e. between -99 and
     * 99, give an empty string. 2500 gives "2.5" followed by the km string without a space; in US
     * or UK locales 1609 gives "1.0 " plus the miles string. forceSign adds a '+' flag to the
     * format so positive values show their sign.
     */
    public static String formatDistance(Integer distance, boolean forceSign, Context context) {
        if(distance == null) return "";

        if(distance/100 == 0) return "";
        if(isUsOrUkLocale()) {
            return String.format("%" + (forceSign ? "+" : "") + ".1f %s", distance /1000./ 1.609344, context.getString(R.string.miles));
        } else {
            return String.format("%" + (forceSign ? "+" : "") + ".1f%s", distance /1000., context.getString(R.string.km));
        }
    }

    /**
     * duration is in seconds and is rounded to whole minutes before splitting into days, hours and
     * minutes. 5430 becomes 91 minutes and prints "1h 31min"; 90000 becomes 1500 minutes and
     * prints "1d 1h 0min". Anything under 30 seconds in magnitude returns an empty string.
     */
    public static String formatDuration(Integer duration, boolean forceSign) {
        if(duration == null) return "";

        int absDuration = Long.valueOf(Math.round(Math.abs(duration) / 60.)).intValue();
        if(absDuration == 0) return "";
        int minutes = absDuration % 60;
        int hours = (absDuration / 60) % 24;
        int days = absDuration / 1440;

        String sign = "";
        if(duration != 0) {
            if(Math.signum(duration) < 0) sign = "-";
            else {
                sign = forceSign ? "+" : "";
            }
        }

        return String.format("%s%s%s%dmin", sign,
                days > 0 ? days + "d " : "",
                hours > 0 ? hours + "h " : "",
                minutes);
    }

    /**
     * profile must not be null, since its gender is read directly. An unknown or missing gender
     * gives both pronouns joined by a slash.
     */
    public static String formatPossessivePronoun(UserProfile profile, Context context) {
        context.getString(R.string.hisHer);
        if("male".equals(profile.getGender())) {
            return context.getString(R.string.his);
        } else if("female".equals(profile.getGender())) {
            return context.getString(R.string.her);
        } else {
            return context.getString(R.string.his) + "/" + context.getString(R.string.her);
        }
    }

    /**
     * A known timeLexicallyStr short-circuits to the date plus a word for the part of day, the
     * bare date, or the exact date and time; an unknown value falls through to range formatting.
     * Otherwise a same-day range prints "date start - end" and a multi-day range prints both full
     * date-times, with the recurrence text appended in either case.
     */
    public static String formatTimeRange(long rangeStart, long rangeEnd, String timeZoneId, String timeLexicallyStr, String timeEveryDaysOfWeekStr, Integer timeEveryUntil, Context context) {
        String daysStr;

        if(timeLexicallyStr != null && !timeLexicallyStr.isEmpty()) {
            switch(timeLexicallyStr) {
                case "midnight":
                    return formatDate(rangeStart, timeZoneId, context) + " " + context.getString(R.string.timeLexically_midnight);
                case "night":
                    return formatDate(rangeStart, timeZoneId, context) + " " + context.getString(R.string.timeLexically_night);
                case "morning":
                    return formatDate(rangeStart, timeZoneId, context) + " " + context.getString(R.string.timeLexically_morning);
                case "noon":
                    return formatDate(rangeStart, timeZoneId, context) + " " + context.getString(R.string.timeLexically_noon);
                case "afternoon":
                    return formatDate(rangeStart, timeZoneId, context) + " " + context.getString(R.string.timeLexically_afternoon);
                case "evening":
                    return formatDate(rangeStart, timeZoneId, context) + " " + context.getString(R.string.timeLexically_evening);
                case "anytime":
                    return formatDate(rangeStart, timeZoneId, context);
                case "accurately":
                    return formatDateTime(rangeStart, timeZoneId, context);
            }
        }

        StringBuilder days = new StringBuilder();
        if(timeEveryDaysOfWeekStr != null && !timeEveryDaysOfWeekStr.isEmpty()) {
            days.append(" ");
            days.append(context.getString(R.string.andThenEvery));
            days.append(" ");

            // timeEveryDaysOfWeekStr holds the digits of Calendar day constants, Sunday being 1
            // and Saturday 7, so "246" lists Monday, Wednesday and Friday. Sunday is listed first
            // when the device locale starts its week on Sunday and last otherwise.
            if(Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY && timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.SUNDAY))) {
                days.append(context.getString(R.string.weekSunday));
                days.append(", ");
            }
            if(timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.MONDAY))) {
                days.append(context.getString(R.string.weekMonday));
                days.append(", ");
            }
            if(timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.TUESDAY))) {
                days.append(context.getString(R.string.weekTuesday));
                days.append(", ");
            }
            if(timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.WEDNESDAY))) {
                days.append(context.getString(R.string.weekWednesday));
                days.append(", ");
            }
            if(timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.THURSDAY))) {
                days.append(context.getString(R.string.weekThursday));
                days.append(", ");
            }
            if(timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.FRIDAY))) {
                days.append(context.getString(R.string.weekFriday));
                days.append(", ");
            }
            if(timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.SATURDAY))) {
                days.append(context.getString(R.string.weekSaturday));
                days.append(", ");
            }
            if(Calendar.getInstance().getFirstDayOfWeek() != Calendar.SUNDAY && timeEveryDaysOfWeekStr.contains(String.valueOf(Calendar.SUNDAY))) {
                days.append(context.getString(R.string.weekSunday));
                days.append(", ");
            }
            // Drops the trailing ", " left by the last listed day.
            days.delete(days.length()-2, days.length());

            if(timeEveryUntil != null) {
                days.append(" ");
                days.append(context.getString(R.string.until));
                days.append(" ");
                // timeEveryUntil is in seconds, converted to milliseconds for formatDate.
                days.append(formatDate(timeEveryUntil*1000L, timeZoneId, context));
            }

            daysStr = days.toString();
        } else {
            daysStr = "";
        }

        String startTimeStr = formatDate(rangeStart, timeZoneId, context);
        // The comparison is on the formatted date text, so both instants count as the same day
        // when they print the same date in the given zone.
        if(startTimeStr.equals(formatDate(rangeEnd, timeZoneId, context))) {
            return startTimeStr + " " + formatTimeOnly(rangeStart, timeZoneId, context) + " - " + formatTimeOnly(rangeEnd, timeZoneId, context) + daysStr;
        } else {
            return formatDateTime(rangeStart, timeZoneId, context) + " - " + formatDateTime(rangeEnd, timeZoneId, context) + daysStr;
        }
    }

    public static String formatDateTime(long time, String timeZoneId, Context context) {
        return formatDate(time, timeZoneId, context) + " " + formatTimeOnly(time, timeZoneId, context);
    }

    public static String formatDate(long time, String timeZoneId, Context context) {
        // An unknown zone id makes TimeZone.getTimeZone return GMT, so the text is then in GMT
        // rather than failing. The output has a weekday but no year.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(time);
        return formatDayWithDefaultLocale(calendar, context);
    }

    public static String formatTimeOnly(long time, String timeZoneId, Context context) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(time);
        return formatTime(calendar, context);
    }

    /**
     * Always moves to the next multiple strictly above number: (12, 5) gives 15 and (10, 5) also
     * gives 15, not 10. A unit of zero throws ArithmeticException.
     */
    public static int roundUpToMultiple(int number, int unit) {
        return (number/unit+1)*unit;
    }

    /**
     * Puts the separator only between parts, never before the first one, and skips null or empty
     * parts entirely; formatAddress depends on this to avoid leading commas.
     */
    protected static void appendIfPresent(String separator, String string, StringBuilder sb) {
        if(string != null && !string.isEmpty()) {
            if(sb.length() > 0) {
                sb.append(separator);
            }

            sb.append(string);
        }
    }

    /**
     * Scales the bitmap so its shorter side relative to the target fills the target, then crops
     * the centre. A 200x100 source into 50x50 is wider than the target, scales to 100x50 and crops
     * from x = 25; a 100x200 source scales to 50x100 and crops from y = 25.
     */
    public static Drawable centerCropDrawable(BitmapDrawable drawable, int width, int height, Context context) {
        Bitmap bitmap = drawable.getBitmap();
        float targetAspectRatio = (float) width / height;

        Bitmap croppedBitmap;
        if((float) bitmap.getWidth() / bitmap.getHeight() < targetAspectRatio) {
            // tall
            bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight()*width/bitmap.getWidth(), true);
            int yOffset = (bitmap.getHeight() - height)/2;
            croppedBitmap = Bitmap.createBitmap(bitmap, 0, yOffset, bitmap.getWidth(), height);
        } else {
            // wide
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*height/bitmap.getHeight(), height, true);
            int xOffset = (bitmap.getWidth() - width)/2;
            croppedBitmap = Bitmap.createBitmap(bitmap, xOffset, 0, width, bitmap.getHeight());
        }

        return new BitmapDrawable(context.getResources(), croppedBitmap);
    }

    /**
     * Only the first character is upper-cased, using US rules so the result does not depend on the
     * device locale. An empty string throws StringIndexOutOfBoundsException.
     */
    public static String capitalize(String text) {
        if(text == null) return null;
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }

    /**
     * Concatenates the boxed coordinates directly, so unset values print as "null";
     * formatCoordinates gives the same shape for raw values.
     */
    public static String formatLatLng(GeoPoint latLng) {
        return "(" + latLng.getLat() + " " + latLng.getLon() + ")";
    }

    private static String formatCoordinates(Double lat, Double lng) {
        return "(" + lat + " " + lng + ")";
    }

    /**
     * Distances are treated as metres, as the conversion to feet by 0.3048 shows. Beyond 1000 the
     * refinement is the location's own coordinates; between 20 and 1000 it is "<n>ft from" in a US
     * locale or "<n>m from" elsewhere, e.g. 35.4 gives "35m from"; at 20 or less the address
     * extras are left untouched. Setting extras replaces any bundle the address already had.
     */
    public static void addRefinement(Address address, Location location) {
        double distance = GeoMath.equirectangularDistance(address.getLatitude(), address.getLongitude(),
            location.getLatitude(), location.getLongitude());
        if(distance > 1000.) {
            String refinement = formatCoordinates(location.getLatitude(), location.getLongitude());
            Bundle bundle = new Bundle();
            bundle.putString("refinement", refinement);
            address.setExtras(bundle);
        } else if(distance > 20.) {
            final String refinement;
            if(isUsLocale())
                refinement = Math.round(distance / 0.3048) + "ft from";
            else
                refinement = Math.round(distance) + "m from";
            Bundle bundle = new Bundle();
            bundle.putString("refinement", refinement);
            address.setExtras(bundle);
        }
    }

    /**
     * Returns the text between "{name:" and the next '}', e.g. extractToken("a", "x{a:42}y") gives
     * "42"; it gives null for null text or when the token is missing or unclosed.
     */
    public static String extractToken(String tokenName, String text) {
        if(text == null) return null;

        String startToken = '{' + tokenName + ':';
        int startTokenIndex = text.indexOf(startToken);
        int endTokenIndex = text.indexOf('}', startTokenIndex+startToken.length());

        if(startTokenIndex != -1 && endTokenIndex != -1) {
            return text.substring(startTokenIndex + startToken.length(), endTokenIndex);
        } else {
            return null;
        }
    }
}
