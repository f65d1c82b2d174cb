/*
 * Pages through a list of images and creates a new PhotoPageFragment for each position when asked;
 * the list is kept by reference, so the page count follows its current size.
 */
package com.solnodor.Timeline;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solnodor.Network.Model.Image;

import java.util.ArrayList;

public class PhotoPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Image> picturesList;
	
	public PhotoPagerAdapter(FragmentManager fm, ArrayList<Image> picturesList) {
		super(fm);
		this.picturesList = picturesList;
	}
	
	@Override
	public Fragment getItem(int pos) {
		return PhotoPageFragment.newInstance(picturesList.get(pos));
	}

	@Override
	public int getCount() {
		return picturesList.size();
	}
}
