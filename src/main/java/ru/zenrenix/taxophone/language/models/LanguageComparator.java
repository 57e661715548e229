/*
 * Orders languages by rank: SYSTEM 0, DEFAULT 1, other languages 2 and "ar" 3, so the system entry
 * comes first and "ar" last. Codes are compared alphabetically only when both ranks are 2; for
 * example, "de" sorts before "fr", while SYSTEM precedes any code.
 */
package ru.zenrenix.taxophone.language.models;

import java.util.Comparator;

public class LanguageComparator implements Comparator<Language> {
    @Override
    public int compare(Language o1, Language o2) {
        Integer firstSortRank = getSortRank(o1);
        Integer secondSortRank = getSortRank(o2);

        if (firstSortRank == 2 && secondSortRank == 2){
            return o1.getCode().compareTo(o2.getCode());
        }

        return firstSortRank.compareTo(secondSortRank);
    }

    private int getSortRank(Language language){
        int rank = 2;
        Language.LanguageKind languageKind = language.getKind();

        switch (languageKind){
            case DEFAULT:
                return 1;
            case SYSTEM:
                return 0;
            default: {
                if (language.getCode().equals("ar")){
                    rank = 3;
                }
            }
        }

        return rank;
    }
}
