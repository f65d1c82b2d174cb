/*
 * Base for list adapters whose items are entry kinds, each drawn with a title, icon and color
 * looked up by position from the hosting BaseActivity. The two nested subclasses differ only in
 * which activity lookups they call, milestone or protocol. Adapters start empty and pass layout
 * resource id 0 to ArrayAdapter.
 */
package com.solnodor.Timeline;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ArrayAdapter;

import com.solnodor.BaseActivity;
import com.solnodor.R;

public abstract class EntryKindAdapter<T> extends ArrayAdapter<T> {

    protected EntryKindAdapter(BaseActivity activity) {
        super(activity, 0);
    }

    /**
     * The constructor passes the activity as the context, so this cast gives it back.
     */
    protected BaseActivity getActivity() {
        return (BaseActivity) getContext();
    }

    protected abstract String getItemTitle(int position);
    protected abstract Drawable getItemIcon(int position);
    protected abstract int getItemColor(int position);

    /**
     * Expects the view background to be a LayerDrawable with a layer of id shape holding a
     * GradientDrawable that callers can recolor; any other background makes a cast fail.
     */
    public GradientDrawable getBackground(View target) {
        return (GradientDrawable) ((LayerDrawable) target.getBackground()).findDrawableByLayerId(R.id.shape);
    }

    public static final int MILESTONE_KIND_COUNT = 9;

    public static class MilestoneKindAdapter<T> extends EntryKindAdapter<T> {

        protected MilestoneKindAdapter(BaseActivity activity) {
            super(activity);
        }

        @Override
        protected String getItemTitle(int position) {
            return getActivity().getMilestoneTitle(position);
        }

        @Override
        protected Drawable getItemIcon(int position) {
            return getActivity().getMilestoneIcon(position);
        }

        @Override
        protected int getItemColor(int position) {
            return getActivity().getMilestoneColor(position);
        }
    }

    public static final int PROTOCOL_KIND_COUNT = 7;

    public static class ProtocolKindAdapter<T> extends EntryKindAdapter<T> {

        protected ProtocolKindAdapter(BaseActivity activity) {
            super(activity);
        }

        @Override
        protected String getItemTitle(int position) {
            return getActivity().getProtocolTitle(position);
        }

        @Override
        protected Drawable getItemIcon(int position) {
            return getActivity().getProtocolIcon(position);
        }

        @Override
        protected int getItemColor(int position) {
            return getActivity().getProtocolColor(position);
        }
    }
}
