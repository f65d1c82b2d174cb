/*
 * Runs the first step of a child-adding wizard. It collects a birthday through a spinner-style
 * date picker and passes it on to the second step, along with the mode read from the launching
 * intent. The picker's listener stores the chosen year, month and day and calls setDate, which
 * builds a Date, shows it in dd.MM.yyyy form and enables the continue button. onContinue forwards
 * the mode and that Date. The picker opens at today's date until a date is chosen, and after that
 * at the last chosen one.
 */
package com.solnodor.Child;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.solnodor.BaseActivity;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.TextViewPlus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddWizardStep1Activity extends BaseActivity {

    /**
     * The second step reads the mode under this same key, so both steps must keep using it.
     */
    public static final String EXTRA_MODE = "Single Mode";

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTIPLE = 1;
    /**
     * The second step formats the birthday with this pattern too, so both screens show the same
     * form.
     */
    public static final String BIRTHDAY_FORMAT = "dd.MM.yyyy";

    protected TextViewPlus birthdayView;
    protected int mode;
    protected Date birthday;

    /**
     * These hold the picker's current position; mMonth is zero-based as in Calendar, so 0 means
     * January.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;

                    setDate(mYear, mMonth, mDay);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_add_wizard_step1);
        setTitle(R.string.menu_child);
        hideMenuButton();

        Intent intent = getIntent();
        // A launch without this extra runs in MODE_SINGLE.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_SINGLE);

        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        birthdayView = (TextViewPlus) findViewById(R.id.birthday);
        birthdayView.setHint(getString(R.string.birthday_1) + " / " + getString(R.string.birthday_2));
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at mYear/mMonth/mDay, which start as today and then follow each
                // chosen date.
                DatePickerDialog dpd = new DatePickerDialog(AddWizardStep1Activity.this, mDateSetListener, mYear, mMonth, mDay);
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.getDatePicker().setSpinnersShown(true);
                dpd.show();
            }
        });
    }

    /**
     * Calendar.set changes only the date fields, so the stored Date keeps the current time of day;
     * picking today at 10:15:03 gives today at 10:15:03.
     */
    protected void setDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        //noinspection MagicConstant
        calendar.set(year, month, day);

        birthday = calendar.getTime();
        DateFormat df = new SimpleDateFormat(BIRTHDAY_FORMAT);
        birthdayView.setText(df.format(birthday));

        if (birthday != null) {
            ButtonPlus continueButton = (ButtonPlus)findViewById(R.id.continueButton);
            continueButton.setEnabled(true);
        }
    }

    /**
     * The birthday travels as a serializable Date extra under the second step's EXTRA_BIRTHDAY
     * key.
     */
    public void onContinue(View view) {
        Intent intent = new Intent(this, AddWizardStep2Activity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(AddWizardStep2Activity.EXTRA_BIRTHDAY, birthday);
        startActivityWithCustomAnimation(intent);
    }

}
