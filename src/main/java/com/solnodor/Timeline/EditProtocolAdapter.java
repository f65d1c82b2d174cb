/*
 * Builds and drives the edit form for one timeline note of a given kind, 0 to 6, and turns it into
 * a JSON payload. The static adapter(...) factory inflates the layout named after the kind, picks
 * the matching Adapter subclass and tints the form's color bar. Each subclass wires click and
 * selector listeners to its views and opens one of the activity's shared pickers, passing itself
 * as listener. The picker then calls back onValueChangeListener, which copies the picked value
 * into a field and redraws the view. populate(Note) fills fields and views from a stored note, and
 * getContent() builds the JSON from the fields.
 */
package com.solnodor.Timeline;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.solnodor.Network.Model.Note;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.SegmentedRadioGroup;
import com.solnodor.UI.TextViewPlus;
import com.solnodor.UI.TypefaceCache;
import com.jalrinor.solnodor.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProtocolAdapter {

    /**
     * Marks a value the user has not chosen yet. Measurements leaves such values out of the JSON;
     * the other kinds send them as "-1".
     */
    public final static int UNSELECTED = -1;
    /**
     * The kind numbers also name the layout resource tl_edit_protocol_<kind> in adapter(...),
     * choose the switch case there and are passed to getProtocolColor for the color bar.
     */
    public final static int MEASUREMENTS_KIND = 0;
    public final static int FEED_KIND = 1;
    public final static int NAPKIN_KIND = 2;
    public final static int NURSING_KIND = 3;
    public final static int MEAL_KIND = 4;
    public final static int SLEEP_KIND = 5;
    public final static int OWN_KIND = 6;

    /**
     * 24-hour hours and minutes only, so a date-time picked for the sleep kind shows no day in its
     * field.
     */
    public final static String TIME_FORMAT = "HH:mm";

    /** Base adapter */
    public abstract static class Adapter implements EditProtocolPicker.OnValueChangeListener {

        /**
         * The activity supplies the shared pickers (getNumberPicker, getTimePicker,
         * getDateTimePicker), resources and runOnUiThread. layout is the inflated form whose views
         * every subclass finds by id.
         */
        protected EditProtocolActivity context;
        protected View layout;

        public Adapter(EditProtocolActivity context, View layout) {
            this.context = context;
            this.layout = layout;
        }

        public View getLayout() {
            return layout;
        }

        /**
         * adapter(...) calls this only for the nursing kind. The other subclasses wire their
         * listeners in their constructors.
         */
        public void initLayout() {
        }

        /**
         * No-op by default. Called when the editor closes; the nursing adapter stops its timer.
         */
        public void release() {
        }

        /**
         * getContent puts one fixed id key with "0" for the kind, numbers as decimal strings and
         * times as Unix seconds, and returns null on a JSONException. populate does the reverse
         * and sets both the fields and their views from a note's content.
         */
        public abstract JSONObject getContent();
        public abstract void populate(Note note);

    }

    /** Adapter for protocol kind 0 */
    public static class MeasurementsAdapter extends Adapter implements NumberPicker.Formatter {

        /**
         * Picker bounds. The weight bounds limit only the whole-number first section; the
         * remainder has its own 0 to 99 section.
         */
        public static final int MAX_SIZE = 220;
        public static final int MIN_SIZE = 0;
        public static final int DEFAULT_SIZE = 40;
        public static final int MAX_WEIGHT = 120;
        public static final int MIN_WEIGHT = 0;
        public static final int DEFAULT_WEIGHT = 3;
        public static final int MAX_HEAD_SIZE = 70;
        public static final int MIN_HEAD_SIZE = 20;
        private static final String TAG = Logger.makeLogTag(MeasurementsAdapter.class);

        /**
         * Values are -1 until picked or populated. weight is kept as kg * 1000 plus a remainder,
         * so 3450 is shown as "3,45".
         */
        public int size = UNSELECTED;
        public int weight = UNSELECTED;
        public int headSize = UNSELECTED;

        public MeasurementsAdapter(final EditProtocolActivity context, final View layout) {
            super(context, layout);
            // On the first tap the size starts at DEFAULT_SIZE (40) and is written into the field
            // before the picker opens. reset() comes first because the number picker is shared by
            // every field and adapter and keeps sections from earlier use.
            layout.findViewById(R.id.protocol_0_size).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (size == UNSELECTED) {
                        size = DEFAULT_SIZE;
                    }
                    ((TextViewPlus)view).setText(Integer.toString(size));
                    context.getNumberPicker()
                            .reset()
                            .initFirstSection(size, MIN_SIZE, MAX_SIZE)
                            .show(MeasurementsAdapter.this, view);
                }
            });
            layout.findViewById(R.id.protocol_0_weight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (weight == UNSELECTED) {
                        // The first tap starts the weight at 3 * 1000 = 3000, shown as "3,00".
                        weight = DEFAULT_WEIGHT * 1000;
                    }
                    // Splits weight for the two picker sections. For 3457: kg = 3 and (457) / 10 =
                    // 45, so the picker opens at 3 and 45. The last digit is dropped because the
                    // second section counts in steps of 10.
                    int kg = weight / 1000;
                    int grams = (weight % 1000) / 10;
                    ((TextViewPlus)view).setText(String.format("%d,%02d", kg, grams));
                    context.getNumberPicker()
                            .reset()
                            .initFirstSection(kg, MIN_WEIGHT, MAX_WEIGHT)
                            .initSecondSection(grams, 0, 99, MeasurementsAdapter.this)
                            .show(MeasurementsAdapter.this, view);
                }
            });
            layout.findViewById(R.id.protocol_0_head_size).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (headSize == UNSELECTED) {
                        // 40 / 2 = 20, which equals MIN_HEAD_SIZE, so the picker opens at its
                        // lowest value.
                        headSize = DEFAULT_SIZE / 2;
                    }
                    ((TextViewPlus)view).setText(Integer.toString(headSize));
                    context.getNumberPicker()
                            .reset()
                            .initFirstSection(headSize, MIN_HEAD_SIZE, MAX_HEAD_SIZE)
                            .show(MeasurementsAdapter.this, view);
                }
            });
        }

        @Override
        public JSONObject getContent() {
            JSONObject obj = new JSONObject();
            try {
                // Values still at -1 are left out, so a partly filled form sends only the
                // measurements the user chose.
                obj.put("nbiid", Integer.toString(0));
                if (size != UNSELECTED) obj.put("height", Integer.toString(size));
                if (weight != UNSELECTED) obj.put("weight", Integer.toString(weight));
                if (headSize != UNSELECTED) obj.put("head", Integer.toString(headSize));
                return obj;
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
        }

        @Override
        public void populate(Note note) {
            // Missing keys read as 0, not -1, so after populate all three values count as chosen
            // and getContent sends them, possibly as "0".
            size = note.getContentAsInt("height", 0);
            weight = note.getContentAsInt("weight", 0);
            headSize = note.getContentAsInt("head", 0);
            ((TextViewPlus)layout.findViewById(R.id.protocol_0_size)).setText(Integer.toString(size));
            ((TextViewPlus)layout.findViewById(R.id.protocol_0_weight)).setText(String.format("%d,%02d", weight / 1000, (weight % 1000) / 10));
            ((TextViewPlus)layout.findViewById(R.id.protocol_0_head_size)).setText(Integer.toString(headSize));
        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // The view given to show() comes back here, so its id tells which field the picker was
            // opened for.
            switch (view.getId()) {
                case R.id.protocol_0_size:
                    size = context.getNumberPicker().getFirstValue();
                    ((TextViewPlus)layout.findViewById(view.getId())).setText(Integer.toString(size));
                    break;

                case R.id.protocol_0_weight:
                    int kg = context.getNumberPicker().getFirstValue();
                    // Reverses the split in the weight click handler. Picker values 3 and 45 give
                    // grams 450 and weight 3450, shown as "3,45".
                    int grams = context.getNumberPicker().getSecondValue() * 10;
                    weight = kg * 1000 + grams;
                    ((TextViewPlus)layout.findViewById(view.getId())).setText(String.format("%d,%02d", kg, grams / 10));
                    break;
                case R.id.protocol_0_head_size:
                    headSize = context.getNumberPicker().getFirstValue();
                    ((TextViewPlus)layout.findViewById(view.getId())).setText(Integer.toString(headSize));
                    break;
            }
        }

        /**
         * Used only as the formatter of the weight's second section. It pads to two digits, so a
         * remainder of 5 shows as "05" and reads as 3,05, not 3,5.
         */
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }

    }

    /** Adapter for protocol kind 1 */
    public static class FeedAdapter extends Adapter implements NumberPicker.Formatter {

        /**
         * VOLUME_STEP is 1, so picker positions equal volumes. The code divides by it on the way
         * into the picker and multiplies in format and onValueChangeListener.
         */
        public final static int MIN_VOLUME = 0;
        public final static int MAX_VOLUME = 300;
        public final static int DEFAULT_VOLUME = 150;
        public final static int VOLUME_STEP = 1;

        /**
         * feedTime stays null until picked or populated, and only then is it sent. volume and
         * kindOfMeal are always sent, "-1" while unset.
         */
        protected Date feedTime;
        protected int volume = UNSELECTED;
        protected int kindOfMeal = UNSELECTED;

        public FeedAdapter(final EditProtocolActivity context, final View layout) {
            super(context, layout);
            ((TextViewPlus)getLayout().findViewById(R.id.protocol_1_volume)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker is shown with a null view, so onValueChangeListener tells the
                    // volume from the time by checking which picker called it.
                    if (volume == UNSELECTED) volume = DEFAULT_VOLUME;
                    context.getNumberPicker()
                            .reset()
                            .initFirstSection(volume / VOLUME_STEP, MIN_VOLUME, MAX_VOLUME, FeedAdapter.this)
                            .show(FeedAdapter.this, null);
                }
            });
            ((TextViewPlus)getLayout().findViewById(R.id.protocol_1_feed_time)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap takes the current time, shows it in the field and opens the
                    // time picker at it. Later taps open at the last picked time.
                    if (feedTime == null) {
                        feedTime = new Date();
                        displayTime();
                    }
                    context.getTimePicker()
                            .init(feedTime)
                            .show(FeedAdapter.this, null);
                }
            });
            final SegmentedRadioGroup mealKindSelector = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_1_meal_kind);
            mealKindSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Stores the selector's position, not checkedId, so the value is 0, 1, …, the
                    // range that kindOfMealResourceID maps.
                    kindOfMeal = mealKindSelector.getSelectedIndex();
                }
            });
        }

        protected void displayTime() {
            // A new formatter is made on each call. It formats in the device's default time zone
            // and locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
            ((TextViewPlus)getLayout().findViewById(R.id.protocol_1_feed_time)).setText(dateFormat.format(feedTime));
        }

        @Override
        public JSONObject getContent() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("nboid", "0");
                // Milliseconds are divided by 1000 with truncation, so the stored time is whole
                // Unix seconds.
                if (feedTime != null) obj.put("feedtime", Long.toString(feedTime.getTime() / 1000));
                obj.put("volume", Integer.toString(volume));
                obj.put("kindofmeal", Integer.toString(kindOfMeal));
                return obj;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public void populate(Note note) {
            // A missing or zero time leaves feedTime null and the field unchanged. A stored 90
            // becomes new Date(90000).
            if (note.getContentAsLong("feedtime", 0) > 0) {
                feedTime = new Date(note.getContentAsLong("feedtime", 0) * 1000);
                displayTime();
            }
            // A missing volume becomes 0. A missing meal kind stays -1 and leaves the selector
            // untouched.
            volume = note.getContentAsInt("volume", 0);
            kindOfMeal = note.getContentAsInt("kindofmeal", UNSELECTED);
            ((TextViewPlus)getLayout().findViewById(R.id.protocol_1_volume)).setText(Integer.toString(volume));
            SegmentedRadioGroup v = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_1_meal_kind);
            if (kindOfMeal > UNSELECTED) v.select(kindOfMeal);
        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // Compared by identity: the number picker means volume. Any other caller is taken to
            // be the time picker.
            if (picker == context.getNumberPicker()) {
                volume = context.getNumberPicker().getFirstValue() * VOLUME_STEP;
                ((TextViewPlus)getLayout().findViewById(R.id.protocol_1_volume)).setText(Integer.toString(volume));
            } else {
                feedTime = context.getTimePicker().getDate();
                displayTime();
            }
        }

        /**
         * Maps a stored meal-kind index to its label string. Any other value, -1 included, gives
         * 0, which names no resource.
         */
        public static int kindOfMealResourceID(int value) {
            if (value == 0) return R.string.note_1_text_3;
            if (value == 1) return R.string.note_1_text_4;
            return 0;
        }

        @Override
        public String format(int value) {
            return Integer.toString(value * VOLUME_STEP);
        }
    }

    /** Adapter for protocol kind 2 */
    public static class NapkinAdapter extends Adapter {

        /**
         * time is null until picked. urine and defecation are selector positions, -1 until chosen.
         */
        protected Date time;
        protected int urine = UNSELECTED;
        protected int defecation = UNSELECTED;

        public NapkinAdapter(EditProtocolActivity context, View layout) {
            super(context, layout);

            ((TextViewPlus)getLayout().findViewById(R.id.protocol_2_time)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (time == null) {
                        time = new Date();
                        displayTime();
                    }
                    context.getTimePicker()
                            .init(time)
                            .show(NapkinAdapter.this, null);
                }
            });

            // g is reused for the second selector. Each listener reads the position from the group
            // it is given.
            RadioGroup g = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_2_urine);
            g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    urine = ((SegmentedRadioGroup)group).getSelectedIndex();
                }
            });

            g = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_2_defecation);
            g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    defecation = ((SegmentedRadioGroup)group).getSelectedIndex();
                }
            });
        }

        protected void displayTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
            ((TextViewPlus) getLayout().findViewById(R.id.protocol_2_time)).setText(dateFormat.format(time));
        }

        @Override
        public JSONObject getContent() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("nnaid", "0");
                // urine and defecation are sent even at -1. time is sent only once set.
                if (time != null) obj.put("napkintime", Long.toString(time.getTime() / 1000));
                obj.put("urine", Integer.toString(urine));
                obj.put("defecation", Integer.toString(defecation));
                return obj;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public void populate(Note note) {
            // As in the feed kind, stored seconds are multiplied back to milliseconds, and
            // selectors are touched only for values of 0 or more.
            if (note.getContentAsLong("napkintime", 0) > 0) {
                time = new Date(note.getContentAsLong("napkintime", 0) * 1000);
                displayTime();
            }
            urine = note.getContentAsInt("urine", UNSELECTED);
            if (urine > UNSELECTED) {
                SegmentedRadioGroup v = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_2_urine);
                v.select(urine);
            }
            defecation = note.getContentAsInt("defecation", UNSELECTED);
            if (defecation > UNSELECTED) {
                SegmentedRadioGroup v = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_2_defecation);
                v.select(defecation);
            }
        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // This adapter opens only the time picker, so every callback is read as a new time.
            time = context.getTimePicker().getDate();
            displayTime();
        }

        /**
         * Index 0 or 1 gives a label. Anything else gives 0.
         */
        public static int urineResourceID(int value) {
            if (value == 0) return R.string.note_2_text_3;
            if (value == 1) return R.string.note_2_text_4;
            return 0;
        }

        /**
         * Three defecation positions, 0 to 2, have labels. Other values give 0.
         */
        public static int defecationResourceID(int value) {
            if (value == 0) return R.string.note_2_text_6;
            if (value == 1) return R.string.note_2_text_7;
            if (value == 2) return R.string.note_2_text_8;
            return 0;
        }

    }

    /** Adapter for protocol kind 3 */
    public static class NursingAdapter extends Adapter {

        /**
         * Side codes stored in last and sent as "last".
         */
        public final static int LEFT = 0;
        public final static int RIGHT = 1;

        /**
         * timer is non-null only after the first start. left and right are totals in seconds,
         * shared by timer ticks, pickers, labels and getContent. last is the side whose toggle
         * changed last, or -1.
         */
        protected Timer timer;
        protected TextViewPlus leftTextView;
        protected TextViewPlus rightTextView;
        protected boolean isTimerRunning;
        protected int left;
        protected int right;
        protected int last = UNSELECTED;

        public NursingAdapter(EditProtocolActivity context, View layout) {
            super(context, layout);
        }

        @Override
        public void initLayout() {
            final ToggleButton leftView = (ToggleButton)getLayout().findViewById(R.id.protocol_3_left);
            // Both toggles use the same cached typeface, looked up by its asset path.
            leftView.setTypeface(TypefaceCache.get("fonts/vag.ttf", context));
            final ToggleButton rightView = (ToggleButton)getLayout().findViewById(R.id.protocol_3_right);
            rightView.setTypeface(TypefaceCache.get("fonts/vag.ttf", context));
            // The text fields open the three-section h/m/s picker for manual correction of each
            // side.
            leftTextView = (TextViewPlus)getLayout().findViewById(R.id.protocol_3_left_field);
            leftTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initLeftPicker();
                }
            });
            rightTextView = (TextViewPlus)getLayout().findViewById(R.id.protocol_3_right_field);
            rightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initRightPicker();
                }
            });
            // The toggles act as a pair: checking one unchecks the other. last is assigned after
            // setChecked(false) on the other side, whose own listener sets last first. The final
            // value is therefore the side the user touched.
            leftView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updateLabels(leftView, left, R.string.note_3_text_1);
                    if (b) rightView.setChecked(false);
                    last = LEFT;
                }
            });
            // Labels are drawn once before any change. setChecked(false) on an unchecked toggle
            // does not fire its listener, so last stays -1 here.
            updateLabels(leftView, left,  R.string.note_3_text_1);
            leftView.setChecked(false);
            rightView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updateLabels(rightView, right, R.string.note_3_text_2);
                    if (b) leftView.setChecked(false);
                    last = RIGHT;
                }
            });
            updateLabels(rightView, right,  R.string.note_3_text_2);
            rightView.setChecked(false);
            final ButtonPlus timerStart = (ButtonPlus)getLayout().findViewById(R.id.protocol_3_timer_start);
            // Disabled after the initial updateLabels calls, each of which enables it. It stays
            // disabled until a toggle change, a picker value or populate calls updateLabels again.
            timerStart.setEnabled(false);
            timerStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping cancels the Timer, which ends its thread and pending ticks. purge()
                    // drops cancelled tasks. The text fields are refreshed here because ticks
                    // update only the toggles and the total label.
                    if (isTimerRunning) {
                        isTimerRunning = false;
                        timer.cancel();
                        timer.purge();
                        timerStart.setText(R.string.start);
                        leftTextView.setText(format(left));
                        rightTextView.setText(format(right));
                    } else {
                        // Ticks once per second, starting immediately. The Timer's own thread
                        // hands each tick to the UI thread, which owns the views and the counts.
                        timer = new Timer();
                        // A fresh Timer is made on every start because a cancelled java.util.Timer
                        // throws on any new schedule call.
                        isTimerRunning = true;
                        timerStart.setText(R.string.stop);
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each tick adds one second to left while its toggle is
                                        // checked, and otherwise to right, then redraws that
                                        // side's toggle and the total.
                                        if (leftView.isChecked()) {
                                            ++left;
                                            updateLabels(leftView, left, R.string.note_3_text_1);
                                        } else {
                                            ++right;
                                            updateLabels(rightView, right,  R.string.note_3_text_2);
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);
                    }
                }
            });

        }

        @Override
        public void release() {
            // The timer is cancelled only while running, so release never touches a timer that was
            // never created.
            if (isTimerRunning) {
                isTimerRunning = false;
                timer.cancel();
            }
        }

        /**
         * Builds "mm:ss", a newline and the caption, with the first five characters enlarged 1.8
         * times. For 125 seconds the text is "02:05" plus the caption, and "02:05" is enlarged.
         * The five characters cover the whole time while minutes stay below 100.
         */
        protected Spannable toggleButtonString(int value, int resId) {
            String duration = durationString(value);
            String caption = context.getResources().getString(resId);
            String result = duration + "\n" + caption;
            Spannable spanString = new SpannableString(result);
            spanString.setSpan(new RelativeSizeSpan(1.8f), 0 , 5, 0);
            return spanString;
        }

        protected String durationString(int totalDuration) {
            // Minutes are not wrapped into hours: 3725 seconds give "62:05".
            return String.format("%02d:%02d", totalDuration / 60, totalDuration % 60);
        }

        /**
         * Called on the UI thread, for the timer's ticks too. The button text and total label are
         * set through runOnUiThread, which runs them at once there. The same ToggleButton instance
         * is found again there by its id.
         */
        protected void updateLabels(ToggleButton view, int duration, int resId) {
            // The id is kept for the runnable below. The same spannable is used for both states,
            // so toggling changes only the color (white when checked, pink otherwise), not the
            // label. The visible text is set separately below.
            final int buttonID = view.getId();
            final Spannable durationString = toggleButtonString(duration, resId);
            view.setTextOn(durationString);
            view.setTextOff(durationString);
            // set text color
            if (view.isChecked()) {
                view.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                view.setTextColor(context.getResources().getColor(R.color.pink));
            }
            // update button text
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ToggleButton)getLayout().findViewById(buttonID)).setText(durationString);
                    ((TextViewPlus)getLayout().findViewById(R.id.protocol_3_length)).setText(durationString(left + right));
                }
            });
            ((ButtonPlus)getLayout().findViewById(R.id.protocol_3_timer_start)).setEnabled(true);
        }

        @Override
        public JSONObject getContent() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("nnuid", "0");
                obj.put("left", Integer.toString(left));
                obj.put("right", Integer.toString(right));
                // last is sent as "-1" when neither toggle has changed.
                obj.put("last", Integer.toString(last));
                return obj;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public void populate(Note note) {
            // Missing sides become 0. last is not restored from the note, and the toggles stay
            // unchecked.
            left = note.getContentAsInt("left", 0);
            right = note.getContentAsInt("right", 0);
            updateLabels((ToggleButton)getLayout().findViewById(R.id.protocol_3_left), left, R.string.note_3_text_1);
            updateLabels((ToggleButton)getLayout().findViewById(R.id.protocol_3_right), right, R.string.note_3_text_2);
            ((TextViewPlus)getLayout().findViewById(R.id.protocol_3_length)).setText(durationString(left + right));
        }

        protected void initLeftPicker() {
            // Splits seconds for the picker. 3725 gives hour 1, minute 2, second 5. The hour
            // section allows 0 to 5.
            int second = left % 60;
            int minute = (int) Math.floor((double)left / 60) % 60;
            int hour = (int) Math.floor((double)left / 3600);
            context.getNumberPicker()
                    .initFirstSection(hour, 0, 5)
                    .initSecondSection(minute, 0, 59)
                    .initThirdSection(second, 0, 59)
                    .show(this, leftTextView);
        }

        protected void initRightPicker() {
            int second = right % 60;
            int minute = (int) Math.floor((double)right / 60) % 60;
            int hour = (int) Math.floor((double)right / 3600);
            context.getNumberPicker()
                    .initFirstSection(hour, 0, 5)
                    .initSecondSection(minute, 0, 59)
                    .initThirdSection(second, 0, 59)
                    .show(this, rightTextView);
        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // The ids are those of the text fields passed to show() in initLeftPicker and
            // initRightPicker.
            switch (view.getId()) {
                case R.id.protocol_3_left_field:
                    // Rebuilds seconds from the sections. 0 h, 12 min, 30 s gives 720 + 30 = 750.
                    left = ((EditProtocolPicker.NumberPicker) picker).getFirstValue() * 3600 +
                            ((EditProtocolPicker.NumberPicker) picker).getSecondValue() * 60 +
                            ((EditProtocolPicker.NumberPicker) picker).getThirdValue();
                    leftTextView.setText(format(left));
                    updateLabels((ToggleButton) getLayout().findViewById(R.id.protocol_3_left), left,  R.string.note_3_text_1);
                    break;
                case R.id.protocol_3_right_field:
                    right = ((EditProtocolPicker.NumberPicker) picker).getFirstValue() * 3600 +
                            ((EditProtocolPicker.NumberPicker) picker).getSecondValue() * 60 +
                            ((EditProtocolPicker.NumberPicker) picker).getThirdValue();
                    rightTextView.setText(format(right));
                    updateLabels((ToggleButton) getLayout().findViewById(R.id.protocol_3_right), right,  R.string.note_3_text_2);
                    break;
            }
        }

        /**
         * Shows hours only when there is at least one. 3725 gives "01:02:05", and 125 gives
         * "02:05". On non-negative values the floor of the double division equals integer
         * division.
         */
        protected String format(int value) {
            int second = value % 60;
            int minute = (int) Math.floor((double)value / 60) % 60;
            int hour = (int) Math.floor((double)value / 3600);
            if (hour > 0) {
                return String.format("%02d:%02d:%02d", hour, minute, second);
            } else {
                return String.format("%02d:%02d", minute, second);
            }
        }

    }

    /**
     * Edit-mode variant with plain text fields for left, right and total, and no toggles or timer.
     * initLayout replaces the parent's without calling super, so updateLabels and the timer are
     * never used. release stays a no-op because isTimerRunning never becomes true.
     */
    public static class NursingEditAdapter extends NursingAdapter {

        protected TextViewPlus totalTextView;

        public NursingEditAdapter(EditProtocolActivity context, View layout) {
            super(context, layout);
        }

        @Override
        public void initLayout() {
            // In the _3_edit layout these ids belong to text fields, not to the toggle buttons
            // that carry them in the other layout.
            leftTextView = (TextViewPlus)getLayout().findViewById(R.id.protocol_3_left);
            leftTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initLeftPicker();
                }
            });
            rightTextView = (TextViewPlus)getLayout().findViewById(R.id.protocol_3_right);
            rightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initRightPicker();
                }
            });
            totalTextView = (TextViewPlus)getLayout().findViewById(R.id.protocol_3_total);
        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // This adapter only ever opens the number picker, so the cast holds.
            final EditProtocolPicker.NumberPicker numberPicker = (EditProtocolPicker.NumberPicker)picker;
            switch (view.getId()) {
                case R.id.protocol_3_left:
                    left = (numberPicker.getFirstValue() * 3600 +
                            numberPicker.getSecondValue() * 60 +
                            numberPicker.getThirdValue());
                    leftTextView.setText(format(left));
                    break;
                case R.id.protocol_3_right:
                    right = (numberPicker.getFirstValue() * 3600 +
                            numberPicker.getSecondValue() * 60 +
                            numberPicker.getThirdValue());
                    rightTextView.setText(format(right));
                    break;
            }
            // The total is recomputed after either side changes. It uses format, so hours appear,
            // unlike the parent's durationString total.
            totalTextView.setText(format(left + right));
        }

        @Override
        public void populate(Note note) {
            // Only the three text fields are filled. Missing sides become 0.
            left = note.getContentAsInt("left", 0);
            right = note.getContentAsInt("right", 0);
            leftTextView.setText(format(left));
            rightTextView.setText(format(right));
            totalTextView.setText(format(left + right));
        }
    }

    /** Adapter for protocol kind 4 */
    public static class MealAdapter extends Adapter {

        /**
         * feedTime is null until picked. kindOfMeal is a selector position, -1 until chosen.
         */
        protected Date feedTime;
        protected int kindOfMeal = UNSELECTED;

        public MealAdapter(EditProtocolActivity context, View layout) {
            super(context, layout);

            ((TextViewPlus)getLayout().findViewById(R.id.protocol_4_feed_time)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (feedTime == null) {
                        feedTime = new Date();
                        displayTime();
                    }
                    context.getTimePicker()
                            .init(feedTime)
                            .show(MealAdapter.this, null);
                }
            });
            final SegmentedRadioGroup mealKindSelector = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_4_meal_kind);
            mealKindSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Stores the selector position, which kindResourceID maps to a label.
                    kindOfMeal = mealKindSelector.getSelectedIndex();
                }
            });
        }

        protected void displayTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
            ((TextViewPlus)getLayout().findViewById(R.id.protocol_4_feed_time)).setText(dateFormat.format(feedTime));
        }

        @Override
        public JSONObject getContent() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("nmeid", "0");
                // The time is sent as whole Unix seconds, and only when set.
                if (feedTime != null) obj.put("mealtime", Long.toString(feedTime.getTime() / 1000));
                // kindofmeal goes in as a JSON number here, while the other values in this file
                // are strings.
                obj.put("kindofmeal", kindOfMeal);
            } catch (JSONException e) {
                return null;
            }
            return obj;
        }

        @Override
        public void populate(Note note) {
            // A missing or zero mealtime leaves the field unchanged. A missing kind leaves the
            // selector untouched.
            if (note.getContentAsLong("mealtime", 0) > 0) {
                feedTime = new Date(note.getContentAsLong("mealtime", 0) * 1000);
                displayTime();
            }
            kindOfMeal = note.getContentAsInt("kindofmeal", UNSELECTED);
            if (kindOfMeal > UNSELECTED) {
                SegmentedRadioGroup v = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_4_meal_kind);
                v.select(kindOfMeal);
            }
        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // Only the time picker is opened by this adapter, so every callback updates feedTime.
            feedTime = context.getTimePicker().getDate();
            displayTime();
        }

        /**
         * Positions 0 and 1 have labels. Anything else gives 0.
         */
        public static int kindResourceID(int value) {
            if (value == 0) return R.string.note_4_text_2;
            if (value == 1) return R.string.note_4_text_3;
            return 0;
        }
    }

    /** Adapter for protocol kind 5 */
    public static class SleepAdapter extends Adapter {

        /**
         * asleep and awake are null until picked. count is the count selector's position while
         * kind index 1 is selected, and -1 otherwise.
         */
        protected Date asleep;
        protected Date awake;
        protected int count = UNSELECTED;

        public SleepAdapter(EditProtocolActivity context, View layout) {
            super(context, layout);

            final TextViewPlus awakeView = (TextViewPlus)getLayout().findViewById(R.id.protocol_5_awake);
            awakeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (awake == null) {
                        awake = new Date();
                        displayTime(R.id.protocol_5_awake, awake);
                    }
                    // The date-time picker takes a day as well as a time, so asleep and awake can
                    // fall on different days. The field still shows only HH:mm.
                    context.getDateTimePicker()
                            .reset()
                            .init(awake)
                            .show(SleepAdapter.this, awakeView);
                }
            });
            final TextViewPlus asleepView = (TextViewPlus)getLayout().findViewById(R.id.protocol_5_asleep);
            asleepView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (asleep == null) {
                        asleep = new Date();
                        displayTime(R.id.protocol_5_asleep, asleep);
                    }
                    context.getDateTimePicker()
                            .reset()
                            .init(asleep)
                            .show(SleepAdapter.this, asleepView);
                }
            });
            final SegmentedRadioGroup kindSelector = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_5_selector);
            kindSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Only kind index 1 shows the count selector and takes the count it shows,
                    // the first while none is checked. Any other index hides it and resets count
                    // to -1.
                    if (kindSelector.getSelectedIndex() == 1) {
                        getLayout().findViewById(R.id.protocol_5_count_label).setVisibility(View.VISIBLE);
                        getLayout().findViewById(R.id.protocol_5_count).setVisibility(View.VISIBLE);
                        count = Math.max(((SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_5_count)).getSelectedIndex(), 0);
                    } else {
                        // INVISIBLE keeps the hidden views' space in the layout, so the rest of
                        // the form does not move.
                        getLayout().findViewById(R.id.protocol_5_count_label).setVisibility(View.INVISIBLE);
                        getLayout().findViewById(R.id.protocol_5_count).setVisibility(View.INVISIBLE);
                        count = UNSELECTED;
                    }
                }
            });
            final SegmentedRadioGroup countSelector = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_5_count);
            countSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Keeps count in step with the visible count selector. The kind listener above
                    // overwrites it when the kind changes.
                    count = countSelector.getSelectedIndex();
                }
            });
        }

        protected void displayTime(int viewId, Date time) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
            ((TextViewPlus)getLayout().findViewById(viewId)).setText(dateFormat.format(time));
        }

        @Override
        public JSONObject getContent() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("nslid", "0");
                // Times are sent only when set. count is always sent, "-1" for any kind other than
                // index 1.
                if (awake != null) obj.put("awake", Long.toString(awake.getTime() / 1000));
                if (asleep != null) obj.put("asleep", Long.toString(asleep.getTime() / 1000));
                obj.put("count", Integer.toString(count));
            } catch (JSONException e) {
                return null;
            }
            return obj;
        }

        @Override
        public void populate(Note note) {
            // Stored seconds are multiplied back to milliseconds. Zero or missing times leave the
            // field and value unset.
            if (note.getContentAsLong("asleep", 0) > 0) {
                asleep = new Date(note.getContentAsLong("asleep", 0) * 1000);
                displayTime(R.id.protocol_5_asleep, asleep);
            }
            if (note.getContentAsLong("awake", 0) > 0) {
                awake = new Date(note.getContentAsLong("awake", 0) * 1000);
                displayTime(R.id.protocol_5_awake, awake);
            }
            // A missing count becomes 0. Read into a local: the selectors' listeners below set the
            // field.
            int count = note.getContentAsInt("count", 0);
            if (awake != null && asleep != null) {
                // The length is shown only when awake is later than asleep. Asleep at 22:30 and
                // awake at 06:15 the next day give 7 h 45 min. getStandardMinutes is the total
                // 465, so % 60 gives 45 and the label reads "07:45".
                if ((awake.getTime() - asleep.getTime()) > 0) {
                    Duration duration = new Duration(new DateTime(asleep), new DateTime(awake));
                    ((TextViewPlus) getLayout().findViewById(R.id.protocol_5_length)).setText(String.format("%02d:%02d", duration.getStandardHours(), duration.getStandardMinutes() % 60));
                } else {
                    ((TextViewPlus) getLayout().findViewById(R.id.protocol_5_length)).setText(R.string.note_time_placeholder);
                }
            } else {
                    ((TextViewPlus) getLayout().findViewById(R.id.protocol_5_length)).setText(R.string.note_time_placeholder);
            }

            SegmentedRadioGroup kind = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_5_selector);
            // Resets to the first kind, which through the listener sets the field count to -1.
            // That is why the stored count was read into a local before this call.
            kind.select(0);
            // The check uses the local read above. Index 0 of the count selector is a count too.
            if (count >= 0) {
                kind.select(1);
            }
            SegmentedRadioGroup countSelector = (SegmentedRadioGroup)getLayout().findViewById(R.id.protocol_5_count);
            // Selects the stored count position, which its listener copies into the field.
            countSelector.select(count);
        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // The view passed to show() says which time was picked. Anything other than the asleep
            // field is taken as awake.
            if (view.getId() == R.id.protocol_5_asleep) {
                asleep = context.getDateTimePicker().getDate();
                displayTime(R.id.protocol_5_asleep, asleep);
            } else {
                awake = context.getDateTimePicker().getDate();
                displayTime(R.id.protocol_5_awake, awake);
            }
            if (awake != null && asleep != null) {
                // Both times are needed. abs shows the size of a negative span: -90 minutes gives
                // hours -1 and -90 % 60 = -30, so the label reads "01:30". Java keeps the sign on
                // %, hence abs on both parts.
                Duration duration = new Duration(new DateTime(asleep), new DateTime(awake));
                ((TextViewPlus)getLayout().findViewById(R.id.protocol_5_length)).setText(String.format("%02d:%02d", Math.abs(duration.getStandardHours()), Math.abs(duration.getStandardMinutes() % 60)));
            }
        }

        public static int kindResourceID(int value) {
            // A count of -1 (kind other than index 1) gives one label, and any count of 0 or more
            // gives the other.
            if (value < 0) return R.string.note_5_text_3;
            return R.string.note_5_text_4;
        }
    }

    /**
     * Free-form entry with a title typed by the user, a start and a stop time, and a signed length
     * label. Times are picked with the time picker, and the length is refreshed after each pick
     * and on populate.
     */
    public static class OwnAdapter extends Adapter {

        protected Date start;
        protected Date stop;

        public OwnAdapter(EditProtocolActivity context, View layout) {
            super(context, layout);

            final TextViewPlus startView = (TextViewPlus)getLayout().findViewById(R.id.protocol_6_start);
            startView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (start == null) {
                        start = new Date();
                        displayTime(R.id.protocol_6_start, start);
                    }
                    // reset() clears state left on the shared time picker. The view passed to
                    // show() tells start from stop in the callback.
                    context.getTimePicker()
                            .reset()
                            .init(start)
                            .show(OwnAdapter.this, startView);
                }
            });
            final TextViewPlus stopView = (TextViewPlus)getLayout().findViewById(R.id.protocol_6_stop);
            stopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (stop == null) {
                        stop = new Date();
                        displayTime(R.id.protocol_6_stop, stop);
                    }
                    context.getTimePicker()
                            .reset()
                            .init(stop)
                            .show(OwnAdapter.this, stopView);
                }
            });
        }

        protected void displayTime(int viewId, Date time) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
            ((TextViewPlus)getLayout().findViewById(viewId)).setText(dateFormat.format(time));
        }

        @Override
        public JSONObject getContent() {
            // The title is read from the text field when content is built, not kept in a field.
            // Null text is sent as "".
            EditText titleView = (EditText)layout.findViewById(R.id.protocol_6_title);
            JSONObject obj = new JSONObject();
            try {
                obj.put("nowid", "0");
                if (start != null) obj.put("start", Long.toString(start.getTime() / 1000));
                if (stop != null) obj.put("stop", Long.toString(stop.getTime() / 1000));
                obj.put("title", titleView.getText() != null ? titleView.getText().toString() : "");
            } catch (JSONException e) {
                return null;
            }
            return obj;
        }

        @Override
        public void populate(Note note) {
            // Stored seconds become milliseconds. A zero or missing time leaves the value null and
            // the field unchanged.
            if (note.getContentAsLong("start", 0) > 0) {
                start = new Date(note.getContentAsLong("start", 0) * 1000);
                displayTime(R.id.protocol_6_start, start);
            }
            if (note.getContentAsLong("stop", 0) > 0) {
                stop = new Date(note.getContentAsLong("stop", 0) * 1000);
                displayTime(R.id.protocol_6_stop, stop);
            }
            ((EditText)layout.findViewById(R.id.protocol_6_title)).setText(note.getContentAsString("title"));

            updateTotalLabel();
        }

        /**
         * Shows the placeholder until both times exist. Start 10:00 and stop 11:30 give "01:30".
         * Stop 09:15 against start 10:00 measures the reversed span and gives "-00:45".
         */
        public void updateTotalLabel() {
            TextViewPlus lengthView = (TextViewPlus)getLayout().findViewById(R.id.protocol_6_length);

            if (start == null || stop == null) {
                lengthView.setText(R.string.note_time_placeholder);
                return;
            }

            if (stop.getTime() - start.getTime() > 0) {
                Duration duration = new Duration(new DateTime(start), new DateTime(stop));
                lengthView.setText(String.format("%02d:%02d", duration.getStandardHours(), duration.getStandardMinutes() % 60));
            } else {
                Duration duration = new Duration(new DateTime(stop), new DateTime(start));
                lengthView.setText(String.format("-%02d:%02d", duration.getStandardHours(), duration.getStandardMinutes() % 60));
            }

        }

        @Override
        public void onValueChangeListener(EditProtocolPicker.Picker picker, View view) {
            // Any view other than the start field is treated as stop.
            if (view.getId() == R.id.protocol_6_start) {
                start = context.getTimePicker().getDate();
                displayTime(R.id.protocol_6_start, start);
            } else {
                stop = context.getTimePicker().getDate();
                displayTime(R.id.protocol_6_stop, stop);
            }
            updateTotalLabel();
        }

    }

    public static Adapter adapter(EditProtocolActivity context, int kind, boolean isEditMode) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        // The layout is looked up by name, so kind 2 loads tl_edit_protocol_2 from the app's
        // package.
        View layout = layoutInflater.inflate(res.getIdentifier("@layout/tl_edit_protocol_" + kind, null, context.getPackageName()), null);
        Adapter adapter = null;
        switch (kind) {
            case MEASUREMENTS_KIND:
                adapter = new MeasurementsAdapter(context, layout);
                break;
            case FEED_KIND:
                adapter = new FeedAdapter(context, layout);
                break;
            case NAPKIN_KIND:
                adapter = new NapkinAdapter(context, layout);
                break;
            case NURSING_KIND:
                if (isEditMode) {
                    // In edit mode nursing uses the _3_edit layout instead, and the one inflated
                    // above is not used.
                    layout = layoutInflater.inflate(context.getResources().getIdentifier("@layout/tl_edit_protocol_3_edit", null, context.getPackageName()), null);
                    adapter = new EditProtocolAdapter.NursingEditAdapter(context, layout);
                } else {
                    adapter = new EditProtocolAdapter.NursingAdapter(context, layout);
                }
                // Only nursing adapters need initLayout. The other kinds wire their views in their
                // constructors.
                adapter.initLayout();
                break;
            case MEAL_KIND:
                adapter = new MealAdapter(context, layout);
                break;
            case SLEEP_KIND:
                adapter = new SleepAdapter(context, layout);
                break;
            case OWN_KIND:
                adapter = new OwnAdapter(context, layout);
                break;
        }
        // The adapter is null for a kind outside 0 to 6, and then no tint is applied.
        if (adapter != null) {
            View colorBar = adapter.getLayout().findViewById(R.id.colorBar);
            LayerDrawable background = (LayerDrawable)colorBar.getBackground();
            GradientDrawable shape = (GradientDrawable)background.findDrawableByLayerId(R.id.shape);
            // Each layout needs a colorBar view whose background is a LayerDrawable with a
            // GradientDrawable layer of id shape. That shape is filled with the kind's color.
            shape.setColor(context.getProtocolColor(kind));
        }
        return adapter;
    }

}
