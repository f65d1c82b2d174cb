/*
 * Lets the user pick one of three photo book designs in a radio group; a second tap on the button
 * that is already checked clears the choice. onContinue copies the children ids, title, date range
 * and protocol from its own intent into an intent for SummaryActivity, and adds the chosen design
 * code under "design".
 */
package com.solnodor.PhotoBook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solnodor.BaseActivity;
import com.solnodor.R;

import java.util.ArrayList;

public class DesignActivity extends BaseActivity {

	/**
	 * Design codes passed on to later screens; EmailActivity turns them into the colour names that
	 * the server request uses.
	 */
	public static final int DESIGN_CYAN = 0;
	public static final int DESIGN_PURPLE = 1;
	public static final int DESIGN_TURQUOISE = 2;
	
	/**
	 * Starts at 0, the value of DESIGN_CYAN.
	 */
	private int selectedDesign;
	/**
	 * Counts taps on the radio buttons since the checked button last changed; onCheckedChanged
	 * sets it back to 0.
	 */
	private int clicker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photobook_design);
        setTitle(R.string.menu_book);
        hideMenuButton();
        
        final RadioGroup designSelector = (RadioGroup)findViewById(R.id.design_selector);
        designSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.design_cyan:
					selectedDesign = DESIGN_CYAN;
					break;
				case R.id.design_purple:
					selectedDesign = DESIGN_PURPLE;
					break;
				case R.id.design_turquoise:
					selectedDesign = DESIGN_TURQUOISE;
					break;
				}
				clicker=0;
			}
		});
        
        // A second click on the checked button clears the selection
        final RadioButton cyanDesign = (RadioButton)findViewById(R.id.design_cyan);
        cyanDesign.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This relies on the check change being handled before the click. The first tap on
				// cyan fires onCheckedChanged, which sets clicker to 0, and then this listener
				// keeps the check and raises clicker to 1. A second tap changes nothing, so
				// clicker is 1 and the group is cleared.
				if(cyanDesign.isChecked() && clicker > 0) {
					designSelector.clearCheck();
				}
				clicker++;
			}
		});
        final RadioButton purpleDesign = (RadioButton)findViewById(R.id.design_purple);
        purpleDesign.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(purpleDesign.isChecked() && clicker > 0) {
					designSelector.clearCheck();
				}
				clicker++;
			}
		});
        final RadioButton turquoiseDesign = (RadioButton)findViewById(R.id.design_turquoise);
        turquoiseDesign.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(turquoiseDesign.isChecked() && clicker > 0) {
					designSelector.clearCheck();
				}
				clicker++;
			}
		});
    }
    
    public void onContinue(View v) {
    	Intent nextActivity = new Intent(this, SummaryActivity.class);
    	
    	Intent intent = getIntent();
    	// The extras are passed on unchanged under the same keys; missing long and int values
    	// become 0.
    	ArrayList<Integer> childrenIds = intent.getIntegerArrayListExtra("Children");
    	String title = intent.getStringExtra("title");
    	long from = intent.getLongExtra("from", 0);
    	long till = intent.getLongExtra("till", 0);
    	int protocol = intent.getIntExtra("protocol", 0);
    	
    	nextActivity.putIntegerArrayListExtra("Children", childrenIds);
    	nextActivity.putExtra("title", title);
    	nextActivity.putExtra("from", from);
    	nextActivity.putExtra("till", till);
    	nextActivity.putExtra("design", selectedDesign);
    	nextActivity.putExtra("protocol", protocol);
    	startActivityWithCustomAnimation(nextActivity);
    }
}
