/*
 * Lists the app's languages, with each row showing the language's name in that language,
 * capitalized; the SYSTEM and DEFAULT kinds use string resources instead. Color and clickability
 * depend on LocaleManager. When the system locale is unsupported, DEFAULT is accented, SYSTEM uses
 * the secondary color, and only the other kinds get a click binding. Otherwise the saved language
 * is accented and every other row is bound for clicks. setLanguages replaces the list and redraws
 * all rows.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.language.models.Language;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class LanguageAdapter extends ClickableAdapter<LanguageAdapter.LanguageViewHolder> {

    private List<Language> languages = new ArrayList<>();

    /**
     * Used to resolve the title colors and the SYSTEM and DEFAULT name strings.
     */
    private Context context;

    public LanguageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        holder.bind(languages.get(position), position);
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_lang, parent, false);
        return new LanguageViewHolder(v);
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    class LanguageViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView title;
        /**
         * Read once when the holder is created, so a holder keeps this mode even if
         * LocaleManager's answer changes later.
         */
        private boolean useSystemLocale;

        LanguageViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.item_lang_view);
            title = view.findViewById(R.id.item_lang_title);
            useSystemLocale = LocaleManager.getInstance().isSystemLocaleUnsupported();
        }

        /**
         * In this mode, DEFAULT and SYSTEM rows get their own color and no bindClickListener call;
         * every other kind gets the primary color and a click binding.
         */
        private void applyDefaultLocaleColor(Language language, int position) {
            if (language.getKind().equals(Language.LanguageKind.DEFAULT))
                title.setTextColor(ContextCompat.getColor(context, R.color.accent));

            if (language.getKind().equals(Language.LanguageKind.SYSTEM))
                title.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));

            if (!language.getKind().equals(Language.LanguageKind.DEFAULT)
                    && !language.getKind().equals(Language.LanguageKind.SYSTEM)) {
                title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                bindClickListener(container, position);
            }
        }

        /**
         * The saved language is accented and gets no click binding; every other row gets the
         * primary color and is bound.
         */
        private void applyLocaleColor(Language language, int position) {
            if (LocaleManager.getInstance().isSaved(language))
                title.setTextColor(ContextCompat.getColor(context, R.color.accent));
            else {
                title.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                bindClickListener(container, position);
            }
        }

        void bind(Language language, int position) {
            String languageName = formatLanguageName(language);
            title.setText(languageName);

            if (useSystemLocale)
                applyDefaultLocaleColor(language, position);
            else
                applyLocaleColor(language, position);
        }
    }

    private String formatLanguageName(Language language) {
        String languageName;
        // The Locale is built from the bare code and displayed in itself, so the name comes out in
        // the language's own words; for example, "de" gives "Deutsch".
        Locale languageLocale = new Locale(language.getCode());
        languageName = languageLocale.getDisplayName(languageLocale);

        // The code "tg" gets a fixed display name in place of the one Locale supplies.
        if (language.getCode().equals("tg"))
            languageName = "тоҷикӣ";

        // SYSTEM replaces the computed name with a resource string, DEFAULT fills the computed
        // name into a resource format, and other kinds keep the name as computed.
        switch (language.getKind()) {
            case SYSTEM:
                languageName = context.getString(R.string.provider_locale_system_lang);
                break;
            case DEFAULT:
                languageName = context.getString(R.string.provider_locale_default_lang, languageName);
                break;
            default:
        }
        // Uppercases only the first character; substring(0, 1) throws on an empty string, so every
        // name needs at least one character.
        languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
        return languageName;
    }
}
