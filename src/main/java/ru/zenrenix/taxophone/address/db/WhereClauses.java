/*
 * Builds SQL WHERE fragments as plain text for the three queries in AddressSearch.searchAll. User
 * text is uppercased where needed, passed through escape, and placed inside double-quoted LIKE
 * patterns. Every word of the street text must occur somewhere in upper_name. The house value
 * narrows houses by name prefix, narrows POIs by name substring, and is ignored for streets. A
 * null address gives a null fragment.
 */
package ru.zenrenix.taxophone.address.db;

import android.text.TextUtils;

import ru.zenrenix.taxophone.address.HeuristicAddress;

class WhereClauses
{
    /**
     * Экранировать двойные кавычки для подстановки в строковый литерал SQL
     */
    private static String escape(String value)
    {
        // Doubles each double quote so the value stays inside the double-quoted pattern. For
        // example, a"b becomes a""b, and a null value stays null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Условие WHERE для поиска домов по компонентам адреса
     * @param adrs - адрес с компонентами для поиска
     */
    static String houseWhere(HeuristicAddress adrs)
    {
        // A null address returns null, which the caller appends to its SQL unchanged.
        if (adrs == null)
            return null;

        String strWhere = "";
        // An empty street gives LIKE "%", which matches any row whose upper_name is not NULL.
        if (TextUtils.isEmpty(adrs.getStreet()))
            strWhere = "s.upper_name LIKE \"%\"";
        else
        {
            // The street is split on single spaces. For example, "lenin pr" becomes the words
            // LENIN and PR, giving: s.upper_name LIKE "%LENIN%" AND s.upper_name LIKE "%PR%". A
            // doubled space yields an empty word and the pattern "%%".
            String[] words = adrs.getStreet().toUpperCase().split(" ");
            for (int i=0; i<words.length; i++)
                strWhere = (i == 0) ?
                    "s.upper_name LIKE \"%" + escape(words[i]) + "%\"":
                    " " + strWhere + " AND s.upper_name LIKE \"%" + escape(words[i]) + "%\"";
        }
        
        // The house filter is a prefix match on h.name, using the house text as given, without
        // uppercasing.
        String houseWhere = "WHERE " + strWhere +
                            ((TextUtils.isEmpty(adrs.getHouse())) ? "":
                             " AND h.name LIKE \"" + escape(adrs.getHouse()) + "%\"") ;
        return houseWhere;
    }

    /**
     * Условие WHERE для поиска точек по компонентам адреса
     * @param adrs - адрес с компонентами для поиска
     */
    static String poiWhere(HeuristicAddress adrs)
    {
        if (adrs == null)
            return null;

        String strWhere = "";
        if (TextUtils.isEmpty(adrs.getStreet()))
            strWhere = "p.upper_name LIKE \"%\"";
        else
        {
            String[] words = adrs.getStreet().toUpperCase().split(" ");
            for (int i=0; i<words.length; i++)
                strWhere = (i == 0) ?
                           "p.upper_name LIKE \"%"+ escape(words[i]) + "%\"":
                           " " + strWhere + " AND p.upper_name LIKE \"%" + escape(words[i]) + "%\"";
        }

        // For POIs, the house text is uppercased and must also occur inside the POI's upper_name,
        // in addition to every street word.
        String poiWhere = "WHERE " + strWhere +
                          ((TextUtils.isEmpty(adrs.getHouse())) ? "" :
                         " AND p.upper_name LIKE \"%" + escape(adrs.getHouse().toUpperCase()) + "%\"") ;
        return poiWhere;
    }

    /**
     * Условие WHERE для поиска улиц по компонентам адреса
     * @param adrs - адрес с компонентами для поиска
     */
    static String streetWhere(HeuristicAddress adrs)
    {
        if (adrs == null)
            return null;

        String strWhere = "";
        if (TextUtils.isEmpty(adrs.getStreet()))
            strWhere = "s.upper_name LIKE \"%\"";
        else
        {
            String[] words = adrs.getStreet().toUpperCase().split(" ");
            for (int i=0; i<words.length; i++)
                strWhere = (i == 0) ?
                            "s.upper_name LIKE \"%" + escape(words[i]) + "%\"":
                            " " + strWhere + " AND s.upper_name LIKE \"%" + escape(words[i]) + "%\"";
        }

        // Streets are filtered by the street words only, so the house component of the address has
        // no effect here.
        String streetWhere = "WHERE " + strWhere;
        return streetWhere;
    }

}
