/*
 * Offers date, time, combined date-and-time and up-to-three-wheel number choosers behind one
 * abstract Picker contract. Calling show(listener, view) stores the callback and the view it
 * concerns, then opens a dialog. Each pick is reported through OnValueChangeListener with the
 * picker and that same view, so the caller reads the new value from the picker's getters. The date
 * and time variants keep a Calendar in step with a Date field, and TimePicker and DatePicker need
 * init before show because init is what builds their platform dialog. The reset and init methods
 * return the picker itself so calls can be chained.
 */
package com.solnodor.Timeline;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnodor.R;

import java.util.Calendar;
import java.util.Date;

public class EditProtocolPicker {

    /**
     * Callback fired after a value changes; the view argument is the one given to show, letting
     * one listener serve several fields.
     */
    public static interface OnValueChangeListener {
        public void onValueChangeListener(Picker picker, View view);
    }

    /**
     * Common contract so callers can open any chooser the same way; show records the listener
     * before any user input can arrive.
     */
    public static abstract class Picker {
        public abstract void show(final OnValueChangeListener listener, final View view);
        public abstract void hide();
        public abstract boolean isVisible();
    }

    /**
     * Date and time in one custom dialog built from the datetime_picker layout; each wheel change
     * updates date at once and notifies, and the OK button reports the current value once more.
     */
    public static class DateTimePicker
            extends Picker
            implements
            android.widget.DatePicker.OnDateChangedListener,
            android.widget.TimePicker.OnTimeChangedListener

    {
        private Dialog dialog;
        private android.widget.DatePicker datePicker;
        private android.widget.TimePicker timePicker;
        /**
         * Working calendar: date is copied into it on show and rebuilt from it on each change, so
         * day and time edits combine into one value.
         */
        protected Calendar calendar;
        protected OnValueChangeListener listener;
        protected View target;
        protected Date date = new Date();

        public DateTimePicker(Context context) {
            dialog = new Dialog(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.datetime_picker, null);

            // Cancel only dismisses; changes already made on the wheels have by then been stored
            // in date and reported.
            dialog = (new AlertDialog.Builder(context))
                    .setView(layout)
                    .setCancelable(true)
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyListener();
                        }
                    })
                    .create();

            datePicker = (android.widget.DatePicker)layout.findViewById(R.id.datePicker);
            timePicker = (android.widget.TimePicker)layout.findViewById(R.id.timePicker);
            calendar = Calendar.getInstance();
        }

        public Date getDate() {
            return date;
        }

        /**
         * Drops the listener so that nothing more is reported until the next show; the stored date
         * is kept.
         */
        public DateTimePicker reset() {
            listener = null;
            return this;
        }

        /**
         * Stores the date only; it is copied into the calendar and the wheels when show runs.
         */
        public DateTimePicker init(Date date) {
            this.date = date;
            return this;
        }

        protected void notifyListener() {
            if(listener != null) {
                listener.onValueChangeListener(this, target);
            }
        }

        @Override
        public void show(OnValueChangeListener listener, View view) {
            this.listener = listener;
            this.target = view;

            // Load the stored date so the wheels open on it, e.g. 14:30 on 3 March sets year,
            // month index 2 (Calendar months start at 0), day 3, hour 14 and minute 30.
            calendar.setTime(date);

            // Passing this as the listener makes later date changes arrive in onDateChanged.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            timePicker.setOnTimeChangedListener(this);

            dialog.show();
        }

        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public void hide() {

        }

        @Override
        public void onDateChanged(android.widget.DatePicker datePicker, int year, int month, int day) {
            // set(year, month, day) keeps the hour and minute already in the calendar, so a time
            // change and a date change merge into one Date.
            calendar.set(year, month, day);
            date = calendar.getTime();
            notifyListener();
        }

        @Override
        public void onTimeChanged(android.widget.TimePicker timePicker, int hourOfDay, int minute) {
            // Only hour and minute change; seconds and milliseconds stay as loaded from date.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            date = calendar.getTime();
            notifyListener();
        }
    }

    /**
     * Time-only chooser on the platform TimePickerDialog; a value is reported once, when the user
     * confirms it.
     */
    public static class TimePicker
            extends Picker
            implements TimePickerDialog.OnTimeSetListener  {
        protected Context context;
        protected android.app.TimePickerDialog timePicker;
        protected Calendar calendar;
        protected OnValueChangeListener listener;
        protected View target;
        protected Date date = new Date();

        public TimePicker(Context context) {
            this.context = context;
            calendar = Calendar.getInstance();
        }

        public TimePicker reset() {
            listener = null;
            return this;
        }

        /**
         * A null date keeps the previous one, a fresh Date from construction at first; the dialog
         * is rebuilt on each call so it opens on that hour and minute.
         */
        public TimePicker init(Date date) {
            if(date != null) {
                this.date = date;
            }

            calendar.setTime(this.date);

            // The final true selects 24-hour display.
            timePicker = new android.app.TimePickerDialog(context, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            return this;
        }

        public Date getDate() {
            return date;
        }

        @Override
        public void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
            // The date part of the calendar is kept, so only the time of day in date changes.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            date = calendar.getTime();
            if (listener != null) {
                listener.onValueChangeListener(this, target);
            }
        }

        @Override
        public void show(OnValueChangeListener listener, View view) {
            this.listener = listener;
            this.target = view;
            timePicker.show();
        }

        @Override
        public void hide() {
            timePicker.hide();
        }

        @Override
        public boolean isVisible() {
            return false;
        }
    }

    /**
     * Date-only chooser on DatePickerDialog; it reports once per confirmed date.
     */
    public static class DatePicker
            extends Picker
            implements DatePickerDialog.OnDateSetListener  {

        protected Calendar calendar;
        protected OnValueChangeListener listener;
        protected Context context;
        protected View target;
        protected DatePickerDialog datePicker;
        protected Date date = new Date();

        public DatePicker(Context context) {
            this.context = context;
            calendar = Calendar.getInstance();
        }

        /**
         * Same null handling as TimePicker.init; the month handed to the dialog is zero-based, as
         * Calendar stores it.
         */
        public DatePicker init(Date date) {
            if(date != null) {
                this.date = date;
            }

            calendar.setTime(this.date);

            datePicker = new DatePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            return this;
        }

        @Override
        public boolean isVisible() {
            // False before init, since no dialog exists yet.
            return datePicker != null && datePicker.isShowing();
        }

        @Override
        public void show(OnValueChangeListener listener, View view) {
            this.listener = listener;
            this.target = view;
            datePicker.show();
        }

        @Override
        public void hide() {
            datePicker.hide();
        }

        public Date getDate() {
            return date;
        }

        @Override
        public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
            // The time of day already in the calendar stays; only the day changes.
            calendar.set(year, month, day);
            date = calendar.getTime();

            listener.onValueChangeListener(this, target);
        }


    }

    /**
     * Up to three NumberPicker wheels inside a layout supplied by the caller, placed in an
     * AlertDialog on show; each wheel turn updates the matching value and notifies the listener.
     */
    public static class NumberPicker
            extends Picker
            implements android.widget.NumberPicker.OnValueChangeListener
    {
        protected View view;

        protected OnValueChangeListener listener;
        protected View target;

        protected Context mContext;

        /**
         * One listener is registered on all three wheels; onValueChange tells them apart by view
         * id.
         */
        public NumberPicker(View view, Context context) {
            this.mContext = context;
            this.view = view;

            ((android.widget.NumberPicker)view.findViewById(R.id.numberPickerFirst)).setOnValueChangedListener(this);
            ((android.widget.NumberPicker)view.findViewById(R.id.numberPickerSecond)).setOnValueChangedListener(this);
            ((android.widget.NumberPicker)view.findViewById(R.id.numberPickerThird)).setOnValueChangedListener(this);
        }

        /**
         * Hides the second and third wheels and the delimiter so only the first shows until
         * initSecondSection or initThirdSection is called.
         */
        public NumberPicker reset() {
            view.findViewById(R.id.numberPickerDelimiter).setVisibility(View.GONE);
            view.findViewById(R.id.numberPickerSecond).setVisibility(View.GONE);
            view.findViewById(R.id.numberPickerThird).setVisibility(View.GONE);
            view.findViewById(R.id.numberPickerDelimiter).setVisibility(View.GONE);
            return this;
        }

        /**
         * Storing current as first means getFirstValue gives it even if the wheel is never turned;
         * the range is set before the value so current falls inside it.
         */
        public NumberPicker initFirstSection(int current, int min, int max) {
            this.first = current;

            android.widget.NumberPicker picker = ((android.widget.NumberPicker)view.findViewById(R.id.numberPickerFirst));
            // Blocking descendant focus keeps the inner text field from taking focus, so the value
            // is chosen by scrolling rather than typing.
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(current);
            return this;
        }

        public NumberPicker initFirstSection(int current, int min, int max, android.widget.NumberPicker.Formatter formatter) {
            initFirstSection(current, min, max);
            ((android.widget.NumberPicker)view.findViewById(R.id.numberPickerFirst)).setFormatter(formatter);
            return this;
        }


        /**
         * Shows the delimiter and second wheel that reset hid.
         */
        public NumberPicker initSecondSection(int current, int min, int max) {
            this.second = current;

            view.findViewById(R.id.numberPickerDelimiter).setVisibility(View.VISIBLE);
            view.findViewById(R.id.numberPickerSecond).setVisibility(View.VISIBLE);

            android.widget.NumberPicker picker = (android.widget.NumberPicker) view.findViewById(R.id.numberPickerSecond);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(current);

            return this;
        }

        public NumberPicker initSecondSection(int current, int min, int max, android.widget.NumberPicker.Formatter formatter) {
            initSecondSection(current, min, max);
            ((android.widget.NumberPicker)view.findViewById(R.id.numberPickerSecond)).setFormatter(formatter);
            return this;
        }

        /**
         * Makes the third wheel visible while setting the delimiter back to GONE.
         */
        public NumberPicker initThirdSection(int current, int min, int max) {
            this.third = current;

            view.findViewById(R.id.numberPickerDelimiter).setVisibility(View.GONE);
            view.findViewById(R.id.numberPickerThird).setVisibility(View.VISIBLE);
            android.widget.NumberPicker picker = (android.widget.NumberPicker) view.findViewById(R.id.numberPickerThird);
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(current);
            return this;
        }

        @Override
        public boolean isVisible() {
            return view.getVisibility() == View.VISIBLE;
        }

        @Override
        public void show(OnValueChangeListener listener, View view) {
            // Detach the picker layout from its current parent so it can be hosted by the dialog
            ((ViewGroup) this.view.getParent()).removeView(this.view);
            // The layout may have been hidden by hide, so it is made visible before the dialog
            // takes it.
            this.view.setVisibility(View.VISIBLE);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(this.view);
            builder.setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog dialog = builder.create();
            // A tap outside closes the dialog; values were already stored as the wheels turned.
            dialog.setCanceledOnTouchOutside(true);

            // Listener and target are set before show, so a wheel turn in the open dialog always
            // finds them.
            this.listener = listener;
            this.target = view;
            dialog.show();
        }

        @Override
        public void hide() {
            this.view.setVisibility(View.INVISIBLE);
        }

        /**
         * Last value per wheel, set by the init methods and by wheel turns.
         */
        protected int first, second, third;

        public int getFirstValue() {
            return first;
        }

        public int getSecondValue() {
            return second;
        }

        public int getThirdValue() {
            return third;
        }

        /**
         * newVal is the new value. Any id other than the first or second wheel is treated as the
         * third.
         */
        @Override
        public void onValueChange(android.widget.NumberPicker numberPicker, int oldVal, int newVal) {
            // Route by id, e.g. turning numberPickerSecond to 5 sets second to 5, which the
            // listener then reads through getSecondValue.
            if(numberPicker.getId() == R.id.numberPickerFirst) {
                this.first = newVal;
            } else if(numberPicker.getId() == R.id.numberPickerSecond) {
                this.second = newVal;
            } else {
                this.third = newVal;
            }
            listener.onValueChangeListener(this, target);
        }
    }
}
