/*
 * Pairs a language code with how it was chosen: SYSTEM for the device language, DEFAULT for the
 * default locale resource, USUAL otherwise. Equality and hashing use both fields, so a SYSTEM
 * entry and a USUAL entry with the same code are different, and both methods need code and kind to
 * be non-null.
 */
package ru.zenrenix.taxophone.language.models;

public class Language {
    private String code = "";
    private LanguageKind kind;

    public Language(String code, LanguageKind languageKind){
        this.code = code;
        this.kind = languageKind;
    }

    public String getCode() {
        return code;
    }

    public LanguageKind getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || Language.class != obj.getClass()) {
            return false;
        }

        Language other = (Language) obj;

        return code.equals(other.code) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + code.hashCode();
        result = 31 * result + kind.hashCode();
        return result;
    }

    public enum LanguageKind{
        SYSTEM,
        DEFAULT,
        USUAL
    }
}
