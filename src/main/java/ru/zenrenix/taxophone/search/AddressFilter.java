/*
 * Filters, ranks and trims lists of suggested addresses returned by address search. Each filter
 * method takes a list and returns the entries that pass one test, such as city group, address
 * type, empty title, recognition, exact city or location, or allowed groups, and most of them log
 * how many passed; filterByArrivalMode chains the empty-title and recognition tests.
 * createAddressComparator builds a query-dependent ordering whose stages run in turn only while
 * the result is still 0, and it caches normalized strings in each address's details so later
 * comparisons in the same sort reuse them. limitToMax cuts a list to the configured maximum, and
 * sortByDistance orders a list by distance from a center point instead.
 */
package ru.zenrenix.taxophone.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.address.AddressParts;
import ru.zenrenix.taxophone.address.CompanyAddress;
import ru.zenrenix.taxophone.address.HeuristicAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.order.prefs.PrefFlags;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.utils.GeoItem;
import ru.zenrenix.taxophone.utils.TitledItem;
import ru.zenrenix.taxophone.utils.geo.GeoPoint;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;

/**
 * Every member is static, so the class keeps no per-instance state, but the comparator and
 * filterByCity write into the SuggestedAddress objects they are given.
 */
public class AddressFilter
{
    /**
     * Matches any character that is not alphanumeric, whitespace or a hyphen, so replacing matches
     * with "" strips punctuation, e.g. "Lenin St., 5" becomes "Lenin St 5".
     */
    private static final Pattern NON_ALPHANUMERIC_PATTERN = Pattern.compile("[^\\p{Alnum}\\s-]");
    /**
     * Only runs of two or more whitespace characters match, so single spaces stay as they are and
     * leading or trailing spaces are not trimmed.
     */
    private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\s{2,}");
    /**
     * Matches only a string that begins with lowercase letters followed by an uppercase letter;
     * group 1 is the lowercase run and group 2 is everything after it.
     */
    private static final Pattern CAMEL_CASE_PATTERN = Pattern.compile("^(\\p{Ll}+)(\\p{Lu}+.*)$");
    /**
     * The lazy group needs at least one character before the digits, e.g. "Moscow 12" gives group
     * 1 "Moscow " and "Tver3 Lenina" gives "Tver".
     */
    private static final Pattern DIGITS_SUFFIX_PATTERN = Pattern.compile("^(.+?)[\\d]+"); // текст до первой цепочки цифр в строке
    /**
     * Each single non-word character is a separator, so "Lenina, 5" splits into "Lenina", "" and
     * "5"; arrayContainsIgnoreCase never matches the empty token.
     */
    private static final Pattern NON_WORD_PATTERN = Pattern.compile("[\\W]");
    /**
     * Splits on one space only, so a double space in a title yields an empty element, and with
     * limit 0 trailing empty elements are dropped.
     */
    final static Pattern SPACE_PATTERN = Pattern.compile(" ");
    /**
     * These flags are static final and are read once, when the class is initialized, so settings
     * changed later do not affect filtering. groupFilterOn gates the group check in filterByCity.
     */
    private static final boolean groupFilterOn = SearchSettings.isFilterByCity();
    /**
     * Gates the street-contains-city check in filterByCity and, when off, enables the first
     * comparator stage that ranks titles containing the query's city word.
     */
    private static final boolean titleFilterOn = SearchSettings.isStrictSearchInGoogle();
    /**
     * Used by passesRecognitionFilter for unrecognized addresses in inside-city mode.
     */
    private static final boolean insideCityAllowed = PrefFlags.isAllowUnrecognizedRequiredAddresses();
    /**
     * Used by passesRecognitionFilter for unrecognized addresses in outside-city mode.
     */
    private static final boolean outsideCityAllowed = PrefFlags.isAllowUnrecognizedOptionalAddresses();
    /**
     * Used by passesTitleFilter to let empty titles through in inside-city mode.
     */
    private static final boolean emptyTitleAllowed = PrefFlags.isAllowEmptyRequiredAddresses();

    // Добавляет пробел между сочетанием строчных и заглавных букв
    // (для юзкейса birminghamGB)
    private static String splitCamelCase(String s)
    {
        // Null or empty input is returned unchanged.
        if (s == null || s.isEmpty())
            return s;

        // Only the first lower-to-upper boundary is split, and only when the string starts in
        // lowercase: "birminghamGB" becomes "birmingham GB", "abcDefGhi" becomes "abc DefGhi", and
        // "Main Street" is left unchanged.
        Matcher matcher = CAMEL_CASE_PATTERN.matcher(s);
        if (matcher.find() && matcher.groupCount() == 2)
            s = matcher.group(1) + " " + matcher.group(2);

        return s;
    }


    /**
     * Returns null for null input. When the list has no more entries than maxSearchedItemsCount,
     * the same list object is returned; otherwise a new list holds the first maxItems entries. For
     * example, 12 entries with a maximum of 10 gives a new list of entries 0 to 9.
     */
    static ArrayList<SuggestedAddress> limitToMax(ArrayList<SuggestedAddress> filtered)
    {
        if (filtered == null)
            return null;

        int maxItems = SearchSettings.maxSearchedItemsCount();
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        int capacity = filtered.size();
        if (capacity > maxItems)
        {
            for (int i = 0; i < maxItems && i < capacity; i++)
                result.add(filtered.get(i));
        }
        else
            result = filtered;

        return result;
    }

    /**
     * Wraps both coordinate pairs in GeoPoint and returns whatever GeoPoint.distanceTo gives from
     * the first point to the second.
     */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2)
    {
        GeoPoint startPoint = new GeoPoint(lat1, lng1);
        GeoPoint endPoint = new GeoPoint(lat2, lng2);
        return distanceBetweenPoints(startPoint, endPoint);
    }

    private static double distanceBetweenPoints(GeoPoint startPoint, GeoPoint endPoint)
    {
        return startPoint.distanceTo(endPoint);
    }

    //Извлекает название города
    static String extractCityName(String text)
    {
        // Never returns null: every path yields "" or a trimmed string, which lets
        // createAddressComparator call toUpperCase on the result directly.
        String result = "";
        if (text == null || text.isEmpty())
            return result;

        // в названии города для поиска бывают цифры,
        // тогда берем только часть до первой цепочки цифр
        boolean hasDigit = containsDigit(text);
        String cleanedText = text.trim();
        // The digit check runs on the raw text before ignored words are removed, so if the only
        // digits sit in removed words, the regex branch finds no digit run and the result is "".
        cleanedText = AddressSearchHelper.removeIgnoredWords(cleanedText);

        if (hasDigit)
        {
            if (cleanedText != null && !cleanedText.isEmpty())
            {
                Matcher matcher = DIGITS_SUFFIX_PATTERN.matcher(cleanedText);
                // Keeps the trimmed text before the first digit run, e.g. "Moscow 12" gives
                // "Moscow"; without any digit, the whole cleaned and trimmed text is used.
                if (matcher.find() && matcher.groupCount() == 1)
                {
                    String part1 = matcher.group(1);
                    if (part1 != null && !part1.isEmpty())
                        result = part1.trim();
                }
            }
        }
        else
        {
            if (cleanedText != null && !cleanedText.isEmpty())
                result = cleanedText.trim();
        }

        return result;
    }

    private static String normalizeTitle(String text)
    {
        // Null or empty input gives "", never null.
        if (text == null || text.isEmpty())
            return "";

        // Strips punctuation, then lowercases and collapses whitespace runs, e.g. "Lenin St.,  5"
        // becomes "lenin st 5". The result is not trimmed, so callers trim it themselves.
        String noSpecialCharsText = NON_ALPHANUMERIC_PATTERN.matcher(text).replaceAll("");
        Matcher multiSpaceMatcher = MULTI_SPACE_PATTERN.matcher(noSpecialCharsText.toLowerCase());
        return multiSpaceMatcher.replaceAll(" ");
    }

    // Сравнивает два адреса по заданному порядку городов.
    // 0 - не удалось определить порядок,
    // -1 - adr1 раньше, чем adr2.
    // 1 - adr1 позже, чем adr2.
    // влияет только на сортировку, фильтрацию не выполняет
    private static int compareByCityOrder(ArrayList<String> cityOrder, SuggestedAddress adr1, SuggestedAddress adr2)
    {
        // Caches the city, with ignored words removed, in details.label so later comparisons skip
        // that work. details must already be non-null here, which the comparator ensures before
        // calling.
        if (adr1.details.label == null)
            adr1.details.label = AddressSearchHelper.removeIgnoredWords(adr1.getCity());
        if (adr2.details.label == null)
            adr2.details.label = AddressSearchHelper.removeIgnoredWords(adr2.getCity());

        // When one label is null, the address with a non-empty label ranks first; when both are
        // missing or empty, the result is 0.
        if (adr1.details.label != null && adr2.details.label != null)
        {
            // Without an order list, there is no preference even when both labels exist.
            if (cityOrder == null || cityOrder.size() == 0)
                return 0;

            // The order list holds upper-case names (see buildSortedCityNames), so labels are
            // upper-cased for the lookup.
            int city1Idx = cityOrder.indexOf(adr1.details.label.toUpperCase());
            int city2Idx = cityOrder.indexOf(adr2.details.label.toUpperCase());

            // Listed cities come before unlisted ones, and a lower index comes first. With order
            // [KAZAN, MOSCOW], Moscow vs Omsk gives -1, Moscow vs Kazan gives 1 (1 > 0), and two
            // unlisted cities give 0.
            if (city1Idx != -1 && city2Idx == -1)
                return -1;
            else if (city2Idx != -1 && city1Idx == -1)
                return 1;
            else if (city1Idx != -1 && city1Idx > city2Idx)
                return 1;
            else if (city2Idx != -1 && city2Idx > city1Idx)
                return -1;
            else
                return 0;
        }
        else if (adr1.details.label != null && !adr1.details.label.equals(""))
            return -1;
        else if (adr2.details.label != null && !adr2.details.label.equals(""))
            return 1;
        else
            return 0;
    }

    /**
     * Returns false for a null list or a null or empty search; null entries are skipped.
     */
    public static boolean containsIgnoreCase(List<String> list, String search)
    {
        if (list != null && search != null && !search.isEmpty())
        {
            for (String listVal : list)
                if (listVal != null && listVal.equalsIgnoreCase(search))
                    return true;
        }
        return false;
    }

    /**
     * Same rule as containsIgnoreCase for arrays, so an empty search token never counts as a
     * match.
     */
    public static boolean arrayContainsIgnoreCase(String[] arr, String search)
    {
        if (arr != null && search != null && !search.isEmpty())
        {
            for (String arrVal : arr)
                if (arrVal != null && arrVal.equalsIgnoreCase(search))
                    return true;
        }
        return false;
    }

    /**
     * Character.isDigit accepts any Unicode decimal digit, not only ASCII 0 to 9.
     */
    private static boolean containsDigit(String str)
    {
        if (str == null || str.isEmpty())
            return false;

        boolean containsDigit = false;
        char[] arr = str.toCharArray();
        // The loop stops at the first digit, so the flag holds true only when one was found.
        for(char character : arr)
        {
            containsDigit = Character.isDigit(character);
            if(containsDigit)
                break;
        }
        return containsDigit;
    }

    /**
     * Builds the lowercased, space-collapsed text that the comparator compares with the normalized
     * query. It returns "" for a null address, and the result is not trimmed.
     */
    private static String buildSearchText(SuggestedAddress adr, boolean withHouse)
    {
        if (adr == null)
            return "";

        String result = "";
        // Prefers the cached details.subtitle; from the comparator this is already the primary
        // line with ignored words removed, and only without it does the normalized street serve as
        // title.
        String title = adr.details != null && adr.details.subtitle != null ? adr.details.subtitle : normalizeTitle(adr.getStreet());
        String city = adr.getCity() != null ? NON_ALPHANUMERIC_PATTERN.matcher(adr.getCity()).replaceAll("") : "";

        // withHouse true gives "city title house" and false gives "title house city". For city
        // "Omsk", title "lenina" and house "5", that is "omsk lenina 5" or "lenina 5 omsk"; an
        // empty house leaves a double space, which the final collapse turns into one.
        if (withHouse)
        {
            String house = adr.getHouse() != null ? adr.getHouse() : "";
            result = String.format("%s %s %s", city, title, house);
        }
        else
        {
            String house = adr.getHouse() != null ? adr.getHouse() : "";
            result = String.format("%s %s %s", title, house, city);
        }
        return MULTI_SPACE_PATTERN.matcher(result.toLowerCase()).replaceAll(" "); // убираем лишние пробелы
    }

    // Группы адресов, по которым выполняем фильтрацию, берем из настроек по группам и активной группы.
    // Активная группа добавляется в конец списка групп.
    // Удаляем дублирующиеся группированные адреса.
    static ArrayList<SuggestedAddress> filterByCity(ArrayList<SuggestedAddress> groupedAddresses, String city)
    {
        // When the group list is empty, no address passes and an empty list is returned.
        ArrayList<String> groupNames = getActiveGroups();
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        if (groupNames.size() > 0)
        {
            for (SuggestedAddress addr: groupedAddresses)
            {
                if (addr == null)
                    continue;

                // The subtitle is tried first, and the city field is used only when that lookup
                // returns null; addresses with no matching city are dropped whatever the flags
                // say.
                String cityName = AddressSearchHelper.findMatchingCity(addr.getSubtitle());
                if (cityName == null)
                    cityName = AddressSearchHelper.findMatchingCity(addr.getCity());
                if (cityName != null && !cityName.isEmpty())
                {
                    // The street is upper-cased but city is not, so callers must pass city in
                    // upper case for the contains check to match; getStreet must be non-null when
                    // titleFilterOn is set.
                    if (!groupFilterOn || containsIgnoreCase(groupNames, cityName))
                        if (!titleFilterOn || addr.getStreet().toUpperCase().contains(city))
                        {
                            // contains relies on SuggestedAddress.equals, so of equal addresses
                            // only the first is kept.
                            if (!result.contains(addr))
                            {
                                result.add(addr);
                                // добавляем пробелы, если необходимо
                                String street = addr.getStreet();
                                // Changes the street on the address object itself, so the caller's
                                // objects see the split street too.
                                addr.setStreet(splitCamelCase(street));
                            }
                        }
                }
            }
        }

        String logMessage = "Включена фильтрация по выбранному городу, всего адресов " + groupedAddresses.size() +
            ", из них прошли фильтр " + result.size();
        Logger.getInstance().debug(AddressFilter.class, logMessage);
        return result;
    }

    // пропускаем адреса без типа и адреса с одним из переданных типов
    static ArrayList<SuggestedAddress> filterByType(ArrayList<SuggestedAddress> groupedAddresses, SuggestedAddress.AddressType... types)
    {
        // Addresses without a type always pass, so calling with no types keeps only untyped
        // addresses.
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        for (SuggestedAddress addr: groupedAddresses)
            if (addr.getType() == null || Arrays.asList(types).contains(addr.getType()))
                result.add(addr);

        String logMessage = "Фильтрация по типу адреса, всего адресов " + groupedAddresses.size() +
            ", из них прошли фильтр " + result.size();
        Logger.getInstance().debug(AddressFilter.class, logMessage);
        return result;
    }

    // в режиме внутри города пропускаем адреса с непустым тайтлом (с пустым - если разрешено настройками)
    private static ArrayList<SuggestedAddress> filterByEmptyTitle(ArrayList<SuggestedAddress> groupedAddresses,
        boolean insideCityMode)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        // In outside-city mode passesTitleFilter would accept every address, so the input list
        // itself is returned and the logged counts are equal.
        if (insideCityMode)
        {
            for (SuggestedAddress addr: groupedAddresses)
                if (passesTitleFilter(addr, true))
                    result.add(addr);
        }
        else
            result = groupedAddresses;

        String logMessage = "Фильтрация по пустому тайтлу адреса, всего адресов " + groupedAddresses.size() +
                ", из них прошли фильтр " + result.size();
        Logger.getInstance().debug(AddressFilter.class, logMessage);
        return result;
    }
    // пропускаем распознанные адреса, нераспознанные - если разрешено настройками
    private static ArrayList<SuggestedAddress> filterByRecognition(ArrayList<SuggestedAddress> groupedAddresses,
        boolean insideCityMode)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        for (SuggestedAddress addr: groupedAddresses)
        {
            // Street-type addresses count as recognized; others pass only with a valid geo point
            // or the settings flag for the current mode.
            boolean isRecognised = addr.isStreetType();
            if (passesRecognitionFilter(addr, insideCityMode, isRecognised))
                result.add(addr);
        }

        String logMessage = "Фильтрация по распознанности адреса, всего адресов " + groupedAddresses.size() +
                ", из них прошли фильтр " + result.size();
        Logger.getInstance().debug(AddressFilter.class, logMessage);
        return result;
    }

    // фильтруем по признакам распознанности и пустого тайтла
    static ArrayList<SuggestedAddress> filterByArrivalMode(ArrayList<SuggestedAddress> basicAddrs,
        AddressSelectionType addressType)
    {
        // для режима куда без предустановленного маршрута insideCityMode = false, то есть работаем с outsideCityAllowed
        // в остальных режимах insideCityMode = true, то есть работаем с insideCityAllowed
        boolean insideCityMode = true;
        // Only ARRIVAL without a preset route uses outside-city mode; every other selection type
        // uses inside-city mode.
        if (addressType.equals(AddressSelectionType.ARRIVAL) && !OrderManager.getInstance().isRoutePreset())
            insideCityMode = false;

        // The title filter runs first and the recognition filter runs on its output; in
        // outside-city mode the first step returns the input list as is.
        ArrayList<SuggestedAddress> stepFiltered = filterByEmptyTitle(basicAddrs, insideCityMode);
        ArrayList<SuggestedAddress> advancedFiltered = filterByRecognition(stepFiltered, insideCityMode);
        return advancedFiltered;
    }

    static ArrayList<SuggestedAddress> filterByCityName(ArrayList<SuggestedAddress> groupedAddresses, String cityName)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        for (SuggestedAddress addr: groupedAddresses)
        {
            // Only the subtitle is used here, with no fallback to the city field as in
            // filterByCity; a null cityName makes every address fail.
            String groupedCity = AddressSearchHelper.findMatchingCity(addr.getSubtitle());
            if (cityName != null && cityName.equalsIgnoreCase(groupedCity))
                result.add(addr);
        }

        String logMessage = "Включена фильтрация по городу " + cityName + ", всего адресов " + groupedAddresses.size() +
            ", из них прошли фильтр " + result.size();
        Logger.getInstance().debug(AddressFilter.class, logMessage);
        return result;
    }

    static ArrayList<SuggestedAddress> filterByLocation(ArrayList<SuggestedAddress> groupedAddresses, AddressParts location)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        // Both city and street must match exactly, ignoring case; each address needs a non-null
        // city and street because equalsIgnoreCase is called on them. Nothing is logged.
        String city = location.getCity();

        for (SuggestedAddress addr: groupedAddresses)
            if (addr.getCity().equalsIgnoreCase(city) && addr.getStreet().equalsIgnoreCase(location.getStreet()))
                result.add(addr);
        return result;
    }

    // В поиске разрешаем брать из группированных адресов только города из списка разрешенных
    // Также если строка запроса содержит город, то из отфильтрованных по списку разрешенных городов включаем
    // только тот адрес, который содержит город из запроса
    static ArrayList<SuggestedAddress> filterByAllowedGroups(ArrayList<SuggestedAddress> addresses, HeuristicAddress currentCity, String desiredCity)
    {
        ArrayList<SuggestedAddress> result = new ArrayList<>();
        // A null list gives an empty result rather than null.
        if (addresses != null)
        {
            ArrayList<String> searchGroups = AddressSearchHelper.getSearchNames();
            for (SuggestedAddress addr: addresses)
            {
                String city = addr.getCity();
                // The city must be one of the search names. When the query contains a city, only
                // addresses in currentCity's city remain; otherwise every allowed city passes.
                if (containsIgnoreCase(searchGroups, city))
                    if (!SearchHelper.isCityInQuery(currentCity, desiredCity) || currentCity.getCity().equalsIgnoreCase(city))
                        result.add(addr);
            }
        }
        return result;
    }

    // Список наименований групп адресов, по которым выполняем фильтрацию, берем из настроек по группам и активной группы.
    // Активная группа добавляется в конец списка, если еще не находится там.
    private static ArrayList<String> getActiveGroups()
    {
        // The settings list comes first and the checked group is appended only when it is not
        // already present, ignoring case, so it ranks after all configured groups.
        ArrayList<String> groupNames = SearchSettings.priorityCityList();
        VtmGeoObject geoObject = VtmGroupManager.getInstance().findCheckedItem();
        String activeGroupName = geoObject != null ? geoObject.getName() : null;
        if (!containsIgnoreCase(groupNames, activeGroupName))
            groupNames.add(activeGroupName);

        return groupNames;
    }

    /**
     * Создает отсортированный по приоритету список названий городов из следующих источников:
     * 1. Города из переданных адресов
     * 2. Активная группа (если не null)
     * 3. Найденный heuristicAddress (если не null)
     * 4. Города из настроек по группам в SearchSettings
     *
     * Сортировка происходит в порядке приоритета: heuristicAddress > активная группа > группы из настроек > остальные города
     *
     * @param addresses Список адресов для извлечения городов
     * @param heuristicAddress Найденный эвристический адрес (может быть null)
     * @return Отсортированный список названий городов
     */
    private static ArrayList<String> buildSortedCityNames(List<SuggestedAddress> addresses, HeuristicAddress heuristicAddress)
    {
        // Используем Set для удаления дубликатов
        Set<String> citySet = new HashSet<>();

        // Добавляем город из heuristicAddress
        if (heuristicAddress != null && heuristicAddress.getCity() != null && !heuristicAddress.getCity().equals(""))
        {
            // Every name in the set is upper-cased, so the HashSet only merges names that differ
            // in case alone.
            String findedCity = heuristicAddress.getCity().toUpperCase();
            citySet.add(findedCity);
        }

        // Добавляем активную группу
        VtmGeoObject geoObject = VtmGroupManager.getInstance().findCheckedItem();
        String activeCity = geoObject != null ? geoObject.getName() : null;
        if (activeCity != null)
        {
            citySet.add(activeCity.toUpperCase());
        }

        // Добавляем города из настроек по группам
        ArrayList<String> groupNames = new ArrayList<>();
        ArrayList<String> priorityCities = SearchSettings.priorityCityList();
        if (priorityCities != null && priorityCities.size() > 0)
        {
            // Конвертируем в верхний регистр для единообразия
            for (String groupName : priorityCities)
            {
                // groupNames keeps the settings order in upper case; the comparator below uses its
                // indexes as ranks.
                groupNames.add(groupName.toUpperCase());
            }
            citySet.addAll(groupNames);
        }

        // Добавляем города из адресов
        for (SuggestedAddress addr: addresses)
        {
            String city = addr.getCity();
            if (!TextUtils.isEmpty(city))
            {
                // Ignored words are removed only from address cities, not from the heuristic,
                // active or settings names.
                city = AddressSearchHelper.removeIgnoredWords(city).toUpperCase();
                citySet.add(city);
            }
        }

        // Конвертируем Set в ArrayList
        ArrayList<String> sortedCityNames = new ArrayList<>(citySet);
        // Captured in final locals so the sorting lambda can read them.
        final String finalCurrentCity = activeCity;
        final HeuristicAddress finalHeuristicAddress = heuristicAddress;

        // Сортируем по приоритету: heuristicAddress > активная группа > группы из настроек > остальные города
        Collections.sort(sortedCityNames, (city1, city2) -> {
            // The stages run in order and each one runs only while the result is still 0:
            // heuristic city, active group, settings order, then alphabetical.
            int result = 0;

            // Первый приоритет - heuristicAddress (если он найден)
            if (finalHeuristicAddress != null && finalHeuristicAddress.getCity() != null
                && !finalHeuristicAddress.getCity().equals(""))
            {
                // The second line overrides the first, so city2 matching gives 1; since the set
                // has no duplicates, both cannot match.
                result = city1.equalsIgnoreCase(finalHeuristicAddress.getCity()) ? -1 : 0;
                result = city2.equalsIgnoreCase(finalHeuristicAddress.getCity()) ? 1 : result;
            }

            // Второй приоритет - активная группа
            if (result == 0 && finalCurrentCity != null)
            {
                result = city1.equalsIgnoreCase(finalCurrentCity) ? -1 : 0;
                result = city2.equalsIgnoreCase(finalCurrentCity) ? 1 : result;
            }

            // Третий приоритет - наименование города найдено в группах из настроек
            if (result == 0 && groupNames.size() > 0)
            {
                // Listed names come before unlisted ones, and a lower index comes first. With
                // settings [TVER, OMSK], OMSK vs TVER gives indexes 1 and 0 and returns 1, so TVER
                // sorts first; two unlisted names fall through to alphabetical order.
                int city1Idx = groupNames.indexOf(city1);
                int city2Idx = groupNames.indexOf(city2);
                if (city1Idx != -1 && city2Idx == -1)
                    result = -1;
                else if (city2Idx != -1 && city1Idx == -1)
                    result = 1;
                else if (city1Idx > city2Idx)
                    result = 1;
                else if (city2Idx > city1Idx)
                    result = -1;
            }

            // Если все приоритеты равны, сортируем по алфавиту
            if (result == 0)
                result = city1.compareToIgnoreCase(city2);

            return result;
        });

        return sortedCityNames;
    }

    // Компаратор для сортировки найденных адресов по соответствию строке запроса.
    // Кэширует нормализованные значения в полях details адресов.
    static Comparator<SuggestedAddress> createAddressComparator(ArrayList<SuggestedAddress> addresses, String query)
    {
        // The query is parsed once, and the city it yields is ranked first in the city order used
        // by compareByCityOrder.
        ArrayList<String> sortedCityNames = buildSortedCityNames(addresses,
            AddressSearchHelper.parseAddress(query.toUpperCase(), AddressSearchHelper.getPatterns(), AddressSearchHelper.getCurrentCity()));
        // Lowercased and trimmed, which matches the form of buildSearchText output for the
        // full-match stages.
        String normalizedQuery = normalizeTitle(query).trim();
        // Upper-case form, compared with the cached details.street titles.
        String query2UpperCase = normalizedQuery.toUpperCase();
        String[] queryWords = NON_WORD_PATTERN.split(query2UpperCase, 0);
        // extractCityName never returns null, so toUpperCase is safe; cityWord may hold more than
        // one word when the query has no digits.
        String cityWord = extractCityName(query).toUpperCase();

        Comparator<SuggestedAddress> addrComparator = (SuggestedAddress adr1, SuggestedAddress adr2) ->
        {
            // The exception propagates out of whatever sort is using this comparator, so callers
            // must catch it to stop a search that is no longer needed.
            if (CrewMapState.getInstance().isReady())
                throw new SearchCanceledException();

            int result = 0;

            // приоритет адресов, в названии которых есть город из запроса
            if (!titleFilterOn)
            {
                // details.street caches the title normalized, upper-cased and trimmed; it depends
                // only on the title, not on the query, so it can be reused across searches.
                if (adr1.details.street == null)
                {
                    String trimmedNormalizedAdr1 = normalizeTitle(adr1.getTitle()).toUpperCase();
                    adr1.details.street = trimmedNormalizedAdr1.trim();
                }

                if (adr2.details.street == null)
                {
                    String trimmedNormalizedAdr2 = normalizeTitle(adr2.getTitle()).toUpperCase();
                    adr2.details.street = trimmedNormalizedAdr2.trim();
                }

                // An address whose title contains the city word ranks first, e.g. with cityWord
                // "OMSK", "OMSK AIRPORT" beats "LENINA 5". An empty cityWord is contained in every
                // string, so this stage then decides nothing.
                if ((adr1.details.street.contains(cityWord) && (!adr2.details.street.contains(cityWord))))
                    result = -1;
                else if ((!adr1.details.street.contains(cityWord) && (adr2.details.street.contains(cityWord))))
                    result = 1;
            }

            // приоритет по порядку городов
            if (result == 0)
            {
                // инициализируем кэш полей адреса
                if (adr1.details == null)
                    adr1.details = new SuggestedAddress.AddressFields();
                if (adr2.details == null)
                    adr2.details = new SuggestedAddress.AddressFields();
                // details.subtitle caches the primary line with ignored words removed;
                // buildSearchText later uses it as the title.
                if (adr1.details.subtitle == null)
                    adr1.details.subtitle = AddressSearchHelper.removeIgnoredWords(adr1.getPrimaryLine());
                if (adr2.details.subtitle == null)
                    adr2.details.subtitle = AddressSearchHelper.removeIgnoredWords(adr2.getPrimaryLine());

                // City order is consulted only when both subtitles are non-empty.
                if (!(adr1.details.subtitle == null) && !adr1.details.subtitle.isEmpty() && !(adr2.details.subtitle == null) && !adr2.details.subtitle.isEmpty())
                    result = compareByCityOrder(sortedCityNames, adr1, adr2);
            }

            // нормализованные названия для дальнейших сравнений
            if (result == 0)
            {
                // Fills the street cache in case the first stage was skipped, because the
                // exact-title and word stages below need it.
                if (adr1.details.street == null)
                {
                    String trimmedNormalizedAdr1 = normalizeTitle(adr1.getTitle()).toUpperCase();
                    adr1.details.street = trimmedNormalizedAdr1.trim();
                }
                if (adr2.details.street == null)
                {
                    String trimmedNormalizedAdr2 = normalizeTitle(adr2.getTitle()).toUpperCase();
                    adr2.details.street = trimmedNormalizedAdr2.trim();
                }
            }

            // без строки запроса дальнейшие сравнения не выполняются
            if (query == null || query.isEmpty())
                return result;

            // полное совпадение с запросом в порядке улица, дом, город
            if (result == 0)
            {
                // details.city caches the "title house city" text. Query "Lenina 5, Omsk"
                // normalizes to "lenina 5 omsk", which equals that text for an address with title
                // lenina, house 5 and city Omsk, so that address ranks first.
                if (adr1.details.city == null)
                    adr1.details.city = buildSearchText(adr1, false);
                if (adr2.details.city == null)
                    adr2.details.city = buildSearchText(adr2, false);

                if (adr1.details.city.equals(normalizedQuery) && !adr2.details.city.equals(normalizedQuery))
                    result = -1;
                else if (!adr1.details.city.equals(normalizedQuery) && adr2.details.city.equals(normalizedQuery))
                    result = 1;
            }
            // полное совпадение с запросом в порядке город, улица, дом
            if (result == 0)
            {
                // details.house caches the "city title house" text, so a query like "Omsk Lenina
                // 5" matches here instead.
                if (adr1.details.house == null)
                    adr1.details.house = buildSearchText(adr1, true);

                if (adr2.details.house == null)
                    adr2.details.house = buildSearchText(adr2, true);

                if (adr1.details.house.equals(normalizedQuery) && !adr2.details.house.equals(normalizedQuery))
                    result = -1;
                else if (!adr1.details.house.equals(normalizedQuery) && adr2.details.house.equals(normalizedQuery))
                    result = 1;
            }

            if (result == 0)
            {
                // точное совпадение названия с запросом; у организаций остановки не получают приоритета
                if (adr1 instanceof CompanyAddress && adr2 instanceof CompanyAddress)
                {
                    // When both addresses are companies, an exact title match does not lift a
                    // station; if both titles match, the non-station ranks first.
                    CompanyAddress companyAdr1 = (CompanyAddress) adr1;
                    CompanyAddress companyAdr2 = (CompanyAddress) adr2;

                    if (adr1.details.street.equals(query2UpperCase) && !adr2.details.street.equals(query2UpperCase)) {
                        if (companyAdr1.getKind() != CompanyAddress.PlaceKind.STATION) {
                            result = -1;
                        }

                    } else if (adr2.details.street.equals(query2UpperCase) && !adr1.details.street.equals(query2UpperCase)) {
                        if (companyAdr2.getKind() != CompanyAddress.PlaceKind.STATION) {
                            result = 1;
                        }
                    } else if (adr1.details.street.equals(query2UpperCase) && adr2.details.street.equals(query2UpperCase)) {
                        if (companyAdr1.getKind() == CompanyAddress.PlaceKind.STATION && companyAdr2.getKind() != CompanyAddress.PlaceKind.STATION) {
                            result = 1;
                        } else if (companyAdr1.getKind() != CompanyAddress.PlaceKind.STATION && companyAdr2.getKind() == CompanyAddress.PlaceKind.STATION) {
                            result = -1;
                        }
                    }
                }
                else
                {
                    // For any other pair, an exact title match ranks first regardless of kind.
                    if (adr1.details.street.equals(query2UpperCase) && !adr2.details.street.equals(query2UpperCase))
                        result = -1;
                    else if (adr2.details.street.equals(query2UpperCase) && !adr1.details.street.equals(query2UpperCase))
                        result = 1;
                }
            }

            // совпадение по началу слов названия и по целым словам запроса
            boolean adr1ContainsWords = false;
            // Set by the prefix check below and read by the final stage, where they decide before
            // the type rules.
            boolean adr2ContainsWords = false;
            if (result == 0)
            {
                // если в поле уже заполнено значение, то парсинг не проводим
                if (adr1.details.poiNames == null)
                    adr1.details.poiNames = SPACE_PATTERN.split(adr1.getTitle(), 0);
                for (String queryWord:adr1.details.poiNames)
                {
                    // adr1 counts as matching when any title word starts with the upper-cased raw
                    // query.
                    if (queryWord != null && queryWord.toUpperCase().startsWith(query.toUpperCase()))
                    {
                        adr1ContainsWords = true;
                        break;
                    }
                }
                // то же для нормализованного запроса
                for (String queryWord:adr1.details.poiNames)
                {
                    // It also counts when any title word starts with the normalized upper-case
                    // query.
                    if (queryWord != null && queryWord.toUpperCase().startsWith(query2UpperCase))
                    {
                        adr1ContainsWords = true;
                        break;
                    }
                }

                if (adr2.details.poiNames == null)
                    adr2.details.poiNames = SPACE_PATTERN.split(adr2.getTitle(), 0);
                for (String queryWord:adr2.details.poiNames)
                {
                    if (queryWord != null && queryWord.toUpperCase().startsWith(query2UpperCase))
                    {
                        adr2ContainsWords = true;
                        break;
                    }
                }

                // poiTypes caches the title split on non-word characters, for whole-word matching
                // against queryWords.
                if (adr1.details.poiTypes == null)
                    adr1.details.poiTypes = NON_WORD_PATTERN.split(adr1.getTitle(), 0);
                if (adr2.details.poiTypes == null)
                    adr2.details.poiTypes = NON_WORD_PATTERN.split(adr2.getTitle(), 0);

                // No break is taken, so the last query word found in exactly one title decides.
                // For words [LENINA, 5], adr1 has only LENINA and adr2 has only 5, which sets -1
                // and then 1.
                for (String queryWord: queryWords) {
                    if (arrayContainsIgnoreCase(adr1.details.poiTypes, queryWord) && !arrayContainsIgnoreCase(adr2.details.poiTypes, queryWord)) {
                        result = -1;
                    } else if (!arrayContainsIgnoreCase(adr1.details.poiTypes, queryWord) && arrayContainsIgnoreCase(adr2.details.poiTypes, queryWord)) {
                        result = 1;
                    }
                }
            }

            // приоритет по совпадению слов, затем по типу адреса, названию и его длине
            if (result == 0)
            {
                // A prefix match wins first; when both have one, streets come before other types,
                // and among non-streets a house comes first.
                if (adr1ContainsWords && !adr2ContainsWords)
                    result = -1;
                else if (!adr1ContainsWords && adr2ContainsWords)
                    result = 1;
                else if (adr1ContainsWords && adr2ContainsWords)
                {
                    // улицы выше остальных типов
                    if (adr1.getType() == SuggestedAddress.AddressType.STREET && adr2.getType() != SuggestedAddress.AddressType.STREET)
                        result = -1;
                    else if (adr2.getType() == SuggestedAddress.AddressType.STREET && adr1.getType() != SuggestedAddress.AddressType.STREET)
                        result = 1;
                    // среди остальных типов дома выше
                    else if (adr2.getType() != SuggestedAddress.AddressType.STREET && adr1.getType() != SuggestedAddress.AddressType.STREET)
                    {
                        if (adr1.getType() == SuggestedAddress.AddressType.HOUSE && adr2.getType() != SuggestedAddress.AddressType.HOUSE)
                            result = -1;
                        else if (adr2.getType() == SuggestedAddress.AddressType.HOUSE && adr1.getType() != SuggestedAddress.AddressType.HOUSE)
                            result = 1;
                    }
                }

                // Typed addresses come before untyped ones, and then the lower AddressType ordinal
                // comes first, so reordering that enum changes the ranking.
                if (result == 0)
                {
                    // адреса с типом выше адресов без типа, далее по порядку типов
                    if ((adr1.getType() != null) && (adr2.getType() == null))
                        result = -1;
                    else if ((adr1.getType() == null) && (adr2.getType() != null))
                        result = 1;
                    else if ((adr1.getType() != null) && (adr2.getType() != null))
                    {
                        if (adr1.getType().ordinal() < adr2.getType().ordinal())
                            result = -1;
                        else if (adr1.getType().ordinal() > adr2.getType().ordinal())
                            result = 1;
                    }
                }

                if (result == 0)
                {
                    // The final tie-breaker is case-insensitive alphabetical order of the raw
                    // titles.
                    String title1 = adr1.getTitle();
                    String title2 = adr2.getTitle();
                    if (title1.compareToIgnoreCase(title2) > 0)
                        result = 1;
                    else if (title1.compareToIgnoreCase(title2) < 0)
                        result = -1;
                }
                if (result == 0)
                {
                    // при равенстве более короткое название выше
                    if (adr1.getTitle().length() < adr2.getTitle().length())
                        return -1;
                    else if (adr2.getTitle().length() < adr1.getTitle().length())
                        return 1;
                }

            }
            return result;
        };
        return addrComparator;
    }

    /**
     * A non-empty title always passes, and a null item counts as having an empty title. An empty
     * title passes in outside-city mode, and in inside-city mode only when emptyTitleAllowed is
     * set.
     */
    public static boolean passesTitleFilter(TitledItem item, boolean insideCityMode)
    {
        if (item != null && !TextUtils.isEmpty(item.getTitle()))
            return true;
        if (insideCityMode && emptyTitleAllowed)
            return true;
        return !insideCityMode;
    }

    /**
     * A valid geo point or a recognized address always passes; a null geoItem relies on
     * isRecognized alone. Otherwise inside-city mode needs insideCityAllowed and outside-city mode
     * needs outsideCityAllowed.
     */
    public static boolean passesRecognitionFilter(GeoItem geoItem, boolean insideCityMode, boolean isRecognized)
    {
        boolean geopointCheck = (geoItem != null && geoItem.isValid()) || isRecognized;
        if(geopointCheck)
            return true;
        if (insideCityMode && insideCityAllowed)
            return true;
        return !insideCityMode && outsideCityAllowed;
    }

    /**
     * Sorts the given list in place and returns the same object, nearest first; both distances are
     * recomputed on every comparison.
     */
    static ArrayList<SuggestedAddress> sortByDistance(ru.zenrenix.taxophone.address.GeoPoint center, ArrayList<SuggestedAddress> filtered)
    {
        Collections.sort(filtered, (addr1, addr2) ->
        {
            double distance1 = distanceBetween(addr1.getLatitude(), addr1.getLongitude(),
                    center.getLatitude(), center.getLongitude());
            double distance2 = distanceBetween(addr2.getLatitude(), addr2.getLongitude(),
                    center.getLatitude(), center.getLongitude());
            // Exactly equal distances keep the comparator contract by returning 0.
            if (distance1 == distance2)
                return 0;
            return distance1 > distance2 ? 1 : -1;
        });
        return filtered;
    }
}
