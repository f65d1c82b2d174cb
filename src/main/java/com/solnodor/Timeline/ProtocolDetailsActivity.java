/*
 * Shows one stored note, looked up in Realm by the integer id passed in the intent, as a title,
 * comment, date, icon, coloured bar, child picture and up to four label/value rows whose content
 * depends on the note's kind. onCreate opens Realm, registers the activity as a change listener,
 * loads the note and calls populateValues. onChange reloads the same id and redraws, or closes the
 * screen if the note is gone. onDestroy unregisters and closes Realm. The edit and share handlers
 * pass the note's id on to other screens.
 */
package com.solnodor.Timeline;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.solnodor.BaseActivity;
import com.solnodor.ImageLoaderImpl;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Note;
import com.solnodor.R;
import com.solnodor.ShareActivity;
import com.solnodor.UI.SegmentedRadioGroup;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ProtocolDetailsActivity extends BaseActivity implements RealmChangeListener {
    /**
     * Intent key for the note id; an absent extra reads as 0, which closes the screen.
     */
    public static final String EXTRA_NOTE_ID = "Note id";
    /**
     * Replaced on every Realm change and read by populateValues, onEdit and onShare.
     */
    protected Note note;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline_protocol_details);
        setTitle(R.string.timeline);

        Intent intent = getIntent();
        int noteId = intent.getIntExtra(EXTRA_NOTE_ID, 0);
        if (noteId == 0) {
            finish();
            return;
        }

        realm = Realm.getInstance(this);
        // The listener is registered before the query, so onChange reruns the lookup after any
        // write to this Realm.
        realm.addChangeListener(this);
        // findFirst gives null when no note has this id, for example after deletion.
        note = realm.where(Note.class).equalTo("id", noteId).findFirst();
        if (note == null) {
            finish();
            return;
        }

        final BaseActivity context = this;
        final SegmentedRadioGroup tabBar = (SegmentedRadioGroup) findViewById(R.id.tabBar);
        tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // First tab returns to the timeline
                if (tabBar.getSelectedIndex() == 0) {
                    Intent intent = new Intent(context, TimelineActivity.class);
                    // CLEAR_TOP reuses a timeline already in the back stack and drops the
                    // activities above it instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Active tab", TimelineActivity.TAB_TIME_LINE);
                    context.startActivityWithCustomAnimation(intent);
                }
            }
        });
        // Index 1 marks this screen's tab; the listener only navigates for index 0.
        tabBar.select(1);

        populateValues();
    }

    @Override
    protected void onDestroy() {
        // Runs even when onCreate finished early.
        super.onDestroy();
        // Null when the screen closed at once for a missing id.
        if (realm != null) {
            realm.removeChangeListener(this);
            realm.close();
        }
    }

    @Override
    public void onChange() {
        Intent intent = getIntent();
        int noteId = intent.getIntExtra(ProtocolDetailsActivity.EXTRA_NOTE_ID, 0);
        // A fresh instance is opened for each change; the note is looked up again by the id from
        // the original intent.
        Realm realm = Realm.getInstance(this);
        note = realm.where(Note.class).equalTo("id", noteId).findFirst();
        if (note == null) {
            finish();
            return;
        }
        populateValues();
    }

    protected void populateValues() {
        TextViewPlus title =  (TextViewPlus)findViewById(R.id.title);
        // The kind's generic title is set first and replaced only for user-defined notes, which
        // store their own title.
        title.setText(getProtocolTitle(note.getKind()));
        if(note.getKind() == EditProtocolAdapter.OWN_KIND){
            title.setText(note.getContentAsString("title"));
        }
        TextViewPlus commentsTextView = (TextViewPlus)findViewById(R.id.comments);
        commentsTextView.setMovementMethod(new ScrollingMovementMethod());
        String comment = note.getContentAsString("comment");
        if (comment.equals("")) {
            // INVISIBLE keeps the comment's space in the layout, so the rows below do not shift.
            commentsTextView.setVisibility(View.INVISIBLE);
        } else {
            commentsTextView.setVisibility(View.VISIBLE);
            commentsTextView.setText(comment);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getMediumDateFormat());
        ((TextViewPlus)findViewById(R.id.date)).setText(simpleDateFormat.format(note.getCreatedDate()));
        ((ImageView)findViewById(R.id.protocol_icon)).setImageDrawable(getProtocolIcon(note.getKind()));

        // The colour bar's background must be a LayerDrawable with a GradientDrawable layer whose
        // id is shape, or these casts fail.
        LayerDrawable drawable = (LayerDrawable) ((ViewGroup) findViewById(R.id.colorBar)).getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) drawable.findDrawableByLayerId(R.id.shape);
        gradientDrawable.setColor(getProtocolColor(note.getKind()));

        ImageView imageView = (ImageView) findViewById(R.id.child_profile_pic);
        ChildRepository childRepository = new ChildRepository(this);
        Child child = childRepository.findChild(note.getChildID());
        // The default picture is set first so a child that is not found still shows a placeholder.
        imageView.setImageResource(R.drawable.child_default_pic);
        if (child != null) {
            String path = child.getProfilePicPath();
            if (path != null) {
                ImageLoaderImpl.getImageLoader(this).displayImage("file:///" + path, imageView);
            } else {
                imageView.setImageResource(R.drawable.child_default_pic);
            }
        }

        // Each case fills rows 1 to 4; passing null hides a row, while an empty string keeps its
        // label with a blank value.
        switch (note.getKind()) {
            case EditProtocolAdapter.SLEEP_KIND:
                // Times are stored as seconds since the epoch, and 0 means not set.
                long asleep = note.getContentAsLong("asleep", 0);
                if (asleep > 0) {
                    setValueLabel(1, R.string.note_5_text_1, note.getContentTime("asleep", getTimeFormat()));
                } else {
                    setValueLabel(1, R.string.note_5_text_1, " ");
                }
                int awake = note.getContentAsInt("awake", 0);
                if (awake > 0) {
                    setValueLabel(2, R.string.note_5_text_2, note.getContentTime("awake", getTimeFormat()));
                } else {
                    setValueLabel(2, R.string.note_5_text_2, " ");
                }
                asleep = note.getContentAsLong("asleep", 0);
                long awakeTime = note.getContentAsLong("awake", 0);
                if (asleep > 0 && awakeTime > 0) {
                    // Seconds are scaled to milliseconds. For example, asleep 3600 and awake 9000
                    // give 5400 s, so the hours are 1 and the minutes 90 % 60 = 30, shown as
                    // "01:30".
                    DateTime asDT = new DateTime(1000 * asleep);
                    DateTime awDT = new DateTime(1000 * awakeTime);
                    Duration d = new Duration(asDT, awDT);
                    setValueLabel(3, R.string.note_5_text_6, String.format("%02d:%02d", d.getStandardHours(), d.getStandardMinutes() % 60));
                } else {
                    setValueLabel(3, R.string.note_5_text_6, " ");
                }
                // The count is mapped to a string resource; the int overload shows a blank value
                // when the mapping gives 0.
                setValueLabel(4, R.string.note_5_text_7, EditProtocolAdapter.SleepAdapter.kindResourceID(note.getContentAsInt("count", 0)));
                break;
            case EditProtocolAdapter.MEAL_KIND:
                if (note.getContentAsLong("mealtime", 0) > 0) {
                    setValueLabel(1, R.string.note_4_text_1, note.getContentTime("mealtime", getTimeFormat()));
                } else {
                    setValueLabel(1, R.string.note_4_text_1, "");
                }
                // UNSELECTED is the default when no meal kind was stored.
                setValueLabel(2, R.string.note_4_text_4, EditProtocolAdapter.MealAdapter.kindResourceID(note.getContentAsInt("kindofmeal", EditProtocolAdapter.UNSELECTED)));
                setValueLabel(3, 0, null);
                setValueLabel(4, 0, null);
                break;
            case EditProtocolAdapter.NAPKIN_KIND:
                if (note.getContentAsLong("napkintime", 0) > 0) {
                    setValueLabel(1, R.string.note_2_text_1, note.getContentTime("napkintime", getTimeFormat()));
                } else {
                    setValueLabel(1, R.string.note_2_text_1, "");
                }
                setValueLabel(2, R.string.note_2_text_2, EditProtocolAdapter.NapkinAdapter.urineResourceID(note.getContentAsInt("urine", EditProtocolAdapter.UNSELECTED)));
                setValueLabel(3, R.string.note_2_text_5, EditProtocolAdapter.NapkinAdapter.defecationResourceID(note.getContentAsInt("defecation", EditProtocolAdapter.UNSELECTED)));
                setValueLabel(4, 0, null);
                break;
            case EditProtocolAdapter.NURSING_KIND:
                int left = note.getContentAsInt("left", 0);
                int right = note.getContentAsInt("right", 0);

                int seconds;
                int minutes;
                int hours;

                // The durations are in seconds. For example, left = 3725 gives 1 h, 2 min, 5 s,
                // shown as "01:02:05"; below an hour, 125 is shown as "02:05".
                seconds = left % 60;
                minutes = (int) Math.floor(left / 60.0) % 60;
                hours = (int) Math.floor(left / 3600.0);
                if (hours > 0) {
                    setValueLabel(1, R.string.note_3_text_1, String.format("%02d:%02d:%02d", hours, minutes, seconds));
                } else {
                    setValueLabel(1, R.string.note_3_text_1, String.format("%02d:%02d", minutes, seconds));
                }

                seconds = right % 60;
                minutes = (int) Math.floor(right / 60.0) % 60;
                hours = (int) Math.floor(right / 3600.0);
                if (hours > 0) {
                    setValueLabel(2, R.string.note_3_text_2, String.format("%02d:%02d:%02d", hours, minutes, seconds));
                } else {
                    setValueLabel(2, R.string.note_3_text_2, String.format("%02d:%02d", minutes, seconds));
                }

                // The third row shows the combined time for both sides, formatted the same way.
                int sum = left + right;
                seconds = sum % 60;
                minutes = (int) Math.floor(sum / 60.0) % 60;
                hours = (int) Math.floor(sum / 3600.0);
                if (hours > 0) {
                    setValueLabel(3, R.string.note_3_text_3, String.format("%02d:%02d:%02d", hours, minutes, seconds));
                } else {
                    setValueLabel(3, R.string.note_3_text_3, String.format("%02d:%02d", minutes, seconds));
                }

                int last = note.getContentAsInt("last", EditProtocolAdapter.UNSELECTED);
                // A negative value, such as the default, hides the fourth row; LEFT shows the
                // left-side label as the value, and any other value shows the right-side label.
                if (last < 0) {
                    setValueLabel(4,0, null);
                } else {
                    if (last == EditProtocolAdapter.NursingAdapter.LEFT) {
                        setValueLabel(4, R.string.note_3_text_4, R.string.note_3_text_1);
                    } else {
                        setValueLabel(4, R.string.note_3_text_4, R.string.note_3_text_2);
                    }
                }
                break;
            case EditProtocolAdapter.FEED_KIND:
                if (note.getContentAsLong("feedtime", 0) > 0) {
                    setValueLabel(1, R.string.note_1_text_1, note.getContentTime("feedtime", getTimeFormat()));
                } else {
                    setValueLabel(1, R.string.note_1_text_1, "");
                }
                setValueLabel(2, R.string.note_1_text_2, note.getContentInt("volume"));
                setValueLabel(3, R.string.note_1_text_5, EditProtocolAdapter.FeedAdapter.kindOfMealResourceID(note.getContentAsInt("kindofmeal", EditProtocolAdapter.UNSELECTED)));
                setValueLabel(4, 0, null);
                break;
            case EditProtocolAdapter.MEASUREMENTS_KIND:
                setValueLabel(1, R.string.note_0_text_1, note.getContentInt("height"));
                // Weight is stored as an integer and divided by 1000 with two decimals, so 3450
                // shows as "3.45".
                setValueLabel(2, R.string.note_0_text_2, String.format("%.2f", note.getContentAsInt("weight", 0) / 1000.0f));
                setValueLabel(3, R.string.note_0_text_3, note.getContentInt("head"));
                setValueLabel(4, 0, null);
                break;

            case EditProtocolAdapter.OWN_KIND:
                long start = note.getContentAsLong("start", 0);
                long stop = note.getContentAsLong("stop", 0);
                if (start > 0) {
                    setValueLabel(1, R.string.note_6_text_2_short, note.getContentTime("start", getTimeFormat()));
                } else {
                    setValueLabel(1, R.string.note_6_text_2_short, "");
                }
                if (stop > 0) {
                    setValueLabel(2, R.string.note_6_text_3_short, note.getContentTime("stop", getTimeFormat()));
                } else {
                    setValueLabel(2, R.string.note_6_text_3_short, "");
                }
                // When start is not before stop, the times are swapped to get a positive duration
                // and a minus sign is added. For example, start 7200 and stop 5400 show "-00:30",
                // and equal times show "-00:00".
                if (start > 0 && stop > 0) {
                    if (start < stop) {
                        DateTime from = new DateTime(1000 * start);
                        DateTime to = new DateTime(1000 * stop);
                        Duration d = new Duration(from, to);
                        setValueLabel(3, R.string.note_6_text_4_short, String.format("%02d:%02d", d.getStandardHours(), d.getStandardMinutes() % 60));
                    } else {
                        DateTime from = new DateTime(1000 * stop);
                        DateTime to = new DateTime(1000 * start);
                        Duration d = new Duration(from, to);
                        setValueLabel(3, R.string.note_6_text_4_short, String.format("-%02d:%02d", d.getStandardHours(), d.getStandardMinutes() % 60));
                    }
                } else {
                    // If either time is missing, the duration shows as zero.
                    setValueLabel(3, R.string.note_6_text_4_short, String.format("%02d:%02d", 0, 0));
                }
                setValueLabel(4, 0, null);
                break;
        }
    }

    /**
     * Resolves a view id by its resource name at run time, so the layout must define label_1 to
     * label_4 and value_1 to value_4.
     */
    public TextViewPlus getTextView(String name) {
        int id = getResources().getIdentifier(name, null, getPackageName());
        return (TextViewPlus) findViewById(id);
    }

    /**
     * Resource 0 turns into an empty, visible value, not a hidden row.
     */
    public void setValueLabel(int number, int resourceLabel, int resourceText) {
        if (resourceText == 0) {
            setValueLabel(number, resourceLabel, "");
        } else {
            setValueLabel(number, resourceLabel, getResources().getString(resourceText));
        }
    }

    /**
     * null hides both the label and the value but keeps their space. Any other text, including "",
     * shows the label from the resource and the given text.
     */
    public void setValueLabel(int number, int resourceLabel, String text) {
        TextViewPlus label = getTextView("@id/label_" + number);
        TextViewPlus value = getTextView("@id/value_" + number);
        if (text == null) {
            label.setVisibility(View.INVISIBLE);
            value.setVisibility(View.INVISIBLE);
        } else {
            label.setVisibility(View.VISIBLE);
            label.setText(resourceLabel);
            value.setVisibility(View.VISIBLE);
            value.setText(text);
        }
    }

    /**
     * Opens the editor for this note's kind and id, with a one-element list holding its child.
     */
    public void onEdit(View view) {
        final Intent intent = new Intent(this, EditProtocolActivity.class);
        intent.putExtra("protocol kind", note.getKind());
        intent.putExtra("protocol id", note.getId());
        ArrayList<Integer> list = new ArrayList<>();
        list.add(note.getChildID());
        intent.putIntegerArrayListExtra("Children", list );
        startActivityWithCustomAnimation(intent);

        // Called right after starting the activity, so this slide pair is used for the transition.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Passes only the note id to the share screen, under the key "Note".
     */
    public void onShare(View view) {
        final Intent shareActivity = new Intent(this, ShareActivity.class);
        shareActivity.putExtra("Note", note.getId());
        startActivityWithCustomAnimation(shareActivity);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }
}
