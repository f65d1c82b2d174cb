/*
 * Lets the user pick a period and mails the matching notes of the chosen children to the parent
 * account. onCreate reads the child IDs and note kinds from the intent and starts the from and
 * till dates at the earliest and latest note timestamps of those children. Each date field opens a
 * DatePickerDialog whose listener replaces the shared from or till field and redraws that field.
 * onContinue walks every child's notes, keeps those whose kind and calendar day match, formats
 * each by kind into one text body, and sends it through an email chooser. onActivityResult then
 * opens ExportDataConfirmActivity when the chooser returns RESULT_OK.
 */
package com.solnodor.Child;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.solnodor.BaseActivity;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.R;
import com.solnodor.Timeline.EditProtocolAdapter;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Screen that exports the notes of the children and note kinds passed in the intent extras as a
 * plain-text email, limited to the days from the shown from date to the shown till date. It shows a
 * from/till date pair that starts at the span of those children's notes.
 */
public class ExportDataPeriodActivity extends BaseActivity {
    /**
     * Sent with the email chooser so onActivityResult can tell that result apart from others
     * before opening the confirm screen.
     */
    public static final int REQUEST_CODE_EMAIL = 1;
    /**
     * Both extra keys are read with getIntegerArrayListExtra, so callers must put
     * ArrayList<Integer> values under them.
     */
    public static final String EXTRA_CHILDREN = "Children";
    public static final String EXTRA_KINDS = "Kinds";
    /**
     * Note kinds to export; onContinue drops any note whose getKind() is not contained here.
     */
    private List<Integer> selectedKinds;
    /**
     * from and till start at the current time but onCreate overwrites them; only their day part
     * matters, because onContinue compares yyyyMMdd strings.
     */
    private Date from = new Date();
    private Date till = new Date();

    /**
     * Calendar.getInstance starts at the current moment and set only replaces year, month and day,
     * so the time of day stays the current one; onContinue ignores it.
     */
    private DatePickerDialog.OnDateSetListener fromDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    // monthOfYear from the picker is zero-based like Calendar.MONTH, so it goes in
                    // unchanged.
                    c.set(year, monthOfYear, dayOfMonth);
                    from = c.getTime();
                    updateDateView(R.id.from, from);
                }
            };

    /**
     * Mirror of the from listener, writing the till field and its view instead.
     */
    private DatePickerDialog.OnDateSetListener tillDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    till = c.getTime();
                    updateDateView(R.id.till, till);
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_export_data_period);
        setTitle(R.string.menu_export);

        hideMenuButton();

        Intent intent = getIntent();
        selectedKinds = intent.getIntegerArrayListExtra(EXTRA_KINDS);
        ArrayList<Integer> children = intent.getIntegerArrayListExtra(EXTRA_CHILDREN);
        // fromTs starts at the current time in seconds and tillTs at 0, so each child's notes can
        // only pull from earlier and till later; with notes at ts 1000 and 5000, from becomes 1000
        // and till 5000.
        Realm realm = Realm.getInstance(getApplicationContext());
        long fromTs = System.currentTimeMillis() / 1000;
        long tillTs = 0;
        for(Integer childID: children) {
            RealmResults<Note> notes = realm.where(Note.class).equalTo("childID", childID.intValue()).findAll();
            // Children with no notes are skipped so min and max are read only on non-empty
            // results; if no child has notes, from stays at now and till stays at 0, the epoch.
            if(notes.size() > 0) {
                tillTs = Math.max(tillTs, notes.max("ts").longValue());
                fromTs = Math.min(fromTs, notes.min("ts").longValue());
            }
        }
        // The ts values are in seconds, so they are multiplied by 1000 for the millisecond Date
        // constructor.
        from = new Date(fromTs * 1000);
        till = new Date(tillTs * 1000);

        TextViewPlus fromView = (TextViewPlus)findViewById(R.id.from);
        fromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the currently shown from date so the user edits it instead
                // of starting from today.
                Calendar c = Calendar.getInstance();
                c.setTime(from);
                DatePickerDialog dialog = new DatePickerDialog(ExportDataPeriodActivity.this,
                        fromDateSetListener,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        TextViewPlus tillView = (TextViewPlus)findViewById(R.id.till);
        tillView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                // Same as the from field: the dialog starts at the current till value and hands
                // the result to tillDateSetListener.
                c.setTime(till);
                DatePickerDialog dialog = new DatePickerDialog(ExportDataPeriodActivity.this,
                        tillDateSetListener,
                        c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // Shows the dates computed above; later changes come only through the two listeners.
        updateDateView(R.id.from, from);
        updateDateView(R.id.till, till);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_EMAIL is the request code passed with the chooser in onContinue.
        if (requestCode == REQUEST_CODE_EMAIL) {

            // Any other result, such as a cancel, leaves the user on this screen with the chosen
            // dates.
            if (resultCode == RESULT_OK) {
                startActivityWithCustomAnimation(new Intent(ExportDataPeriodActivity.this, ExportDataConfirmActivity.class));
            }
        }
    }

    /**
     * Formats the date with the pattern from getShortDateFormat and writes it into the
     * TextViewPlus with the given id; used for the first display and after each picker change.
     */
    public void updateDateView(int viewId, Date date) {
        DateFormat df = new SimpleDateFormat(
                getShortDateFormat());
        ((TextViewPlus)findViewById(viewId)).setText(df.format(date));
    }

    public void onContinue(View view) {
        Resources res = getResources();
        // df prints the date at the start of each note entry; dayFormat gives fixed-length
        // yyyyMMdd strings whose string order matches day order, so compareTo on them compares
        // calendar days and ignores the hour.
        DateFormat df = new SimpleDateFormat(
                "dd MMM yyyy");
        DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        ChildRepository childRepository = new ChildRepository(this);
        Realm realm = Realm.getInstance(getApplicationContext());
        // The recipient address comes from the first stored ParentUser whose token is not the
        // empty string.
        ParentUser parent = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();
        String body = getResources().getString(R.string.export_email_text_1);
        // The children list is read again from the intent here, while the kinds use the field set
        // in onCreate.
        ArrayList<Integer> children = getIntent().getIntegerArrayListExtra(EXTRA_CHILDREN);
        for (Integer childID : children) {
            Child child = childRepository.findChild(childID);
            // A child ID that findChild cannot resolve adds nothing, not even a name header.
            if (child != null) {
                body += "\n\n" + child.getName() + ":";
                List<Note> notes = childRepository.getNotes(child);
                for (Note note : notes) {
                    if (!selectedKinds.contains(note.getKind()))
                        continue;
                    // Notes outside the days shown as from and till are left out as well.
                    String day = dayFormat.format(note.getCreatedDate());
                    // Both bounds are inclusive: a note made late on the till day is still kept,
                    // since only day strings are compared.
                    if (day.compareTo(dayFormat.format(from)) < 0 || day.compareTo(dayFormat.format(till)) > 0)
                        continue;
                    // Each kept note adds a blank line, a title line, the creation date, then
                    // comma-separated fields ending with its comment; kinds not listed in the
                    // switch add nothing.
                    switch (note.getKind()) {
                        case EditProtocolAdapter.MEASUREMENTS_KIND:
                            body += "\n\n" + res.getString(R.string.note_0) + "\n";
                            body += df.format(note.getCreatedDate());
                            body += ", " + res.getString(R.string.note_0_text_1) + " " + note.getContentInt("height");
                            // The stored weight is an integer divided by 1000 and printed with two
                            // decimals in the default locale, so 3450 becomes 3.45.
                            body += ", " + res.getString(R.string.note_0_text_2) + " " + String.format("%.2f", note.getContentAsInt("weight", 0) / 1000.0f);
                            body += ", " + res.getString(R.string.note_0_text_3) + " " + note.getContentInt("head");
                            body += ", " + note.getContentAsString("comment");
                            break;
                        case EditProtocolAdapter.FEED_KIND:
                            body += "\n\n" + res.getString(R.string.note_1) + "\n";
                            body += df.format(note.getCreatedDate());
                            // A missing or zero feedtime still prints the label, followed only by
                            // a space.
                            if (note.getContentAsLong("feedtime", 0) > 0)
                                body += ", " + res.getString(R.string.note_1_text_1) + " " + note.getContentTime("feedtime", getTimeFormat());
                            else
                                body += ", " + res.getString(R.string.note_1_text_1) + " " ;
                            body += ", " + res.getString(R.string.note_1_text_2) + " " + note.getContentInt("volume");
                            int mealKind = note.getContentAsInt("kindofmeal", -1);
                            body += ", " + res.getString(R.string.note_1_text_5) + " ";
                            // kindOfMealResourceID returns 0 for values it has no string for,
                            // including the -1 default, and then the label is left without text.
                            if (EditProtocolAdapter.FeedAdapter.kindOfMealResourceID(mealKind) != 0)
                                body += res.getString(EditProtocolAdapter.FeedAdapter.kindOfMealResourceID(mealKind));
                            body += ", " + note.getContentAsString("comment");
                            break;
                        case EditProtocolAdapter.NAPKIN_KIND:
                            body += "\n\n" + res.getString(R.string.note_2) + "\n";
                            body += df.format(note.getCreatedDate());
                            // note_2_text_1 is a format string that takes the time as its
                            // argument, so an empty string is passed when no napkintime is set.
                            if (note.getContentAsLong("napkintime", 0) > 0)
                                body += ", " + res.getString(R.string.note_2_text_1, note.getContentTime("napkintime", getTimeFormat()));
                            else
                                body += ", " + res.getString(R.string.note_2_text_1, "");
                            int urine = note.getContentAsInt("urine", -1);
                            body += ", " + res.getString(R.string.note_2_text_2);
                            if (EditProtocolAdapter.NapkinAdapter.urineResourceID(urine) != 0)
                                body += " " + res.getString(EditProtocolAdapter.NapkinAdapter.urineResourceID(urine));
                            int defecation = note.getContentAsInt("defecation", -1);
                            body += ", " + res.getString(R.string.note_2_text_5);
                            if (EditProtocolAdapter.NapkinAdapter.defecationResourceID(defecation) != 0)
                                body += " " + res.getString(EditProtocolAdapter.NapkinAdapter.defecationResourceID(defecation));
                            body += ", " + note.getContentAsString("comment");
                            break;
                        case EditProtocolAdapter.NURSING_KIND:
                            body += "\n\n" + res.getString(R.string.note_3) + "\n";
                            body += df.format(note.getCreatedDate());
                            int left = note.getContentAsInt("left", 0);
                            int right = note.getContentAsInt("right", 0);
                            // Each value is split by 60 and printed as "%d:%02d", so 125 becomes
                            // 2:05; the third field uses the sum, so 125 and 70 give 3:15.
                            body += ", " + res.getString(R.string.note_3_text_1) + " " + String.format("%d:%02d", left / 60, left % 60);
                            body += ", " + res.getString(R.string.note_3_text_2) + " " + String.format("%d:%02d", right / 60, right % 60);
                            body += ", " + res.getString(R.string.note_3_text_3) + " " + String.format("%d:%02d", (left + right) / 60, (left + right) % 60);
                            body += ", " + note.getContentAsString("comment");
                            break;
                        case EditProtocolAdapter.MEAL_KIND:
                            body += "\n\n" + res.getString(R.string.note_4) + "\n";
                            body += df.format(note.getCreatedDate());
                            if (note.getContentAsLong("mealtime", 0) > 0)
                                body += ", " + res.getString(R.string.note_4_text_1) + " " + note.getContentTime("mealtime", getTimeFormat());
                            else
                                body += ", " + res.getString(R.string.note_4_text_1);
                            int kindOfMeal = note.getContentAsInt("kindofmeal", -1);
                            body += ", " + res.getString(R.string.note_4_text_4) + " " ;
                            if (EditProtocolAdapter.MealAdapter.kindResourceID(kindOfMeal) != 0)
                                body += res.getString(EditProtocolAdapter.MealAdapter.kindResourceID(kindOfMeal));
                            body += ", " + note.getContentAsString("comment");
                            break;
                        case EditProtocolAdapter.SLEEP_KIND:
                            body += "\n\n" + res.getString(R.string.note_5) + "\n";
                            body += df.format(note.getCreatedDate());
                            if (note.getContentAsLong("asleep", 0) > 0)
                                body += ", " + res.getString(R.string.note_5_text_1) + " " + note.getContentTime("asleep", getTimeFormat());
                            else
                                body += ", " + res.getString(R.string.note_5_text_1);
                            if (note.getContentAsInt("awake", 0) > 0)
                                body += ", " + res.getString(R.string.note_5_text_2) + " " + note.getContentTime("awake", getTimeFormat());
                            else
                                body += ", " + res.getString(R.string.note_5_text_2);
                            // The duration appears only when both times are set; they are seconds
                            // turned into milliseconds, and 5400 seconds apart prints 01:30, with
                            // minutes taken modulo 60.
                            long asleep = note.getContentAsLong("asleep", 0);
                            long awake = note.getContentAsLong("awake", 0);
                            if (asleep > 0 && awake > 0) {
                                Duration dur = new Duration(new DateTime(asleep * 1000), new DateTime(awake * 1000));
                                body += ", " + res.getString(R.string.note_5_text_6) + " " + String.format("%02d:%02d", dur.getStandardHours(), dur.getStandardMinutes() % 60);
                            }
                            // The value stored under count picks the label through
                            // SleepAdapter.kindResourceID; a 0 resource id leaves the label empty.
                            int kind = note.getContentAsInt("count", 0);
                            body += ", " + res.getString(R.string.note_5_text_5) + " ";
                            if (EditProtocolAdapter.SleepAdapter.kindResourceID(kind) != 0)
                                body += res.getString(EditProtocolAdapter.SleepAdapter.kindResourceID(kind));
                            body += ", " + note.getContentAsString("comment");
                            break;
                        case EditProtocolAdapter.OWN_KIND:
                            // Own notes carry their title in the content instead of a string
                            // resource, so that title heads the entry.
                            body += "\n\n" + note.getContentAsString("title") + "\n";
                            body += df.format(note.getCreatedDate());
                            long logstart = note.getContentAsLong("start", 0);
                            long logstop = note.getContentAsLong("stop", 0);
                            if (logstart > 0)
                                body += ", " + res.getString(R.string.note_6_text_2_short) + " " + note.getContentTime("start", getTimeFormat());
                            else
                                body += ", " + res.getString(R.string.note_6_text_2_short);
                            if (logstop > 0)
                                body += ", " + res.getString(R.string.note_6_text_3_short) + " " + note.getContentTime("stop", getTimeFormat());
                            else
                                body += ", " + res.getString(R.string.note_6_text_3_short);
                            // Same duration rule as for sleep: printed only when both start and
                            // stop are positive, as hours and remaining minutes.
                            if (logstart > 0 && logstop > 0) {
                                Duration dur = new Duration(new DateTime(logstart * 1000), new DateTime(logstop * 1000));
                                body += ", " + res.getString(R.string.note_6_text_4_short) + " " + String.format("%02d:%02d", dur.getStandardHours(), dur.getStandardMinutes() % 60);
                            }
                            body += ", " + note.getContentAsString("comment");
                            break;
                    }
                }
            }
        }

        // The closing text is added once after all children, even when no note matched.
        body += "\n\n"+getResources().getString(R.string.export_email_text_2);

        // ACTION_SENDTO with a bare mailto: URI narrows the choice to email apps, while the
        // address, subject and body travel as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {parent.getEmail()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.export_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // The result of this chooser returns to onActivityResult under REQUEST_CODE_EMAIL.
        startActivityForResult(Intent.createChooser(emailIntent, "Send Email"), REQUEST_CODE_EMAIL);

    }
}
