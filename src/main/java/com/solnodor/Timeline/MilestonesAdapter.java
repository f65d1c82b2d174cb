/*
 * Builds the timeline list for the chosen children and owner. loadData wraps three kinds of record
 * in one list of TimelineItem objects, sorts it newest first, and getView picks a row layout by
 * each item's kind. setUid, setPid, setSelectedChildren and every Realm change notification
 * (through onChange) all rerun loadData. Nothing is shown until setSelectedChildren has supplied
 * child IDs. Each wrapper supplies its own id, date, photos, view type, click target and delete
 * action, and deleteObject runs that delete inside a Realm write transaction.
 */
package com.solnodor.Timeline;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solnodor.BaseActivity;
import com.solnodor.FAQDetailsActivity;
import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.ImageLoaderImpl;
import com.solnodor.LanguageHelper;
import com.solnodor.Network.Model.Adventure;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Child;
import com.solnodor.Network.Model.ChildRepository;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Step;
import com.solnodor.R;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.TextViewPlus;
import com.daimajia.swipe.SwipeLayout;
import com.makeramen.RoundedImageView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The adapter is its own item-click listener and Realm change listener, and getView also registers
 * it as the swipe listener of each milestone and adventure row.
 */
public class MilestonesAdapter extends TimelineEntriesAdapter<MilestonesAdapter.TimelineItem> 
                               implements AdapterView.OnItemClickListener, RealmChangeListener{
	/**
	 * Owner filters used by loadData: a nonzero uid wins; otherwise a nonzero pid is matched
	 * against the same uid column; when both are zero, no owner filter is applied.
	 */
	protected int uid;
	protected int pid;
	
	/**
	 * A new holder is built on every getView call rather than being cached on the view; it looks
	 * up the photo strip, date and title by ID in whichever row layout it is given.
	 */
	protected static class ViewHolder {
		public View rootView;
		public TextViewPlus titleView;
		public TextViewPlus dateView;
		public ViewGroup photos;
		Context context;
		
		public ViewHolder(View rootView, Context context) {
			this.context = context;
			this.rootView = rootView;
			photos = (ViewGroup)rootView.findViewById(R.id.photos);
			dateView = (TextViewPlus)rootView.findViewById(R.id.date);
			titleView = (TextViewPlus)rootView.findViewById(R.id.title);
		}
		/**
		 * Rebuilds the strip from scratch, turning each non-deleted image into a rounded
		 * thumbnail. For images [live, deleted, live] it adds two views, and the second gets the
		 * start margin. A null or empty list leaves the strip empty.
		 */
		public void addPhotos(List<Image> images) {
			photos.removeAllViews();
			if (images != null && images.size() > 0) {
				LinearLayout.LayoutParams layoutParams = null;
				int n = 0;
				for (int i = 0; i < images.size(); i++) {
					Image image = images.get(i);
					if (image.getDeleted() != 0.0) { // skip deleted images
						continue;
					}
					// The params are created on the first kept image and reused as a template, and
					// each view gets its own copy below, so setting the margin later never shifts
					// the first thumbnail.
					if (layoutParams == null) {
						int iconSize = (int)context.getResources().getDimension(R.dimen.tl_photo_thumb_size);
						layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
					}
					if (n > 0) {
						int marginLeft = (int)context.getResources().getDimension(R.dimen.tl_photo_thumb_margin_start);
						layoutParams.setMargins(marginLeft , 0, 0, 0);
					}
					n += 1;
					RoundedImageView photoView = new RoundedImageView(context);
					photoView.setCornerRadius(10f);
					photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Sets a bitmap right away: the thumbnail path first, otherwise the full local
					// file, otherwise no image.
					if ((image.getThumbnailPath() == null) || (image.getThumbnailPath().equals(""))) {
						if ((image.getLocalFilePath() != null) && (!image.getLocalFilePath().equals(""))) {
							photoView.setImageBitmap(BitmapHelper.getBitmapFromLocalPath(image.getLocalFilePath()));
						} else {
							photoView.setImageDrawable(null);
						}
					} else {
						photoView.setImageBitmap(BitmapHelper.getBitmapFromLocalPath(image.getThumbnailPath()));
					}
					// When a local path exists, the image loader is also asked to display the full
					// file in the same view.
					if(image.getLocalFilePath() != null){
						ImageLoaderImpl.getImageLoader(context).displayImage("file:///" + image.getLocalFilePath(), photoView);
					}
					photoView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
					photos.addView(photoView);
				}
			}
			photos.requestLayout();
		}
	}

	/**
	 * Lets the three record kinds share one list: each subclass sets only the field that matches
	 * kind, and getView switches on kind to read it.
	 */
	protected static abstract class TimelineItem implements Comparable<TimelineItem> {
		public Milestone milestone;
		public Step step;
		public AdventureGroup adventure;
		public Kind kind;

		enum Kind {
			MILESTONE, 
			ADVENTURE,
			STEP, 
		};

		public abstract int getId();

		public abstract List<Image> getPhotos();

		public abstract void onDelete();

		public abstract Date getCreatedDate();

		public abstract void onClick(BaseActivity context);

		public abstract int getItemViewType();

		/**
		 * Milestones use their kind number as view type, steps use 9 and adventures use 10.
		 * Milestone kinds must therefore stay within 0..8 so that all types are distinct and below
		 * this count.
		 */
		public static int getViewTypeCount() {
			return 11;
		}

		// newest entries first
		public int compareTo(TimelineItem other) {
			// Both created dates must be non-null for sorting to work.
			return (other.getCreatedDate().compareTo(this.getCreatedDate()));
		}
	};

	protected static class MilestoneTimelineItem extends TimelineItem {

		public MilestoneTimelineItem(Milestone m) {
			milestone = m;
			this.kind = Kind.MILESTONE;
		}

		@Override
		public int getId() {
			return milestone.getId();
		}

		@Override
		public Date getCreatedDate() {
			return milestone.getCreatedDate();
		}

		@Override
		public List<Image> getPhotos() {
			return milestone.getImages();
		}

		/**
		 * Soft delete that sets deletion timestamps on the images and the milestone and updates
		 * its modified time. It must run inside a Realm write transaction, which deleteObject
		 * opens.
		 */
		@Override
		public void onDelete() {
			if (milestone.getImages() != null) {
				for (Image i : milestone.getImages()) {
					i.setDeleted(new Date());
				}
			}
			milestone.setDeleted(new Date());
			milestone.setModified(new Date());
		}

		@Override
		public void onClick(BaseActivity activity) {
			Intent intent = new Intent(activity, MilestoneDetailsActivity.class);
			// The details screen receives the milestone's kind and id; adventure items reuse these
			// keys with kind -1.
			intent.putExtra("Kind", milestone.getKind());
			intent.putExtra("Milestone ID", milestone.getId());
			activity.startActivityWithCustomAnimation(intent);
		}

		@Override
		public int getItemViewType() {
			return milestone.getKind();
		}
	}

	protected static class StepTimelineItem extends TimelineItem {

		public StepTimelineItem(Step s) {
			step = s;
			this.kind = Kind.STEP;
		}

		@Override
		public int getId() {
			return step.getSid();
		}

		@Override
		public Date getCreatedDate() {
			// Steps are placed in the timeline by their sortingDate field.
			return step.sortingDate;
		}

		@Override
		public void onDelete() {
			// Only flags the step as removed; no dates are set.
			step.setRemoved(true);
		}

		@Override
		public void onClick(BaseActivity activity) {
			Intent intent = new Intent(activity, FAQDetailsActivity.class);
			intent.putExtra("STEP", step.getSid());
			activity.startActivityWithCustomAnimation(intent);
		}

		@Override
		public int getItemViewType() {
			return getViewTypeCount() - 2;
		}

		@Override
		public List<Image> getPhotos() {
			// Steps have no photos, and getView never builds a photo strip for step rows.
			return null;
		};
	}

	protected static class AdventureTimelineItem extends TimelineItem {

		public AdventureTimelineItem(AdventureGroup a) {
			adventure = a;
			this.kind = Kind.ADVENTURE;
		}

		@Override
		public int getId() {
			return adventure.getId();
		}

		@Override
		public Date getCreatedDate() {
			return adventure.getCreatedDate();
		}

		@Override
		public List<Image> getPhotos() {
			// The strip shows only the first adventure's images, so the group needs at least one
			// adventure.
			Adventure adv = adventure.getAdventures().first();
			return adv.getImages();
		}

		@Override
		public void onDelete() {
			// The whole delete, including removing the group from Realm, is skipped when the
			// group's image list is null. Otherwise each adventure and its images are soft-deleted
			// first, then the group object is removed.
			if (adventure.getImages() != null) {
				for (Adventure adv : adventure.getAdventures()) {
					for (Image i : adv.getImages()) {
						i.setDeleted(new Date());
					}
					adv.setDeleted(new Date());
					adv.setModified(new Date());
				}
				adventure.removeFromRealm();
			}
		}

		@Override
		public void onClick(BaseActivity activity) {
			Intent intent = new Intent(activity, MilestoneDetailsActivity.class);
			intent.putExtra("Kind", -1);
			intent.putExtra("Milestone ID", adventure.getId());
			activity.startActivityWithCustomAnimation(intent);
		}

		@Override
		public int getItemViewType() {
			return getViewTypeCount() - 1;
		}
	}

	/**
	 * Stays empty until setSelectedChildren runs, and while it is empty loadData produces no rows.
	 */
	protected List<Integer> selectedChildrenIDs = new ArrayList<Integer>();
	/**
	 * One formatter serves all rows, with its pattern reapplied per row: short dates for
	 * adventures, medium dates for milestones.
	 */
	protected SimpleDateFormat dateFormatter = new SimpleDateFormat();
	/**
	 * Maps a milestone kind to its color, icon and title.
	 */
	protected EntryKindAdapter<Integer> configurator;
	/**
	 * Kept only for change notifications; loadData and deleteObject each get their own Realm
	 * instance.
	 */
	protected Realm realm;
	
	public MilestonesAdapter(TimelineActivity context) {
		super(context);
		realm = Realm.getInstance(context);
		// Every committed Realm change calls onChange, which reloads the whole list.
		realm.addChangeListener(this);
		configurator = new EntryKindAdapter.MilestoneKindAdapter<Integer>(context); 
	}

	/**
	 * Stops the reloads and releases the Realm opened by the constructor, once the screen is gone.
	 */
	public void close() {
		realm.removeChangeListener(this);
		realm.close();
	}
	
	public void setUid(int uid) {
		this.uid = uid;
		loadData();
	}
	
	/**
	 * Parses a numeric ID; non-numeric input throws NumberFormatException before anything is
	 * reloaded.
	 */
	public void setUid(String fbID) {
		this.uid = Integer.valueOf(fbID);
		loadData();
	}

	public void setPid(int pid) {
		this.pid = pid;
		loadData();
	}
	
	/**
	 * Rebuilds every row. For child IDs [3, 5] it builds (childID==3 OR childID==5) AND deleted==0
	 * AND the owner filter for milestones, the same pattern over children.id and adventures.* for
	 * adventure groups, and adds each child's steps.
	 */
	private void loadData() {
		this.clear();
		// With no child chosen the list stays empty; the queries below would match every child.
		if (selectedChildrenIDs.size() == 0) {
			return;
		}
		List<TimelineItem> aggregatedList = new ArrayList<TimelineItem>();
		
		ChildRepository childRepo = new ChildRepository(getContext()); 
			
		Realm realm = Realm.getInstance(getContext());
		RealmQuery<Milestone> milestoneQuery = realm.where(Milestone.class);
		// Grouping the OR'ed child conditions makes the deleted and owner conditions added later
		// apply to all of them.
		milestoneQuery.beginGroup();
		RealmQuery<AdventureGroup> adventureQuery = realm.where(AdventureGroup.class);
		adventureQuery.beginGroup();
		String langCode = getActivity().getLangCode();
		// Falls back to English when the activity's language is not in the translation list used
		// to fetch steps.
		if (!LanguageHelper.getTranslations().contains(langCode)) {
			langCode = "en";
		}
		for (int i=0; i < selectedChildrenIDs.size(); i++) {
			int cid = selectedChildrenIDs.get(i);
			if (i > 0) {
				milestoneQuery.or();
				adventureQuery.or();
			}
			milestoneQuery.equalTo("childID", cid);
			adventureQuery.equalTo("children.id", cid);
			// Steps are fetched per child in the chosen language, and the owner and deleted
			// filters below do not apply to them.
			for (Step step : childRepo.getStepsForChild(cid, langCode)) {
				aggregatedList.add(new StepTimelineItem(step));
			}
		}
		adventureQuery.endGroup();
		milestoneQuery.endGroup();

		milestoneQuery.equalTo("deleted", 0.0); // only active milestones
		if (uid != 0) {
			milestoneQuery.equalTo("uid", uid);
		} else if (pid != 0) {
			milestoneQuery.equalTo("uid", pid);
		}
		adventureQuery.equalTo("adventures.deleted", 0.0); // only active adventures
		if (uid != 0) {
			adventureQuery.equalTo("adventures.uid", uid);
		} else if (pid != 0) {
			adventureQuery.equalTo("adventures.uid", pid);
		}

		// Realm's sort is superseded by the final sort, but it still fixes the order among items
		// that share a date.
		RealmResults<Milestone> milestones = milestoneQuery.findAllSorted("ts", false);
		for (Milestone milestone : milestones) {
			aggregatedList.add(new MilestoneTimelineItem(milestone));
		}
		
		RealmResults<AdventureGroup> adventures = adventureQuery.findAllSorted("timestamp", false);
		for (AdventureGroup adventure : adventures) {
			aggregatedList.add(new AdventureTimelineItem(adventure));
		}

		// Collections.sort is stable, so items with equal dates keep their insertion order: steps,
		// then milestones by ts descending, then adventures by timestamp descending.
		Collections.sort(aggregatedList);
		this.addAll(aggregatedList);
		this.notifyDataSetChanged();
		
	}

	@Override
	public void onChange() {
		loadData();
	}
	
	public void setSelectedChildren(List<Child> listOfChild) {
		// An empty selection clears the rows and the stored IDs, so later reloads stay empty.
		if (listOfChild.size() == 0) {
			selectedChildrenIDs.clear();
			this.clear();
			return;
		}
		selectedChildrenIDs.clear();
		for(Child child : listOfChild) {
			selectedChildrenIDs.add(child.getId());
		}
		
		loadData();
	}
	/**
	 * Reuses the recycled row only when its id matches the looked-up layout identifier, otherwise
	 * inflates a new one. The row shows the title, a short date and up to three avatars of
	 * non-deleted children.
	 */
	private ViewHolder getAdventureView(View view, ViewGroup parent, AdventureGroup adventure) {
		int layoutID = getActivity().getResources().getIdentifier(
				"@layout/tl_adventure_list_item", null, null);
		Context context = getContext();
		if (view == null || view.getId() != layoutID) {
			view = LayoutInflater.from(context).inflate(
					R.layout.tl_adventure_list_item, parent, false);
		}
		ViewHolder holder = new ViewHolder(view, getActivity());
		holder.titleView.setText(adventure.getTitle());
		dateFormatter.applyPattern(getActivity().getShortDateFormat());
		holder.dateView.setText(dateFormatter.format(adventure.getCreatedDate()));

		int childColor = getActivity().getResources().getColor(R.color.time_line);
		List<Child> children = adventure.getChildren().where().equalTo("deleted", 0.0).findAll();
		// i runs from 1 to min(children, 3) to address view IDs child_1..child_3: five children
		// fill all three slots, while two fill child_1 and child_2.
		for (int i = 1; i <= children.size() && i <= 3; i++) {
			Child c = children.get(i - 1);
			int imageViewResID = getActivity().getResources().getIdentifier(
					"child_" + i, "id", getActivity().getPackageName());
			RoundedImageView childImageView = (RoundedImageView) holder.rootView
					.findViewById(imageViewResID);
			getBackground(childImageView).setColor(childColor);
			childImageView.setVisibility(View.VISIBLE);
			// The default picture is set first so the slot is never blank while the loader works.
			childImageView.setImageResource(R.drawable.child_default_pic);
			childImageView.setBorderWidth(0f);
			if ((c != null) && (c.getProfilePicPath() != null)
					&& (!c.getProfilePicPath().equals(""))) {
				ImageLoaderImpl.getImageLoader(context).displayImage(
						"file:///" + c.getProfilePicPath(), childImageView);
			} else {
				childImageView.setImageResource(R.drawable.child_default_pic);
			}
		}
		// Only the one-child case replaces the avatar's layout params; other counts keep the
		// layout's own.
		if(children.size() == 1){ // a single picture is centered vertically with its own margin
			int size = getActivity().getResources().getDimensionPixelSize(R.dimen.tl_child_pic_size);
			int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.tl_adventure_item_userpic_margin);
			int imageViewResID = getActivity().getResources().getIdentifier(
					"child_1", "id", getActivity().getPackageName());
			RoundedImageView childImageView = (RoundedImageView) holder.rootView
					.findViewById(imageViewResID);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
			layoutParams.setMargins(margin, 0, 0, 0);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			childImageView.setLayoutParams(layoutParams);
		}
		// Hides the unused slots: with two children only child_3 is hidden, and with three or more
		// the loop does not run.
		for (int i = children.size() + 1; i <= 3; i++) {
			int imageViewResID = getActivity().getResources().getIdentifier(
					"child_" + i, "id", getActivity().getPackageName());
			RoundedImageView childImageView = (RoundedImageView) holder.rootView
					.findViewById(imageViewResID);
			childImageView.setVisibility(View.INVISIBLE);
		}
		return holder;
	}

	private ViewHolder getMilestoneView(View view, ViewGroup parent, Milestone milestone) {
		int layoutID = getActivity().getResources().getIdentifier(
				"@layout/tl_milestones_list_item", null, null);
		// old records whether a recycled row is reused, so the color bar, icon and icon background
		// are set only on newly inflated rows.
		boolean old = true;
		Context context = getContext();
		if (view == null || view.getId() != layoutID) {
			old = false;
			view = LayoutInflater.from(context).inflate(
					R.layout.tl_milestones_list_item, parent, false);
		}
		ViewHolder holder = new ViewHolder(view, getActivity());
		if (old == false) { // style freshly inflated views only
			view.findViewById(R.id.milestoneBar).setBackgroundColor(
					configurator.getItemColor(milestone.getKind()));
		
			ImageView icon = (ImageView)view.findViewById(R.id.milestone_icon);
			icon.setImageDrawable(configurator.getItemIcon(milestone.getKind()));
			
            getBackground(icon).setColor(configurator.getItemColor(milestone.getKind()));
		}
		// Kind 8 shows the milestone's own title; all other kinds use the title configured for
		// their kind.
		if(milestone.getKind() == 8){
			holder.titleView.setText(milestone.getTitle());			
		} else {
			holder.titleView.setText(configurator.getItemTitle(milestone.getKind()));
		}
		dateFormatter.applyPattern(getActivity().getMediumDateFormat());
		holder.dateView.setText(dateFormatter.format(milestone.getCreatedDate()));
		ChildRepository childRepo= new ChildRepository(getActivity());
		Child c = childRepo.findChild(milestone.getChildID());
		RoundedImageView profileImageView = (RoundedImageView) view
				.findViewById(R.id.child_profile_pic);
		// Falls back to the default picture when the child isn't found or has no profile path.
		if ((c != null) && (c.getProfilePicPath() != null)) {
			ImageLoaderImpl.getImageLoader(context).displayImage(
					"file:///" + c.getProfilePicPath(), profileImageView);
		} else {
			profileImageView.setImageResource(R.drawable.child_default_pic);
		}
		profileImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		getBackground(profileImageView).setColor(configurator.getItemColor(milestone.getKind()));
		return holder;
	}

	private ViewHolder getStepView(View view, ViewGroup parent, final Step step, final int position) {
		// Any recycled view is reused without a layout check, because steps have their own view
		// type.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.tl_step_list_item, parent, false);
		}
		ViewHolder holder = new ViewHolder(view, getActivity());
		holder.titleView.setText(step.renderedTeaser);

		ImageButton deleteButton = (ImageButton)holder.rootView.findViewById(R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Stores this row's position first, so deleteObject knows which item to remove.
				MilestonesAdapter.this.setPositionToDelete(position);
				MilestonesAdapter.this.deleteObject();
			}
		});
		return holder;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		TimelineItem entry = getItem(position);
		switch(entry.kind) {
		case MILESTONE:
			holder = getMilestoneView(view, parent, entry.milestone);
			break;
		case ADVENTURE:
			holder = getAdventureView(view, parent, entry.adventure);
			break;
		case STEP:
			holder = getStepView(view, parent, entry.step, position);
			break;
		}
		if (entry.kind == TimelineItem.Kind.MILESTONE || entry.kind == TimelineItem.Kind.ADVENTURE) {
			SwipeLayout swipeLayout = (SwipeLayout)holder.rootView.findViewById(R.id.swipe);
			swipeLayout.addSwipeListener(this);
			ButtonPlus deleteButton = (ButtonPlus)holder.rootView.findViewById(R.id.delete);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Unlike the step rows, this button does not store a position, so deleteObject
					// uses whatever position was last stored with setPositionToDelete.
					MilestonesAdapter.this.deleteObject();
				}
			});
			// Tags the swipe layout with the row position the adapter is bound to.
			swipeLayout.setTag(position);
			holder.addPhotos(entry.getPhotos());
		}
		return holder.rootView;
	}
	
	@Override 
	public int getItemViewType(int position) {
		TimelineItem entry = getItem(position);
		return entry.getItemViewType();
	}

	@Override 
	public int getViewTypeCount() {
		return TimelineItem.getViewTypeCount();
	}
	
	@Override
	public long getItemId(int position) {
		TimelineItem entry = getItem(position);
		// The list's item id is the wrapped record's id, which is the sid for steps.
		return entry.getId();
	}
	
	@Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		TimelineItem entry = getItem(position);
		// Each item decides where to go: milestones and adventures open the milestone details
		// screen, steps open the FAQ details screen.
		entry.onClick(getActivity());
    }

	@Override
	public void deleteObject() {
		int position = getPositionToDelete();
		if (position == -1) {
			return;
		}
		TimelineItem entry = getItem(position);
		if (entry != null) {
			Realm realm = Realm.getInstance(getContext());
			realm.beginTransaction();
			entry.onDelete();
			realm.commitTransaction();
		}
		super.deleteObject();
	}
}
