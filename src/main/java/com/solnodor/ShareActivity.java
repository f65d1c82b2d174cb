/*
 * Builds share content for a note, an adventure, a milestone or a general message, and sends it to
 * Facebook, to an image share chooser or to email. onCreate reads the item ids from intent extras
 * into fields, and the two checkboxes enable the share button while at least one is ticked.
 * onShareSocial starts Facebook first when it is ticked, and every Facebook outcome (success,
 * cancel, error or dialog unavailable) then continues to shareInstagram if Instagram is also
 * ticked. The text builders pick the first positive id in the order note, adventure, milestone.
 * They and the email path look items up in Realm by those ids.
 */
package com.solnodor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.solnodor.Network.Analytics;
import com.solnodor.Network.Model.AdventureGroup;
import com.solnodor.Network.Model.Image;
import com.solnodor.Network.Model.Milestone;
import com.solnodor.Network.Model.Note;
import com.solnodor.Network.Model.ParentUser;
import com.solnodor.Timeline.EditProtocolAdapter;
import com.solnodor.UI.ButtonPlus;
import com.solnodor.UI.TextViewPlus;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ShareActivity extends BaseActivity {

	/**
	 * Intent extra keys for the id of the item to share. A missing extra reads as 0, which means
	 * no item of that kind.
	 */
	public static final String NOTE_ID 					= "Note";
	public static final String ADVENTURE_ID 			= "Adventure";
	public static final String MILESTONE_ID 			= "Milestone";

	/**
	 * Extra carrying a string resource id for the title view. When it is absent or equals NO_TEXT
	 * (0), the title is hidden rather than filled.
	 */
	public static final String EXTRA_TEXT 				= "Text";

	public static final int REQUEST_FACEBOOK			= 1;
	public static final int REQUEST_INSTAGRAM			= 2;

	public static final int NO_TEXT						= 0;

	// Facebook
	private CallbackManager callbackManager;
	/**
	 * These flags mirror the checkbox states. onShareSocial and the Facebook callbacks read them
	 * to decide which networks to run and in what order.
	 */
	private boolean facebookEnabled;

	// Instagram
	private boolean instagramEnabled;

	// Shared item ids from the intent
	private int noteID;
	/**
	 * Only values above 0 select an item. When several are set, the note wins over the adventure,
	 * and the adventure over the milestone, in every builder except shareInstagram, which ignores
	 * notes.
	 */
	private int adventureID;
	private int milestoneID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		setTitle(R.string.menu_share);
		hideMenuButton();

		final ButtonPlus shareButton = (ButtonPlus) findViewById(R.id.share);

		// Checkboxes
		CheckBox facebookBox = (CheckBox) findViewById(R.id.facebook);
		// Each toggle recomputes the button state from both flags, so unticking one box keeps the
		// button enabled while the other is still ticked.
		facebookBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				facebookEnabled = isChecked;
				shareButton.setEnabled(facebookEnabled || instagramEnabled);
				Analytics.trackButtonEvent(ShareActivity.this, "Facebook [Pass on]");
			}
		});

		CheckBox instagramBox = (CheckBox) findViewById(R.id.instagram);
		instagramBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				instagramEnabled = isChecked;
				shareButton.setEnabled(facebookEnabled || instagramEnabled);
				Analytics.trackButtonEvent(ShareActivity.this, "Instagram [Pass on]");
			}
		});

		TextViewPlus textView = (TextViewPlus) findViewById(R.id.title);

		// Uses INVISIBLE rather than GONE, so the title keeps its space in the layout even when no
		// text is given.
		int textResId = getIntent().getIntExtra(EXTRA_TEXT, NO_TEXT);
		if(textResId == NO_TEXT) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setText(textResId);
		}

		// Defaulting to 0 makes a missing extra fall through to the general message in every
		// builder.
		noteID = getIntent().getIntExtra(NOTE_ID, 0);
		adventureID = getIntent().getIntExtra(ADVENTURE_ID, 0);
		milestoneID = getIntent().getIntExtra(MILESTONE_ID, 0);

		Analytics.trackScreenView(this, R.string.menu_share);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)  {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// callbackManager stays null until shareFacebook creates it. Forwarding results to it is
		// what makes the ShareDialog callbacks below fire.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Messages

	private void showAlert(int titleId, int messageId, DialogInterface.OnClickListener onClickListener) {
		// The listener runs when OK is pressed. The Facebook code uses this to continue to
		// Instagram only after the user dismisses the alert.
		new AlertDialog.Builder(this).setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.btn_ok, onClickListener).show();
	}

	/**
	 * Wraps the item text in a fixed intro line and a created-by line. For example, noteID 5 with
	 * adventureID 3 gives intro, note message, then the created-by line, and the adventure is not
	 * used.
	 */
	private String getSocialNetworkMessage() {
		String message = getResources().getString(R.string.share_email_text_1) + "\n";
		if(noteID > 0) {
			message += getNoteMessage();
		} else if(adventureID > 0) {
			message += getAdventureMessage();
		} else if(milestoneID > 0) {
			message += getMilestoneMessage();
		} else {
			message += getMessage();
		}
		message += "\n" + getResources().getString(R.string.share_facebook_createdby);

		return message;
	}

	// Facebook

	private void shareFacebook() {
		// A fresh manager is made for each share and replaces the field. onActivityResult
		// therefore routes results only to the latest dialog.
		callbackManager = CallbackManager.Factory.create();

		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				// A null post id gives no confirmation alert; control goes straight on to
				// Instagram when it is enabled.
				if (result.getPostId() != null) {
					showAlert(R.string.alert_share_facebook_title, R.string.alert_share_facebook_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (instagramEnabled) {
								shareInstagram();
							}
						}
					});
				} else {
					if (instagramEnabled) {
						shareInstagram();
					}
				}

			}

			@Override
			public void onCancel() {
				if (instagramEnabled) {
					shareInstagram();
				}
			}

			@Override
			public void onError(FacebookException error) {
				showAlert(R.string.alert_share_facebook_title, R.string.alert_share_facebook_error, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (instagramEnabled) {
							shareInstagram();
						}
					}
				});
			}
		});

		// When the link dialog cannot be shown, the error alert is shown instead, and dismissing
		// it still leads on to Instagram.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(getResources().getString(R.string.share_facebook_title))
					.setContentDescription(getSocialNetworkMessage())
					.setContentUrl(Uri.parse(getResources().getString(R.string.share_facebook_link)))
					.build();
			shareDialog.show(linkContent);
		} else {
			showAlert(R.string.alert_share_facebook_title, R.string.alert_share_facebook_error, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					if (instagramEnabled) {
						shareInstagram();
					}
				}
			});
		}
	}

	// Instagram

	private void shareInstagram() {
		try {
			// Probes whether the Instagram package is installed. If it is not, an alert is shown
			// and nothing is shared, even though the chooser below would accept other apps.
			getPackageManager().getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			new AlertDialog.Builder(this).setTitle(R.string.alert_share_instagram_title).setMessage(R.string.alert_share_instagram_text).setPositiveButton(R.string.btn_ok, null).show();
			return;
		}

		Image image = null;

		// Only adventures and milestones supply an image: the first attached image whose deleted
		// value equals 0.0. Notes, and items without such an image, fall back to the bundled
		// drawable.
		if(adventureID > 0) {
			image = Realm.getInstance(getApplicationContext()).where(AdventureGroup.class).equalTo("id", adventureID).findFirst().getImages().where().equalTo("deleted", 0.0).findFirst();
		} else if(milestoneID > 0) {
			image = Realm.getInstance(getApplicationContext()).where(Milestone.class).equalTo("id", milestoneID).findFirst().getImages().where().equalTo("deleted", 0.0).findFirst();
		}

		Uri localImageUri;
		if (image != null) {
			// getUriForFile throws if this authority or the file's directory is not configured for
			// a FileProvider, so the authority string must stay in step with that configuration.
			localImageUri = FileProvider.getUriForFile(this, "com.solnodor.solnodor.provider", new File(image.getLocalFilePath()));
		} else {
			// Fallback to a bundled app resource
			localImageUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.share_default_image);
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, localImageUri);
		// The read grant lets the receiving app open the content URI produced by the FileProvider.
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(Intent.EXTRA_TEXT, getSocialNetworkMessage());

		// The user picks the target from a chooser of any image-accepting app; the request code
		// only tags the result.
		startActivityForResult(Intent.createChooser(share, "Share"), REQUEST_INSTAGRAM);
	}

	// Buttons

	public void onShareSocial(View v) {
		Analytics.trackButtonEvent(this, "Share now [Pass on]");
		// With both boxes ticked, only Facebook starts here. Instagram follows from the Facebook
		// callbacks, so the two never open at the same time.
		if(facebookEnabled) {
			shareFacebook();
		} else if(instagramEnabled) {
			shareInstagram();
		}
	}

	public void onShareEmail(View v) {
		Analytics.trackButtonEvent(this, "Share by e-mail [Pass on]");
		// With no item id set, the generic HTML message is sent instead of an item description.
		if(noteID == 0 && adventureID == 0 && milestoneID == 0) {
			generalShareWithEmail();
		} else {
			String shareText = getResources().getString(R.string.share_email_text_1) + "\n";
			String subject = getResources().getString(R.string.share_email_subject);
			Realm realm = Realm.getInstance(getApplicationContext());
			// The signer is the first ParentUser whose token is not empty. Its name is appended to
			// the body at the end.
			ParentUser parent = realm.where(ParentUser.class).not().equalTo("token", "").findFirst();

			if(noteID > 0) {
				shareText += getNoteMessage();
				Note note = realm.where(Note.class).equalTo("id", noteID).findFirst();
				// Kind 6 notes carry their own title in content; every other kind uses the shared
				// protocol title lookup.
				if(note.getKind() != 6) {
					subject += ": " + getProtocolTitle(note.getKind());
				} else {
					subject += ": " + note.getContentAsString("title");
				}
			} else if(adventureID > 0) {
				shareText += getAdventureMessage();
				AdventureGroup adventure = realm.where(AdventureGroup.class).equalTo("id", adventureID).findFirst();
				subject += ": " + adventure.getTitle();
			} else if(milestoneID > 0) {
				shareText += getMilestoneMessage();
				Milestone milestone = realm.where(Milestone.class).equalTo("id", milestoneID).findFirst();
				// Kind 8 milestones use their stored title; other kinds map to a predefined
				// milestone title.
				if(milestone.getKind() == 8) {
					subject += ": " + milestone.getTitle();
				} else {
					subject += ": " + getMilestoneTitle(milestone.getKind());
				}
			}

			// Body order is intro, item message, closing text, then the parent's name.
			shareText +=  getResources().getString(R.string.share_email_text_2) + parent.getName();
			Intent email = new Intent(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, while the
			// subject and body arrive as extras.
			email.setData(Uri.parse("mailto:"));
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivityForResult(Intent.createChooser(email, "Send Email"), 0);
		}
	}

	// Share General

	protected void generalShareWithEmail() {
		Intent email = new Intent(Intent.ACTION_SENDTO);
		email.setData(Uri.parse("mailto:"));
		email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_email_subject));
		// Only this path parses the text as HTML. The item path sends a plain string.
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getMessage()));
		startActivityForResult(Intent.createChooser(email, "Send Email"), 0);
	}

	// Messages

	protected String getNoteMessage() {
		// The header is "date - protocol title" plus a newline. Kind-specific fields follow, each
		// prefixed with ", ". Kinds outside 0–6 get only the header.
		SimpleDateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());

		Realm realm 		= Realm.getInstance(getApplicationContext());
		Note note			= realm.where(Note.class).equalTo("id", noteID).findFirst();

		Resources resources = getResources();

		String message = dateFormat.format(note.getCreatedDate()) + " - " + getProtocolTitle(note.getKind()) + "\n";

		switch(note.getKind()) {
			case 0:
				message += ", " + resources.getString(R.string.note_0_text_1) + ": " + note.getContentInt("height");
				// Weight is stored as an integer and divided by 1000 for display. For example,
				// 3450 is shown as "3.45", using the default locale's decimal separator.
				message += ", " + resources.getString(R.string.note_0_text_2) + ": " + String.format("%.2f", (float) note.getContentAsInt("weight", 0)/1000);
				message += ", " + resources.getString(R.string.note_0_text_3) + ": " + note.getContentInt("head");
				break;
			case 1:
				long feedTime = note.getContentAsLong("feedtime", 0);
				if(feedTime > 0) {
					message += ", " + resources.getString(R.string.note_1_text_1) + ": " + note.getContentTime("feedtime", getTimeFormat());
				} else {
					message += ", " + resources.getString(R.string.note_1_text_1) + ": ";
				}
				message += ", " + resources.getString(R.string.note_1_text_2) + ": " + note.getContentInt("volume");
				int kindOfMeal = note.getContentAsInt("kindofmeal", -1);
				message += ", " + resources.getString(R.string.note_1_text_5) + ": ";
				// A resource id of 0 means the stored value has no label, so the field ends with
				// an empty value after its colon.
				if(EditProtocolAdapter.FeedAdapter.kindOfMealResourceID(kindOfMeal) != 0) {
					message += resources.getString(EditProtocolAdapter.FeedAdapter.kindOfMealResourceID(kindOfMeal));
				}
				break;
			case 2:
				long napkinTime = note.getContentAsLong("napkintime", 0);
				if(napkinTime > 0) {
					message += ", " + resources.getString(R.string.note_2_text_1, note.getContentTime("napkintime", getTimeFormat()));
				} else {
					message += ", " + resources.getString(R.string.note_2_text_1, "");
				}
				int urine = note.getContentAsInt("urine", -1);
				message += ", " + resources.getString(R.string.note_2_text_2);
				if(EditProtocolAdapter.NapkinAdapter.urineResourceID(urine) != 0) {
					message += resources.getString(EditProtocolAdapter.NapkinAdapter.urineResourceID(urine));
				}
				int defecation = note.getContentAsInt("defecation", -1);
				message += ", " + resources.getString(R.string.note_2_text_5);
				if(EditProtocolAdapter.NapkinAdapter.defecationResourceID(defecation) != 0) {
					message += resources.getString(EditProtocolAdapter.NapkinAdapter.defecationResourceID(defecation));
				}
				break;
			case 3:
				int breastLeft = note.getContentAsInt("left", 0);
				int breastRight = note.getContentAsInt("right", 0);
				// The stored counts are split into quotient and remainder by 60. For example, left
				// 125 gives "2:05", and the total line adds both sides before splitting.
				message += ", " + resources.getString(R.string.note_3_text_1) + ": " + String.format("%d:%02d", breastLeft/60, breastLeft%60);
				message += ", " + resources.getString(R.string.note_3_text_2) + ": " + String.format("%d:%02d", breastRight/60, breastRight%60);
				message += ", " + resources.getString(R.string.note_3_text_3) + ": " + String.format("%d:%02d", (breastLeft+breastRight)/60, (breastLeft+breastRight)%60);
				break;
			case 4:
				long mealTime = note.getContentAsLong("mealtime", 0);
				if(mealTime > 0) {
					message += ", " + resources.getString(R.string.note_4_text_1) + ": " + note.getContentTime("mealtime", getTimeFormat());
				} else {
					message += ", " + resources.getString(R.string.note_4_text_1);
				}
				int mealKind = note.getContentAsInt("kindofmeal", -1);
				message += ", " + resources.getString(R.string.note_4_text_4) + ": ";
				if(EditProtocolAdapter.MealAdapter.kindResourceID(mealKind) != 0) {
					message += resources.getString(EditProtocolAdapter.MealAdapter.kindResourceID(mealKind));
				}
				break;
			case 5:
				long sleepTime = note.getContentAsLong("asleep", 0);
				long wakeTime = note.getContentAsLong("awake", 0);
				if(sleepTime > 0) {
					message += ", " + resources.getString(R.string.note_5_text_1) + ": " + note.getContentTime("asleep", getTimeFormat());
				} else {
					message += ", " + resources.getString(R.string.note_5_text_1);
				}
				if(note.getContentAsInt("awake", 0) > 0) {
					message += ", " + resources.getString(R.string.note_5_text_2) + ": " + note.getContentTime("awake", getTimeFormat());
				} else {
					message += ", " + resources.getString(R.string.note_5_text_2);
				}
				if(sleepTime > 0 && wakeTime > 0) {
					// Stored times are multiplied by 1000 to get epoch milliseconds. For example,
					// asleep 0 and awake 5400 would give 5,400,000 ms, so hours 1 and 90 % 60 = 30
					// minutes, shown as "01:30". The duration is only shown when both times are
					// positive.
					Duration duration = new Duration(new DateTime(sleepTime * 1000), new DateTime(wakeTime * 1000));
					message += ", " + resources.getString(R.string.note_5_text_6) + ": " + String.format("%02d:%02d", duration.getStandardHours(), duration.getStandardMinutes() % 60);
				}
				int sleepKind = note.getContentAsInt("count", 0);
				message += ", " + resources.getString(R.string.note_5_text_5) + ": ";
				if(EditProtocolAdapter.SleepAdapter.kindResourceID(sleepKind) != 0) {
					message += resources.getString(EditProtocolAdapter.SleepAdapter.kindResourceID(sleepKind));
				}
				break;
			case 6:
				long start = note.getContentAsLong("start", 0);
				long stop = note.getContentAsLong("stop", 0);
				if(start > 0) {
					message += ", " + resources.getString(R.string.note_6_text_2_short) + ": " + note.getContentTime("start", getTimeFormat());
				} else {
					message += ", " + resources.getString(R.string.note_6_text_2_short);
				}
				if(stop > 0) {
					message += ", " + resources.getString(R.string.note_6_text_3_short) + ": " + note.getContentTime("stop", getTimeFormat());
				} else {
					message += ", " + resources.getString(R.string.note_6_text_3_short);
				}
				if(start > 0 && stop > 0) {
					// The same conversion as for sleep applies: seconds are scaled to
					// milliseconds, hours are printed whole and minutes modulo 60, and the line is
					// skipped unless both start and stop are set.
					Duration duration = new Duration(new DateTime(start * 1000), new DateTime(stop * 1000));
					message += ", " + resources.getString(R.string.note_6_text_4_short) + ": " + String.format("%02d:%02d", duration.getStandardHours(), duration.getStandardMinutes() % 60);
				}
				break;
		}

		return message;
	}

	protected String getAdventureMessage() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());

		Realm realm 				= Realm.getInstance(getApplicationContext());
		AdventureGroup adventure	= realm.where(AdventureGroup.class).equalTo("id", adventureID).findFirst();

		// The header is the creation date and title, and the adventure's comment follows on the
		// next line.
		String message =  dateFormat.format(adventure.getCreatedDate()) + " - " + adventure.getTitle() + "\n";
		message += adventure.getComment();

		return message;
	}

	protected String getMilestoneMessage() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(getMediumDateFormat());

		Realm realm 		= Realm.getInstance(getApplicationContext());
		Milestone milestone	= realm.where(Milestone.class).equalTo("id", milestoneID).findFirst();

		String message = dateFormat.format(milestone.getCreatedDate()) + " - ";
		// Kind 8 milestones use their own title; other kinds use the predefined title for their
		// kind, matching the email subject rule.
		if(milestone.getKind() == 8)
			message += milestone.getTitle() + "\n";
		else
			message += getMilestoneTitle(milestone.getKind()) + "\n";
		message += milestone.getComments();

		return message;
	}

	protected String getMessage() {
		// Fixed text used when no item id is set, both for social sharing and for the general
		// email.
		return getResources().getString(R.string.share_email_text);
	}
}
