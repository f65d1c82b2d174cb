/*
 * Shows one full-size photo as a pager page. newInstance stores only the image's local file path
 * in the fragment arguments; onCreateView reads that path back and has the shared image loader
 * show it from a file URI.
 */
package com.solnodor.Timeline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnodor.ImageLoaderImpl;
import com.solnodor.Network.Model.Image;
import com.solnodor.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoPageFragment extends Fragment {

	/**
	 * Keeping only the path in the arguments lets the fragment be recreated from its Bundle alone.
	 */
	public static final PhotoPageFragment newInstance(Image image) {
		PhotoPageFragment f = new PhotoPageFragment();
		Bundle bundle = new Bundle(2);

		bundle.putString("imagePath", image.getLocalFilePath());
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.photo_fragment, container, false);
		ImageLoader imageLoader = ImageLoaderImpl.getImageLoader(getActivity());
		String imagePath = getArguments().getString("imagePath");
		ImageView detImage =  (ImageView) v.findViewById(R.id.detailImage);
		imageLoader.displayImage("file:///" + imagePath, detImage);

		return v;
	}

}
