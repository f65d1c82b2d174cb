/*
 * Creates protocol notes or edits an existing one. onCreate reads the kind and an optional
 * protocol ID. If a Note with that ID exists, the screen is in edit mode and loads the note's
 * date, kind, kind-specific fields (through EditProtocolAdapter) and comment. The kind-specific
 * form is inserted just before the comments field. Done either updates the existing note or
 * creates one note per selected child in a single Realm transaction, then requests a sync. Date
 * picker results come back through onValueChangeListener and update the date field.
 */
package com.solnodor.Timeline;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solnodor.BaseActivity;
import com.solnodor.Child.ChildSelector;
import com.solnodor.Network.Analytics;
import com.solnodor.Network.DataSynchronizer;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.NoteRepository;
import com.solnodor.R;
import com.solnodor.UI.ChildSelectorButton;
import com.solnodor.UI.TextViewPlus;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProtocolActivity extends BaseActivity implements EditProtocolPicker.OnValueChangeListener
{
    /**
     * When this extra is absent, ID 0 is used for the lookup; if no note matches, the screen works
     * in create mode.
     */
    public static final String EXTRA_PROTOCOL_ID = "protocol id";
    public static final String EXTRA_PROTOCOL_KIND = "protocol kind";

    /**
     * Timestamp saved as ts: it starts at now, is replaced by the note's created date in edit
     * mode, and is updated by the date picker.
     */
    private Date date;
    /**
     * Null in create mode; createNote reassigns it to each newly created Note.
     */
    private Note note;
    private List<Integer> selectedChildren;
    private ChildSelector selector;
    /**
     * Taken from the intent; in edit mode it is replaced by the note's kind after the adapter has
     * been built.
     */
    private int protocolKind;
    private EditProtocolAdapter.Adapter adapter;
    private EditProtocolPicker.TimePicker timePicker;
    private EditProtocolPicker.DatePicker datePicker;
    private EditProtocolPicker.DateTimePicker dateTimePicker;
    private EditProtocolPicker.NumberPicker numberPicker;
    private TextViewPlus dateView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timeline_edit_protocol);

        setTitle(R.string.timeline);
        setLeftButtonTitle(R.string.btn_cancel);
        setRightButtonTitle(R.string.btn_done);

        protocolKind = getIntent().getIntExtra(EXTRA_PROTOCOL_KIND, 0);

        // CHILD SELECTION SETUP
        ViewGroup selectorWrapper = (ViewGroup) findViewById(R.id.childSelector);

        selector = new ChildSelector(this, ChildSelector.SMALL_ICONS_STYLE, selectorWrapper);
        selector.setSelectionEnabled(true, false);
        selector.setTitleVisible(false);
        selector.setMultipleSelectionEnabled(false);

        selectedChildren = getIntent().getIntegerArrayListExtra(AddEntryMenuActivity.EXTRA_SELECTED_CHILDREN);

        // Every passed child ID is preselected.
        if(selectedChildren != null)
            for(Integer child : selectedChildren)
                selector.selectChild(child);

        selector.updateLayout();

        // PARAMETERS

        List<Integer> children = getIntent().getIntegerArrayListExtra(AddEntryMenuActivity.EXTRA_SELECTED_CHILDREN);

        if(children != null)
            for(Integer child : children)
                selector.selectChild(child);

        // NUMBER PICKER SETUP
        numberPicker = new EditProtocolPicker.NumberPicker(findViewById(R.id.numberPicker), this);

        // DATE PICKER SETUP
        datePicker = new EditProtocolPicker.DatePicker(this);

        // TIME PICKER SETUP
        timePicker = new EditProtocolPicker.TimePicker(this);

        // CREATE DATE Field
        date = new Date();

        final EditProtocolActivity activity = this;
        dateView = (TextViewPlus) findViewById(R.id.dateField);

        // Tapping the date field refreshes its text from the current date and opens the date
        // picker anchored to it; the chosen value arrives in onValueChangeListener.
        dateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());

                dateView.setText(dateFormat.format(date));

                datePicker.init(date).show(activity, dateView);
            }
        });

        int protocolID = getIntent().getIntExtra(EXTRA_PROTOCOL_ID, 0);

        // A null result means create mode; the adapter and the Done button both branch on this.
        note = Realm.getInstance(this).where(Note.class)
                .equalTo("id", protocolID).findFirst();

        adapter = EditProtocolAdapter.adapter(this, protocolKind, note != null);

        ViewGroup adapterView = (ViewGroup) findViewById(R.id.adapter);

        // The form is inserted at the index of the comments field, so it appears directly above
        // the comments.
        adapterView.addView(adapter.getLayout(), adapterView.indexOfChild(findViewById(R.id.protocolCommentsField)));

        // INIT EDIT

        if(note != null)
        {
            // Edit mode fills the screen from the stored note, including the comment kept under
            // the "comment" key of its content.
            date = note.getCreatedDate();

            SimpleDateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());

            dateView.setText(dateFormat.format(date));

            protocolKind = note.getKind();

            adapter.populate(note);

            EditText comments = (EditText) findViewById(R.id.protocolCommentsField);

            comments.setText(note.getContentAsString("comment"));

            TextViewPlus subTitle = (TextViewPlus) findViewById(R.id.subtitle);

            subTitle.setText(R.string.note_edit);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The adapter is released when the activity is destroyed.
        adapter.release();
    }

    @Override
    public void onLeftButtonClick(View v)
    {
        finish();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onBackPressed()
    {
        finish();

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onRightButtonClick(View v)
    {
        super.onRightButtonClick(v);

        // Both header buttons are disabled so that a second tap cannot save again while this one
        // runs.
        getRightHeaderButton().setEnabled(false);
        getLeftHeaderButton().setEnabled(false);

        // If the date is null, the current time is used.
        if(date == null)
            date = Calendar.getInstance().getTime();

        // Editing saves and closes with a slide; creating adds the notes and then shows the
        // timeline's protocol tab.
        if(note != null)
        {
            saveNote();

            finish();

            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
        else
        {
            createNote();

            showTimeline(TimelineActivity.TAB_PROTOCOL, R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        // The sync is requested after both the edit and the create path.
        DataSynchronizer.getInstance().doSync(null);
    }

    @Override
    public void onValueChangeListener(EditProtocolPicker.Picker picker, View view)
    {
        // Only results for the date field are handled; changes from other pickers are not acted on
        // here.
        if(view.getId() == R.id.dateField)
        {
            date = datePicker.getDate();

            SimpleDateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());

            dateView.setText(dateFormat.format(date));
        }
    }

    /**
     * Does the same as the date field's click listener: refreshes the text, then opens the picker
     * at the current date.
     */
    public void onSetDate(View v)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());

        dateView.setText(dateFormat.format(date));

        datePicker.init(date).show(this, dateView);
    }

    public void selectChild(ChildSelectorButton button)
    {
        button.setSelected(true);
    }

    public EditProtocolPicker.DatePicker getDatePicker()
    {
        return datePicker;
    }

    public EditProtocolPicker.NumberPicker getNumberPicker()
    {
        return numberPicker;
    }

    public EditProtocolPicker.TimePicker getTimePicker()
    {
        return timePicker;
    }

    /**
     * Created on first request, whereas the other pickers are built in onCreate.
     */
    public EditProtocolPicker.DateTimePicker getDateTimePicker()
    {
        if(dateTimePicker == null)
            dateTimePicker = new EditProtocolPicker.DateTimePicker(this);

        return dateTimePicker;
    }

    /**
     * Updates the loaded note in one transaction: the comment is merged into the adapter's JSON,
     * and an empty comment is stored as "". If the adapter returns null, cont is left unchanged,
     * but ts and modified are still updated.
     */
    public void saveNote()
    {
        Realm db = Realm.getInstance(this);

        db.beginTransaction();

        JSONObject jsonObject = adapter.getContent();

        if(jsonObject != null)
        {
            try
            {
                EditText comments = (EditText) findViewById(R.id.protocolCommentsField);

                if(comments.getText() != null)
                    jsonObject.put("comment", comments.getText().toString());
                else
                    jsonObject.put("comment", "");

            } catch (JSONException e)
            {
                // A JSON error is only logged; the content is still written with whatever was put
                // before the error.
                Log.e(TAG, e.getMessage(), e);
            }

            note.setCont(jsonObject.toString());
        }

        note.setTs(date);

        note.setModified(new Date());

        db.commitTransaction();

        finish();
    }

    /**
     * One note is created per child selected in the selector, all in one transaction.
     */
    public void createNote()
    {
        // The analytics event name includes the title of the protocol kind.
        Analytics.trackButtonEvent(this, "Add Record " + getProtocolTitle(protocolKind) + " [Timeline]");

        NoteRepository noteRepository = new NoteRepository(this);


        Realm db = Realm.getInstance(this);

        db.beginTransaction();

        // One Note is built per selected child, each with its own ID and child fields, and all of
        // them share the same kind, date and content.
        for(Child child : selector.getSelectedChildren())
        {
            int childID = child.getId();

            note = db.createObject(Note.class);

            JSONObject jsonObject = adapter.getContent();

            if(jsonObject != null)
            {
                try
                {
                    EditText comments = (EditText) findViewById(R.id.protocolCommentsField);

                    if(comments.getText() != null)
                        jsonObject.put("comment", comments.getText().toString());
                    else
                        jsonObject.put("comment", "");

                } catch (JSONException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }

                note.setCont(jsonObject.toString());
            }


            // The primary key comes from NoteRepository.getNextPrimaryID.
            note.setId(noteRepository.getNextPrimaryID());

            note.setChildID(childID);

            // uid and cid are copied from the child record.
            note.setUid(child.getPid());

            note.setTs(date);

            note.setCid(child.getCid());

            note.setKind(protocolKind);

            note.setModified(new Date());
        }

        // A single commit after the loop stores every new note together.
        db.commitTransaction();

        finish();
    }
}
