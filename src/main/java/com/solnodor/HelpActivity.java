/*
 * Displays one static text from the server. getType picks the text, and the nested subclasses
 * override it, so each text has its own activity. getType indexes both TITLES and the array of
 * result texts, so the constants 0 to 3 must match their order. onCreate shows the Realm copy for
 * that type and language at once, or a spinner, then asks the matching endpoint. A good answer
 * replaces both the stored copy and the shown text; a failure shows an error text only when
 * nothing was stored. The Realm instance stays open until one of the callbacks closes it.
 */
package com.solnodor;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.solnodor.Network.MBClient;
import com.solnodor.Network.Model.GetStaticResult;
import com.solnodor.Network.Model.StaticText;
import com.crashlytics.android.Crashlytics;

import io.realm.Realm;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows one of the server's static texts (help here; imprint, terms and privacy in the nested
 * screens). The copy stored as StaticText for the language shows at once; the server's answer,
 * which needs no login, replaces it.
 */
public class HelpActivity extends BaseActivity {

    public static final int TYPE_HELP = 0;
    public static final int TYPE_IMPRINT = 1;
    public static final int TYPE_TERMS = 2;
    public static final int TYPE_PRIVACY = 3;

    /**
     * Indexed by the TYPE_* constants, so the order must stay help, imprint, terms, privacy.
     */
    private static final int[] TITLES = {R.string.menu_faq, R.string.menu_about, R.string.menu_agb, R.string.menu_privacy};

    public static class ImprintActivity extends HelpActivity {
        @Override
        protected int getType() {
            return TYPE_IMPRINT;
        }
    }

    public static class TermsAndConditionsActivity extends HelpActivity {
        @Override
        protected int getType() {
            return TYPE_TERMS;
        }
    }

    public static class PrivacyActivity extends HelpActivity {
        @Override
        protected int getType() {
            return TYPE_PRIVACY;
        }
    }

    protected int getType() {
        return TYPE_HELP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(TITLES[getType()]);
        hideMenuButton();

        final String lang = getLangCode();
        final Realm realm = Realm.getInstance(getApplicationContext());
        // At most one row per type and language exists, because the success path deletes the old
        // rows before it adds a new one.
        final StaticText stored = realm.where(StaticText.class).equalTo("type", getType()).equalTo("lang", lang).findFirst();
        if (stored != null) {
            showText(stored.getText());
        } else {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        Callback<GetStaticResult> callback = new Callback<GetStaticResult>() {
            @Override
            public void success(GetStaticResult result, Response response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Same order as TITLES and the TYPE_* constants, so getType picks the matching
                // text; the other texts in the answer are not stored.
                StaticText[] texts = {result.getHelp(), result.getImprint(), result.getGtc(), result.getPrivacy()};
                StaticText text = texts[getType()];
                // A non-OK status, a missing entry or a null text leaves the stored copy and the
                // shown text as they are.
                if ("OK".equals(result.getStatus()) && text != null && text.getText() != null) {
                    realm.beginTransaction();
                    // Delete and insert run in the same transaction, so one copy per type and
                    // language remains. Replacing help in "de", for example, leaves help in "en"
                    // untouched.
                    realm.where(StaticText.class).equalTo("type", getType()).equalTo("lang", lang).findAll().clear();
                    StaticText copy = realm.createObject(StaticText.class);
                    copy.setType(getType());
                    copy.setText(text.getText());
                    copy.setLang(lang);
                    realm.commitTransaction();
                    showText(text.getText());
                } else if (stored == null) {
                    showText(getString(R.string.alert_network_failure_text));
                }
                // Both callbacks close the instance opened in onCreate, since the stored row and
                // the writes need it open until the answer comes.
                realm.close();
            }

            @Override
            public void failure(RetrofitError error) {
                Crashlytics.logException(error);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                if (stored == null) {
                    showText(getString(R.string.alert_network_failure_text));
                }
                realm.close();
            }
        };

        MBClient client = new MBClient(null);
        // Each type calls its own endpoint, and help covers any other value.
        if (getType() == TYPE_IMPRINT) client.getImprint(0, lang, callback);
        else if (getType() == TYPE_TERMS) client.getTerms(0, lang, callback);
        else if (getType() == TYPE_PRIVACY) client.getPrivacy(0, lang, callback);
        else client.getHelp(0, lang, callback);
    }

    /**
     * The texts are HTML; Html.fromHtml turns the markup into styled text for the TextView.
     */
    private void showText(String text) {
        ((TextView) findViewById(R.id.text)).setText(Html.fromHtml(text));
    }
}
