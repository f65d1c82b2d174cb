/*
 * Shows up to three non-deleted children from Realm as a row of round avatar buttons inside a
 * given container, and keeps a selection flag per child id. The constructor only loads data.
 * updateLayout must then run to inflate one item view per child, in list order, because
 * toggleItemSelection finds each button by that index in rootView. A Realm change listener reloads
 * the list, rebuilds the views when a picture path or birth value changed, and reports the
 * selection when the child count changed. A global layout listener spaces the items when centering
 * is on, and detaching rootView stops the listening and closes the Realm.
 */
package com.solnodor.Child;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.solnodor.BaseActivity;
import com.solnodor.ImageLoaderImpl;
import com.solnodor.Network.Model.Child;
import com.solnodor.R;
import com.solnodor.UI.TextViewPlus;
import com.crashlytics.android.Crashlytics;
import com.makeramen.RoundedImageView;
import com.jalrinor.solnodor.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Months;

public class ChildSelector {

    public final static int SMALL_ICONS_STYLE = 0;
    public final static int BIG_ICONS_STYLE = 1;
    /**
     * Cap on how many children are shown; the query result is cut to this length.
     */
    public final static int MAX_CHILDREN = 3;
    public static final int TITLE_FIELD_NAME = 0;
    public static final int TITLE_FIELD_AGE = 1;
    /**
     * Log tag used when loading a profile picture throws.
     */
    public static final String TAG = Logger.makeLogTag(Child.class);
    private BaseActivity context;
    private int style = SMALL_ICONS_STYLE;
    /**
     * Last rendered picture path and birth value per child id, which loadData compares against to
     * decide whether views must be rebuilt. Null means nothing has been loaded yet, which forces a
     * rebuild.
     */
    private Map<Integer, ChildCacheData> childrenCache;
    /**
     * Selection flag per child id. loadData writes an entry for every listed child, so lookups for
     * listed children never return null.
     */
    private Map<Integer, Boolean> selections;
    private List<Child> children;
    private ViewGroup rootView;
    private OnChildClickListener onChildClickListener;
    private OnSelectionChangedListener onSelectionChangedListener;
    private boolean selectionEnabled = true;
    /**
     * Selection given to children that first appear in a reload; setSelectionEnabled overwrites
     * it.
     */
    private boolean defaultSelection = false;
    private boolean titleVisible = true;
    private int titleField = TITLE_FIELD_AGE;
    private boolean centerInParent = false;
    private boolean multipleSelectionEnabled = true;
    /**
     * Opened in the constructor and closed when rootView detaches from its window.
     */
    private Realm realm;
    public ChildSelector(final BaseActivity context, final int style, ViewGroup rootView) {
        this.context = context;
        this.style = style;
        this.rootView = rootView;
        // Every layout pass of rootView reruns layoutSubviews, so the spacing follows changes in
        // width.
        final ViewTreeObserver observer = this.rootView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layoutSubviews();
                }
            });
        }
        final ChildSelector selector = this;
        realm = Realm.getInstance(context);
        final RealmChangeListener changeListener = new RealmChangeListener() {
            @Override
            public void onChange() {
                // Count before the reload, compared afterwards so the selection listener hears
                // about children added or removed.
                int originalSize = selector.children.size();

                if (loadData()) {
                    // Views are rebuilt only when loadData found a new or changed child, not on
                    // every Realm change.
                    updateLayout();
                }
                if (originalSize != selector.children.size()) {
                    if (onSelectionChangedListener != null) {
                        onSelectionChangedListener.onSelectionChange(selector, getSelectedChildren());
                    }
                }
            }
        };
        realm.addChangeListener(changeListener);
        // rootView leaves its window when the screen is destroyed; from then on the selector no
        // longer follows the data and lets go of its Realm.
        this.rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                realm.removeChangeListener(changeListener);
                realm.close();
            }
        });
        // Fills children and selections so the getters work at once; no views are built here.
        loadData();
    }

    /**
     * Reruns the query, keeps the selection of children still listed, and returns true when any
     * child is new or its picture path or birth value differs from the cache.
     */
    private boolean loadData() {
        boolean changed = false;
        if (childrenCache == null) {
            childrenCache = new HashMap<>();
            changed = true;
        }
        // Only rows whose deleted value is zero are listed, in query order, and the list is then
        // cut to MAX_CHILDREN. With five matches, only the first three are shown.
        children = realm.where(Child.class).equalTo("deleted", 0d).findAll();
        children = children.subList(0, Math.min(MAX_CHILDREN, children.size()));


        // The old map lets a child's selection survive a reload, while entries of children no
        // longer listed are dropped.
        Map<Integer, Boolean> oldSelections = selections;

        selections = new HashMap<>();

        for (Child child : children) {
            int childId = child.getId();
            if (oldSelections != null && oldSelections.containsKey(childId)) {
                selections.put(childId, oldSelections.get(childId));
            } else {
                selections.put(childId, defaultSelection);
            }
            ChildCacheData cached = childrenCache.get(childId);
            if (cached == null) {
                childrenCache.put(childId, new ChildCacheData(child.getProfilePicPath(), child.getBirth()));
                changed = true;
                continue;
            }
            // A new picture or birth value changes the avatar or the age title, so the entry is
            // replaced and a rebuild is requested.
            if (!TextUtils.equals(cached.image, child.getProfilePicPath())
                    || cached.timestamp != child.getBirth()) {
                childrenCache.put(childId, new ChildCacheData(child.getProfilePicPath(), child.getBirth()));
                changed = true;
            }

        }
        // The cache still holds entries of children that have left the list. Example: three cached
        // and one deleted leaves two listed; 3 differs from 2, so the cache is cleared and the
        // second pass rebuilds it from scratch and returns true.
        if (childrenCache.size() != children.size()) {
            // Strange case, need to reload everything
            childrenCache = null;
            return loadData();
        }

        return changed;
    }


    /**
     * Throws away every view in rootView and inflates one per child in list order. rootView must
     * hold nothing else, so that view indices match child positions.
     */
    public void updateLayout() {
        rootView.removeAllViews();
        for (int i = 0; i < getCount(); i++) {
            View view = getView(i);
            rootView.addView(view);
        }
    }

    /**
     * Splits the free width into count + 1 equal gaps and gives each item one gap as left padding.
     * Example: width 1000 px with three 200 px icons leaves 400 free, so each gap is 100 px.
     * setPadding also sets the bottom padding back to zero, so the 25 dp offset that getView gives
     * the middle item is removed.
     */
    public void layoutSubviews() {

        if (!this.centerInParent) {
            return;
        }
        int backgroundSize = (int) ((style == BIG_ICONS_STYLE ? new BigStyleDecorator(context) : new SmallStyleDecorator(context)).getCheckboxSize());
        int rowWidth = getCount() * backgroundSize;
        int separatorsWidth = rootView.getWidth() - rowWidth;
        int separatorWidth = separatorsWidth / (getCount() + 1);

        for (int i = 0; i < rootView.getChildCount(); i++) {
            View view = rootView.getChildAt(i);
            if (rootView instanceof LinearLayout && ((LinearLayout) rootView).getOrientation() == LinearLayout.HORIZONTAL) {
                view.setPadding(separatorWidth, 0, 0, 0);
            }
        }
    }


    public void setCenterInParent(boolean centerInParent) {
        this.centerInParent = centerInParent;
    }

    public int getCount() {
        return children.size();
    }

    public Child getItem(int position) {
        return children.get(position);
    }

    /**
     * Reads the entry by child id, so the position must fall within the current list.
     */
    public boolean isItemSelected(int position) {
        Child child = getItem(position);
        return selections.get(child.getId());
    }

    /**
     * Only the map changes: no button or listener is updated, so the new state appears after the
     * next updateLayout. An id that is not among the listed children is stored, but
     * getSelectedChildren never returns it.
     */
    public void selectChild(int childId) {
        selections.put(childId, true);
    }

    protected RoundedImageView getButton(View view) {
        return (RoundedImageView) view.findViewById(R.id.button);
    }

    protected TextViewPlus getTitle(View view) {
        return (TextViewPlus) view.findViewById(R.id.title);
    }

    /**
     * Converts density-independent pixels to screen pixels; 25 dp is 50 px at density 2.
     */
    protected int dip(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Builds one item view. The decorator chosen by style supplies the icon size, paddings and
     * title size, and BigStyleDecorator overrides every value of SmallStyleDecorator.
     */
    public View getView(final int position) {
        SmallStyleDecorator styleDecorator = style == BIG_ICONS_STYLE ? new BigStyleDecorator(context) : new SmallStyleDecorator(context);
        View view = LayoutInflater.from(context).inflate(R.layout.child_selector_list_item, rootView, false);

        if (rootView instanceof LinearLayout && ((LinearLayout) rootView).getOrientation() == LinearLayout.HORIZONTAL) {
            int verticalPadding = styleDecorator.getPadding();
            // With three big icons, position 1 is the only odd one, so the middle item gets 25 dp
            // of bottom padding as well as the left gap. Every other item except the first gets
            // only the left gap.
            if (position % 2 == 1 && style == BIG_ICONS_STYLE && children.size() == MAX_CHILDREN) {
                view.setPadding(verticalPadding, 0, 0, dip(25));
            } else if (position > 0) {
                view.setPadding(verticalPadding, 0, 0, 0);
            }
        }

        final Child child = getItem(position);

        int checkboxSize = (int) styleDecorator.getCheckboxSize();
        LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(checkboxSize, checkboxSize);
        RoundedImageView button = getButton(view);
        button.setLayoutParams(checkboxLayoutParams);
        button.setPadding(styleDecorator.getCheckboxPadding(), styleDecorator.getCheckboxPadding(), styleDecorator.getCheckboxPadding(), styleDecorator.getCheckboxPadding());
        String profilePic = child.getProfilePicPath();
        // A stored path is loaded as a local file URI, and a failure is logged and reported. An
        // empty or null path shows the default picture instead.
        if (!TextUtils.isEmpty(profilePic)) {
            ImageLoader imageLoader = ImageLoaderImpl.getImageLoader(context);
            try {
                imageLoader.displayImage("file:///" + profilePic, button);
            } catch (Throwable e) {
                Logger.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
            }
        }
        else {
            button.setImageResource(R.drawable.child_default_pic);
        }
        // Selected buttons are drawn fully opaque and the others at a quarter opacity.
        button.setSelected(isItemSelected(position));
        setButtonAlpha(button, isItemSelected(position));
        // set up selection button click listener
        final ChildSelector selector = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is toggled before the click listener runs, so the listener sees
                // the new state. position is the index captured when this view was built.
                toggleItemSelection(position);
                if (onChildClickListener != null) {
                    onChildClickListener.onChildClickListener(selector, children.get(position));
                }
            }
        });

        TextViewPlus title = getTitle(view);
        title.setTextSize(styleDecorator.getTitleFontSize());
        if (titleVisible) {
            if (titleField == TITLE_FIELD_AGE) {
                // The age is in whole months. Above 23 it is shown in whole years by integer
                // division, so 30 months reads as 2 years. Up to 23 it stays in months.
                int age = calculateAge(child);
                if (age > 23) {
                    age = age / 12;
                    title.setText(String.format("%d %s", age, context.getResources().getString(R.string.years)));
                } else {
                    title.setText(String.format("%d %s", age, "M."));
                }
            } else {
                title.setText(child.getName());
            }
        } else {
            title.setVisibility(View.GONE);
        }

        view.requestLayout();

        return view;
    }

    /**
     * Both ends are set to local midnight, so the time of day does not change the count.
     * Months.monthsBetween counts only completed months, and a birth date in the future gives 0.
     */
    private int calculateAge(Child child) {
        Calendar calendarBirth = Calendar.getInstance();
        calendarBirth.setTime(child.getBirthDate());
        DateTime birthDate = new DateTime(calendarBirth.get(Calendar.YEAR), calendarBirth.get(Calendar.MONTH) + 1, calendarBirth.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        DateTime now = new DateTime();
        Months months = Months.monthsBetween(birthDate, new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, 0));
        int age = months.getMonths();
        if (age < 0) {
            age = 0;
        }
        return age;
    }

    /**
     * Does nothing while selection is disabled. In single mode, tapping the child that is already
     * selected returns without notifying; otherwise every child is cleared and only this one is
     * set. In multiple mode the flag is flipped. Buttons are found by position in rootView, so the
     * views must come from updateLayout.
     */
    public void toggleItemSelection(int position) {
        if (!selectionEnabled) {
            return;
        }

        Child child = getItem(position);
        if (!multipleSelectionEnabled) {
            if (selections.get(child.getId())) {
                // nothing to do
                return;
            }

            for (int i = 0; i < children.size(); i++) {
                Child item = children.get(i);
                selections.put(item.getId(), false);
                getButton(rootView.getChildAt(i)).setSelected(false);
                setButtonAlpha(getButton(rootView.getChildAt(i)), false);
            }
            selections.put(child.getId(), true);
            getButton(rootView.getChildAt(position)).setSelected(true);
            setButtonAlpha(getButton(rootView.getChildAt(position)), true);
        } else {
            selections.put(child.getId(), !isItemSelected(position));
            getButton(rootView.getChildAt(position)).setSelected(isItemSelected(position));
        }
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChange(this, getSelectedChildren());
        }

        // Alpha is set again from the button state because the multiple-selection branch only
        // updates the selected flag.
        if (getButton(rootView.getChildAt(position)).isSelected()) {
            getButton(rootView.getChildAt(position)).setAlpha(1.0f);
        } else {
            getButton(rootView.getChildAt(position)).setAlpha(0.25f);
        }
    }

    /**
     * Writes the map only; buttons and the selection listener are not updated.
     */
    public void deselectAll() {
        for (Child child : children) {
            selections.put(child.getId(), false);
        }
    }

    /**
     * Listed children whose flag is true, in list order.
     */
    public List<Child> getSelectedChildren() {
        List<Child> result = new ArrayList<>();
        for (Child child : children) {
            Boolean selected = selections.get(child.getId());
            if (selected) {
                result.add(child);
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * Enables or disables taps, and also sets every current flag and the default for later
     * children to the same value. Views are not refreshed.
     */
    public void setSelectionEnabled(boolean isSelectionEnabled, boolean selected) {
        this.selectionEnabled = isSelectionEnabled;
        this.defaultSelection = selected;
        for (Integer key : selections.keySet()) {
            selections.put(key, selected);
        }
    }

    public void setTitleVisible(boolean visible) {
        this.titleVisible = visible;
    }

    public void setTitleField(int titleField) {
        this.titleField = titleField;
    }

    public void setMultipleSelectionEnabled(boolean multipleSelectionEnabled) {
        this.multipleSelectionEnabled = multipleSelectionEnabled;
    }

    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        this.onChildClickListener = onChildClickListener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    private void setButtonAlpha(RoundedImageView button, boolean isSelected) {
        if (isSelected) {
            button.setAlpha(1.0f);
        } else {
            button.setAlpha(0.25f);
        }
    }

    //
    // private inner classes
    //
    private static class ChildCacheData {
        /**
         * Picture path and birth value as last rendered for one child.
         */
        public String image;
        public double timestamp;

        public ChildCacheData(String image, double timestamp) {
            this.image = image;
            this.timestamp = timestamp;
        }
    }

    /**
     * Values for the small style, converted to pixels with the current display metrics.
     * BigStyleDecorator overrides every getter and reuses only the context.
     */
    private static class SmallStyleDecorator {
        protected Context context;

        private SmallStyleDecorator(Context context) {
            this.context = context;
        }

        public float getTitleFontSize() {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4, context.getResources().getDisplayMetrics());
        }

        /**
         * Also the icon width that layoutSubviews uses to compute the gaps.
         */
        public float getCheckboxSize() {
            return context.getResources().getDimension(R.dimen.child_selector_small_icon);
        }

        public int getPadding() {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        }

        public int getCheckboxPadding() {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        }
    }

    private static class BigStyleDecorator extends SmallStyleDecorator {

        private BigStyleDecorator(Context context) {
            super(context);
        }

        public float getTitleFontSize() {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics());
        }

        public float getCheckboxSize() {
            return context.getResources().getDimension(R.dimen.child_selector_big_icon);
        }

        public int getPadding() {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        }

        public int getCheckboxPadding() {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChange(ChildSelector childSelector, List<Child> selections);
    }

    public interface OnChildClickListener {
        void onChildClickListener(ChildSelector childSelector, Child child);
    }
}
