/*
 * Lets the user pick the app language from LanguageHelper's codes. The rows follow the order of
 * the codes, so a row position maps straight back to its code. A tap stores that code under
 * langCodeOption in LANG_PREFS, and then localizeActivity and refresh redraw this screen in the
 * new language.
 */
package com.solnodor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

/**
 * Lists the translations, each named in its own language. A choice is stored where getLangCode
 * reads it and applied at once; other screens take it up when they resume.
 */
public class LanguageMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_menu);
        setTitle(R.string.menu_language);
        hideMenuButton();

        final List<String> codes = LanguageHelper.getTranslations();
        String[] names = new String[codes.size()];
        for (int i = 0; i < names.length; i++) {
            // forLanguageTag reads the tag, so "pt-BR" gives Portuguese for Brazil, and
            // getDisplayName(locale) names each language in that language itself.
            Locale locale = Locale.forLanguageTag(codes.get(i));
            String name = locale.getDisplayName(locale);
            // Capitalises the first letter using the language's own rules, for example "português
            // (Brasil)" becomes "Português (Brasil)".
            names[i] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checks the row of the language now in use, found by its position among the codes.
        listView.setItemChecked(codes.indexOf(getLangCode()), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getSharedPreferences(LANG_PREFS, MODE_PRIVATE).edit()
                        .putString("langCodeOption", codes.get(position)).commit();
                localizeActivity();
                refresh();
            }
        });
    }
}
