/*
 * Turns a free-text, upper-cased address query into a HeuristicAddress with a city, a street, a
 * house and an extra part such as a flat or an entrance, and supplies the shared patterns and city
 * lookups that the searchers use. parseAddress first pulls the extra part out with
 * extractStreetPart and cuts it from the query. It then normalizes the rest in a fixed order:
 * non-alphanumerics become spaces, a space goes before digits that follow letters, a space goes
 * after leading digits, and ignored words are removed. Only then does splitTokens split the text
 * and each token get classified. The city-name pattern is compiled once, when the class is loaded,
 * from the group names and priority cities, so names that appear later are not in it.
 * extractStreetPart and splitTokens get the name list back by splitting the pattern text on '|'.
 */
package ru.zenrenix.taxophone.search;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.HeuristicAddress;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;

public class AddressSearchHelper
{
	/**
	 * Matches a token glued together by splitTokens: digits, a star, then optional letters, e.g.
	 * "12*" or "5*А".
	 */
	private static final Pattern starredHousePattern = Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]*");
	/**
	 * Group 1 holds the digits alone, so a single trailing letter is allowed but left out of the
	 * house number.
	 */
	private static final Pattern houseNumberPattern = Pattern.compile("(\\d+)[A-Za-zа-яА-Я]?");

	private static final Pattern cityNamesPattern = Pattern.compile(TextUtils.join("|", getSearchNames()).toUpperCase());
	private static final Pattern nonWordCharPattern = Pattern.compile("[^A-Za-zа-яА-Я0-9]");
	/**
	 * Паттерн для замены скобок, если они пустые
	 */
	private static final Pattern emptyParenthesesPattern = Pattern.compile("\\(\\)");

	/**
	 * Паттерн для проверки правильности формата ввода адреса (цифра, пробел, еще одна цифра)
	 */
	private static final Pattern incorrectStartPattern = Pattern.compile("^(\\d+\\s)(\\d+.*)");

	/**
	 * Паттерн для проверки корректного ввода номера дома при добавлении очута (цифра, пробел, слово)
	 */
	private static final Pattern incorrectHouseInputPattern = Pattern.compile("[0-9]+ [A-Za-zа-яА-Я]+");

	/**
	 * Паттерн для проверки начала слова на цифру
	 */
	private static final Pattern beginsWithNumberPattern = Pattern.compile("^\\d+.*");

	/**
	 * Паттерн для нахождения цифр
	 */
	private static final Pattern containsNumberPattern = Pattern.compile(".*\\d+.*$");

	/**
	 * Паттерн для нахождения слова из букв в конце строки после цифры или пробела
	 */
	private static final Pattern wordBeginsWithNumberOrLetter = Pattern.compile(".*(?<=\\d|\\s)(\\p{L}+)$");

	/**
	 * Паттерн для нахождения строки вида 6 корп 3
	 */
	private static final Pattern houseNumberAndPartPattern = Pattern.compile(".*(?<=\\d)(\\D+\\d+)$");

	/**
	 * Bundles the three patterns that parseAddress needs; getPatterns fills it with the compiled
	 * class-wide ones.
	 */
	static class Patterns {
		Pattern housePattern;
		Pattern cityPattern;
		Pattern starPattern;

		Patterns(Pattern housePattern, Pattern cityPattern, Pattern starPattern) {
			this.housePattern = housePattern;
			this.cityPattern = cityPattern;
			this.starPattern = starPattern;
		}
	}

	/**
	 * Takes the text after the first comma, normalizes it the same way parseAddress does, and
	 * returns its first space-separated word trimmed. Returns null when str is null or has no
	 * comma.
	 */
	public static String extractStreet(String str) {
		String result = null;
		if ((str != null) && (str.indexOf(",") != -1))
		{
			int start = str.indexOf(",");
			result = str.substring(start + 1);
			result = replaceNonAlnumWithSpace(result);
			result = separateDigitsFromLetters(result);
			result = removeIgnoredWords(result);
			String[] parts = AddressFilter.SPACE_PATTERN.split(result, 0);
			result = parts[0].trim();
		}
		return result;
	}

	/**
	 * Returns the first group name that isSameName accepts for the query, then the first such
	 * priority city, or null if none matches. Each list is sorted longest name first, so a longer
	 * name is always tried before a shorter one; empty names are skipped.
	 */
	public static String findMatchingCity(String upperCaseQuery)
	{
		boolean searchByTmGeoService = true;
		List<VtmGeoObject> availableItems = VtmGroupManager.getInstance().getAvailableItems(searchByTmGeoService);
		Collections.sort(availableItems, cityLengthComparator());
		for (VtmGeoObject vtmGeoObject : availableItems) {
			if (!TextUtils.isEmpty(vtmGeoObject.getName()) && AddressAfterCreating.isSameName(upperCaseQuery, vtmGeoObject.getName())) {
				return vtmGeoObject.getName();
			}
		}
		ArrayList<String> cityList = SearchSettings.priorityCityList();
		Collections.sort(cityList, stringLengthComparator());
		for (String city : cityList) {
			if (!TextUtils.isEmpty(city) && AddressAfterCreating.isSameName(upperCaseQuery, city)) {
				return city;
			}
		}
		return null;
	}

	/**
	 * Never returns null: a null query or null patterns gives a fresh, unparsed address. Example,
	 * assuming neither word is an ignored word or a city name: "ЛЕНИНА 5 КВ 3" gives the part "КВ
	 * 3", which is cut out, leaving the tokens "ЛЕНИНА" and "5". The result is street ЛЕНИНА,
	 * house 5, and city currentCity.
	 */
	static HeuristicAddress parseAddress(String upperCaseQuery, AddressSearchHelper.Patterns patterns, String currentCity)
	{
		HeuristicAddress address = new HeuristicAddress();
		if (upperCaseQuery == null || patterns == null) return address;
		
		// The part is found in the query after city names are removed and spaces are collapsed, so
		// it may not appear literally in upperCaseQuery; the index check below then leaves the
		// query unchanged.
		String extractedPart = extractStreetPart(upperCaseQuery, patterns.cityPattern);
		address.setPart(extractedPart);
		
		if(!TextUtils.isEmpty(address.getPart())) {
			// The part is taken literally and only its last occurrence, where it was found, is
			// removed.
			int partIndex = upperCaseQuery.lastIndexOf(address.getPart());
			if (partIndex >= 0) {
				upperCaseQuery = upperCaseQuery.substring(0, partIndex) + upperCaseQuery.substring(partIndex + address.getPart().length());
			}
		}

		// Очищаем от лишних символов строку
		upperCaseQuery = replaceNonAlnumWithSpace(upperCaseQuery);
		// Разделяем цифры и буквы пробелами
		upperCaseQuery = separateDigitsFromLetters(upperCaseQuery);
		// Отделяем пробелом цифры в начале строки
		upperCaseQuery = separateLeadingDigits(upperCaseQuery);
		// Убираем игнорируемые слова
		upperCaseQuery = removeIgnoredWords(upperCaseQuery);
		// Repeated spaces produce empty tokens. They are skipped below but still count in
		// tokens.length.
		String[] tokens = splitTokens(upperCaseQuery, patterns.cityPattern);
		for (String token : tokens) {
			if (token.isEmpty()) continue;
			
			// A lone token is never taken as a house or a city, so a one-word query always ends up
			// in the street.
			if(tokens.length > 1) {
				Matcher houseNumberMatcher = patterns.housePattern.matcher(token);
				if (houseNumberMatcher.matches() && houseNumberMatcher.group(1) != null) {
					// Only the first house-like token becomes the house; later ones fall through
					// and are appended to the street.
					if(TextUtils.isEmpty(address.getHouse())) {
						String houseNumber = nonWordCharPattern.matcher(houseNumberMatcher.group(1)).replaceAll("");
						address.setHouse(houseNumber);
						continue;
					}
				}
	
				Matcher cityNameMatcher = patterns.cityPattern.matcher(token.toUpperCase());
				if (cityNameMatcher.matches()) {
					// Only the first city token is kept; a second one falls through to the street.
					if(TextUtils.isEmpty(address.getCity())) {
						String city = nonWordCharPattern.matcher(token).replaceAll("");
						address.setCity(city);
						continue;
					}
				}
			}

			String newStreet;
			Matcher starPatternMatcher = patterns.starPattern.matcher(token);
			// A starred token replaces the street collected so far instead of being appended, with
			// the star turned into a space, e.g. "5*А" becomes "5 А".
			if (starPatternMatcher.matches()) {
				newStreet = token.replace("*", " ");
			} else if (TextUtils.isEmpty(address.getStreet())) {
				newStreet = token;
			} else {
				newStreet = address.getStreet() + " " + token;
			}
			address.setStreet(newStreet);
		}
		// A house with no street means the number was the only street-like token. E.g. "МОСКВА 5",
		// with МОСКВА a search name, gives city МОСКВА and house 5; this then turns into street
		// "5" and no house.
		if(!TextUtils.isEmpty(address.getHouse()) && TextUtils.isEmpty(address.getStreet())) {
			address.setStreet(address.getHouse());
			address.setHouse(null);
		}

		if(TextUtils.isEmpty(address.getCity())) {
			address.setCity(currentCity);
		}
		// Runs after the currentCity default, so a query holding nothing usable still gets a
		// non-empty street whenever a city is known.
		if(!TextUtils.isEmpty(address.getCity()) && TextUtils.isEmpty(address.getStreet())) {
			address.setStreet(address.getCity());
		}

		String message = String.format("Строка разобрана по токенам, результат: город %1$s, улица %2$s, дом %3$s %4$s",
				address.getCity(), address.getStreet(), address.getHouse(), address.getPart());
		Logger.getInstance().debugWithTag(AddressSearchHelper.class, "УМНЫЙ ПОИСК", message);
		return address;
	}

	/**
	 * Collects names in this order: every group item, then the checked group if it is not already
	 * present, then each priority city not already present, compared ignoring case.
	 */
	static ArrayList<String> getSearchNames()
	{
		ArrayList<String> names = new ArrayList<>();
		List<VtmGeoObject> availableItems = VtmGroupManager.getInstance()
				.getAvailableItems(true);
		for (VtmGeoObject vtmGeoObject : availableItems) {
			names.add(vtmGeoObject.getName());
		}

		VtmGeoObject checkedItem = VtmGroupManager.getInstance().findCheckedItem();
		String checkedCityName = checkedItem != null ? checkedItem.getName() : null;
		if (!AddressFilter.containsIgnoreCase(names, checkedCityName)) {
			names.add(checkedCityName);
		}

		ArrayList<String> cityList = SearchSettings.priorityCityList();
		for (int i = 0; i < cityList.size(); i++) {
			String city = cityList.get(i);
			if(!AddressFilter.containsIgnoreCase(names, city)) {
				names.add(city);
			}
		}

		return names;
	}

	/**
	 * Sorts longest first. Lengths are never negative, so the subtraction cannot overflow.
	 */
	private static Comparator<String> stringLengthComparator() {
		return (lhs, rhs) -> rhs.length() - lhs.length();
	}

	/**
	 * Uses the same longest-first order as stringLengthComparator, applied to group names.
	 */
	private static Comparator<VtmGeoObject> cityLengthComparator() {
		return (vtmGeoObject, vtmGeoObject2) -> vtmGeoObject2.getName().length() - vtmGeoObject.getName().length();
	}

	/**
	 * Returns an empty string, not null, when no group is checked.
	 */
	static String getCurrentCity() {
		VtmGeoObject checkedItem = VtmGroupManager.getInstance().findCheckedItem();
		return checkedItem != null ? checkedItem.getName() : "";
	}
	
	static Patterns getPatterns() {
		return new Patterns(houseNumberPattern, cityNamesPattern, starredHousePattern);
	}

	/**
	 * Ищет часть адреса ("кв. 3" или "3 подъезд" и т.п.)
	 *
	 * @param address адрес строкой
	 * @return часть адреса
	 */
	private static String extractStreetPart(String address, Pattern cityNamesPattern) {
		String result = "";
		if (!TextUtils.isEmpty(address) && cityNamesPattern != null)
		{
			// Tokens equal to a search name, ignoring case, are dropped, and the rest are rejoined
			// with single spaces.
			List<String> streets = Arrays.asList(cityNamesPattern.toString().split("\\|"));

			StringTokenizer st = new StringTokenizer(address);
			StringBuilder tempStreet = new StringBuilder();
			while(st.hasMoreElements()) {
				String token = st.nextToken();
				if (!AddressFilter.containsIgnoreCase(streets, token)) {
					tempStreet.append(token).append(" ");
				}
			}
			address = tempStreet.toString().trim();

			Matcher mStartWithDigit = beginsWithNumberPattern.matcher(address);
			String firstDigit = null;
			//Если строка начинается с цифр, отбрасываем их
			if (mStartWithDigit.matches())
			{
				StringBuilder tmp = new StringBuilder();
				int addressLen = address.length();
				boolean isFirstDigitFirst = true;
				for (int i = 0; i < addressLen; i++)
				{
					if (isFirstDigitFirst && Character.isDigit(address.charAt(i)))
					{
						continue;
					}
					else
					{
						tmp.append(address.charAt(i));
						isFirstDigitFirst = false;
					}
				}
				// E.g. "12 ЛЕНИНА 3 ПОДЪЕЗД" leaves "ЛЕНИНА 3 ПОДЪЕЗД"; a query made only of
				// digits leaves an empty string.
				firstDigit = tmp.toString().trim();
			}

			Matcher mHasDigit = containsNumberPattern.matcher(firstDigit != null ? firstDigit : address);
			// Without any digit there is no house number, so no part is looked for; e.g. "ЛЕНИНА"
			// gives an empty part.
			if (!mHasDigit.matches()) return result;

			//слово из букв в конце строки после цифры или пробела
			Matcher mWordWithDigitInMiddleOrEnd = wordBeginsWithNumberOrLetter.matcher(firstDigit != null ? firstDigit : address);
			// Letters ending the text right after a digit or a space are tried first: "ЛЕНИНА 3
			// ПОДЪЕЗД" gives "ПОДЪЕЗД", and "ЛЕНИНА 5А" gives "А".
			if (mWordWithDigitInMiddleOrEnd.find())
			{
				if (mWordWithDigitInMiddleOrEnd.group(1) != null)
				{
					return mWordWithDigitInMiddleOrEnd.group(1).replaceAll(" ", "");
				}
			}
			//номер и корпус/подъезд/офис
			mWordWithDigitInMiddleOrEnd = houseNumberAndPartPattern.matcher(firstDigit != null ? firstDigit : address);
			// Otherwise this looks for non-digits then digits at the very end, following a digit:
			// "ЛЕНИНА 5 КВ 3" gives "КВ 3". "ЛЕНИНА 5" matches neither pattern and gives an empty
			// part.
			if (mWordWithDigitInMiddleOrEnd.find())
			{
				if (mWordWithDigitInMiddleOrEnd.group(1) != null)
				{
					return mWordWithDigitInMiddleOrEnd.group(1).trim();
				}
			}
		}
		return result;
	}

	/**
	 * Убирает заданную часть строки из исходной строки
     *
	 * @param str исходная строка
	 * @param part заданная строка, которую необходимо убрать из исходной строки
	 * @return результат
	 */
	static String stripFragment(String str, String part) {
		// An empty or null part returns str unchanged. Otherwise any "()" left empty is removed
		// too, e.g. "ЛЕНИНА (МОСКВА)" with part "МОСКВА" becomes "ЛЕНИНА ".
		if (TextUtils.isEmpty(part)) return str;

		String result = str.replaceAll(part, "");
    	result = emptyParenthesesPattern.matcher(result).replaceAll("");
    	
    	return result;
	}

	/**
	 * Убирает из строки слова, которые не нужно учитывать при поиске
	 *
	 * @param str исходная строка
	 * @return результат
	 */
	public static String removeIgnoredWords(String str) {
		// Words come from the ignoredWords string-array resource and are matched ignoring case. A
		// word starting with '-' is removed wherever it occurs, along with an optional dot after
		// it. Any other word is removed only as a whole space-delimited word, replaced by a space,
		// with the result trimmed. A null or empty str is returned as it is.
		String[] ignoredWords = TaxophoneApplication.instance().getResources().getStringArray(R.array.ignoredWords);
		if (ignoredWords.length > 0 && str != null && !str.equals("")) {
			for (String word : ignoredWords) {
				if (word.startsWith("-")) {
					str = str.replaceAll("(?i)" + word + "\\.?", "");
				} else {
					str = str.replaceAll("( |^)(?i)" + word + "\\.?( |$)", " ").trim();
				}
			}
		}
		return str;
	}
	
	/**
	 * Заменяет в строке все небуквенно-цифровые символы на пробелы
	 *
	 * @param address
	 *            исходная строка
	 * @return результат выполнения
	 */
	private static String replaceNonAlnumWithSpace(String address) {
		// Each non-letter, non-digit character becomes exactly one space, so the length and the
		// indexes stay the same.
		StringBuilder sb = new StringBuilder(address);
		for (int i = 0; i < sb.length(); ++i) {
			if (!Character.isLetterOrDigit(sb.charAt(i))) {
				sb.replace(i, i+1, " ");
			}
		}
		return sb.toString();
	}

	/**
	 * Токенизация исходной строки
	 *
	 * @param address
	 *            исходная строка
	 * @return массив токенов
	 */
	private static String[] splitTokens(String address, Pattern cityNamesPattern) {		
		// A query starting with two numbers, e.g. "12 5 ЛЕНИНА", gives "12*", "5" and "ЛЕНИНА".
		// The first number is starred, so parseAddress puts it in the street and the second number
		// can become the house.
		Matcher m = incorrectStartPattern.matcher(address);
		if(m.matches()) {
			String firstToken = m.group(1);
			String[] tokens = m.group(2).split(" ");

			String[] result = new String[tokens.length + 1];
			result[0] = firstToken.replaceAll(" ", "*");

			System.arraycopy(tokens, 0, result, 1, tokens.length);
			return result;
		}

		String[] tokens = address.split(" ");
		List<String> streets = Arrays.asList(cityNamesPattern.toString().split("\\|"));
		// Otherwise the first adjacent pair of digits then letters, where neither token is a
		// search name, is starred everywhere in the string and the string is split again. E.g.
		// "ЛЕНИНА 5 КОРП" gives "ЛЕНИНА" and "5*КОРП"; the last token has no partner and is
		// skipped.
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i] == null || i >= tokens.length - 1 || AddressFilter.containsIgnoreCase(streets, tokens[i]) || AddressFilter.containsIgnoreCase(streets, tokens[i + 1])) continue;

			String token = tokens[i] + " " + tokens[i + 1];
			Matcher mToken = incorrectHouseInputPattern.matcher(token);
			if (mToken.matches()) {
				String replacedAddress = address.replace(token, token.replace(" ", "*"));
				return replacedAddress.split(" ");
			}
		}
		return tokens;
	}

	private static String separateLeadingDigits(String address) {
		StringBuilder sb = new StringBuilder(address);

		int i = 0; //запоминаем, на какой позиции закончились цифры
		boolean changed = true;
		while(changed && i < sb.length()) {
			if(!Character.isDigit(sb.charAt(i))) changed = false;
			else i++;
		}

		// A space is inserted only when digits came first and a character other than a space
		// follows them, e.g. "12ЛЕНИНА" becomes "12 ЛЕНИНА". An all-digit or empty string is left
		// as it is.
		if(i > 0 && !changed && sb.charAt(i) != ' ') {
			sb.insert(i, ' ');
		}

		return sb.toString();
	}

	private static String separateDigitsFromLetters(String address) {
		StringBuilder sb = new StringBuilder(address);
		// Puts a space before each digit that directly follows a character that is neither a space
		// nor a digit, e.g. "ДОМ5" becomes "ДОМ 5", while "5А" stays joined. After an insertion
		// the next digit follows the new space, so each run of digits gets only one space.
		for (int i = 1; i < sb.length(); ++i) {
			if (Character.isDigit(sb.charAt(i))
					&& (sb.charAt(i-1) != ' ' && !Character.isDigit(sb.charAt(i-1)))) {
				sb.insert(i, ' ');
			}
		}
		return sb.toString();
	}
}
