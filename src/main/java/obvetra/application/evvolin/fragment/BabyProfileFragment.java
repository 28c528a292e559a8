/*
 * Shows the current baby's profile: picture, name, birth or due date, gender, connected caregivers
 * and the next anniversaries, plus parent-only actions to change the photo, edit, delete,
 * disconnect and invite caregivers. initData fills mUserProfile, mCurrentBaby, mBabyProfile,
 * mRelations and the invite limits from caches and resources, and onCreateView builds every view
 * from those fields, so they must be set before the view is built. Each backend change runs in an
 * AsyncTask that calls the backend and refreshes BabyListManager off the UI thread, then reloads
 * the fields from BabyListManager and rebuilds the caregiver list on the UI thread. Destructive
 * actions pass through chained dialogs: typing a name, then a final confirmation.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import obvetra.application.evvolin.Constant;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsActivity;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyApiManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.api.UserSyncManager;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.backend.model.UpdateRelationParams;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.billing.UnlockCaregiverProduct;
import obvetra.application.evvolin.data.RelationProvider;
import obvetra.application.evvolin.data.anniversary.AnniversaryHelper;
import obvetra.application.evvolin.data.anniversary.AnniversaryItem;
import obvetra.application.evvolin.dialog.AnniversaryListDialog;
import obvetra.application.evvolin.dialog.CaregiverInfoDialog;
import obvetra.application.evvolin.dialog.SingleChoiceDialog;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class BabyProfileFragment extends ProfileFragment {
	private static final String TAG = BabyProfileFragment.class.getSimpleName();
	private View mainContent;
	private ImageView ivPicture;
	/**
	 * Holds a picked photo. onActivityResult sets it, UpdateBabyProfileTask uploads it, and
	 * onDestroy deletes it.
	 */
	File tempBabyImageFile;
	/**
	 * Tells UpdateBabyProfileTask to rewrite the image list. Set to true by a picker result and by
	 * removePhoto; goNextAction is the only place that sets it back to false.
	 */
	boolean isImageChanged = false;
	/**
	 * Copied from the current baby in initData. It decides whether the photo, edit, delete and
	 * invite controls are shown and whether the disconnect button can be hidden.
	 */
	boolean isParent = false;

	private UserProfile mUserProfile;
	private BabyListItem mCurrentBaby;
	private BabyProfile mBabyProfile;

	AnniversaryListAdapter mAnniversaryListAdapter;
	private ListView lvAnniversary;
	private View ly_anniversary;
	private TextView tvAnniversaryMore;

	CaregiverListAdapter mCaregiverAdapter;
	private ListView lvCaregiver;
	private View ly_inviteCaregiver;
	private Button btInviteCaregiver;
	/**
	 * Relations of the current baby. They are reloaded from BabyListManager after every successful
	 * change, and they feed both the caregiver list and the delete and disconnect checks in
	 * onCreateView.
	 */
	private Relation[] mRelations;

	/**
	 * Both limits stay at 0 until initData reads them from integer resources. Each is compared
	 * with the caregiver count, which includes the current user.
	 */
	private int MAX_INVITE_MEMBER_FOR_FREE = 0;
	private int MAX_INVITE_MEMBER_FOR_UNLOCKED = 0;

	/**
	 * Rows for the caregivers connected to the baby. setList always adds the current user's
	 * relation first, and getItemViewType relies on that order.
	 */
	private class CaregiverListAdapter extends BaseAdapter {

		private ArrayList<RelationItem> caregivers = new ArrayList<>();
		boolean isParent;

		public void setParent(boolean isParent) {
			this.isParent = isParent;
		}

		/**
		 * View types for the ListView. TYPE_MAX is the number of types, so every value returned by
		 * getItemViewType must stay below it.
		 */
		public static final int TYPE_ME = 0;
		public static final int TYPE_PARENT = 1;
		public static final int TYPE_OTHER = 2;
		public static final int TYPE_MAX = 3;

		/**
		 * Works out the display label and the parent flag once from the relation type, so getView
		 * and the dialogs can read them without looking them up again.
		 */
		public void addItem(Relation relation) {
			RelationItem relationItem = new RelationItem();
			relationItem.relation = relation;
			relationItem.relationView = BabyListItem.getRelationCaregiver(mCallerActivity, relation.getType());
			relationItem.relTypeParent = BabyListItem.isParent(relation.getType());
			caregivers.add(relationItem);
		}

		public void clear() {
			caregivers.clear();
		}

		@Override
		public int getCount() {
			return caregivers.size();
		}

		@Override
		public Object getItem(int position) {
			return caregivers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX;
		}

		/**
		 * Position 0 is TYPE_ME whatever its relation says. If no relation matches the current
		 * user, the first other caregiver still gets this type. Any later row is TYPE_PARENT when
		 * its relation type counts as a parent, otherwise TYPE_OTHER.
		 */
		@Override
		public int getItemViewType(int position) {
			// first item is user
			if (position == 0) {
				return TYPE_ME;
			} else if (caregivers != null && caregivers.get(position) != null && caregivers.get(position).relTypeParent) {
				return TYPE_PARENT;
			} else {
				return TYPE_OTHER;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			ViewHolder holder;
			final int type = getItemViewType(position);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.caregiver_list_item, parent, false);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvRelation = (TextView) convertView.findViewById(R.id.tvRelation);
				holder.tvMe = (TextView) convertView.findViewById(R.id.tvMe);
				holder.btAccountInfo = (TextView) convertView.findViewById(R.id.btAccountInfo);
				holder.btAccountInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (type == TYPE_ME) {
							Intent intent = new Intent(getActivity(), ProfileActivity.class);
							intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
							getActivity().startActivityForResult(intent, ProfileActivity.REQUEST_CODE_FOR_USER_PROFILE);
						} else {
							// The tag holds the position last bound to this row. A recycled row
							// opens the dialog for the caregiver it shows now, not the one it was
							// first inflated for.
							RelationItem relationItem = caregivers.get((Integer) view.getTag());
							showDiaryPermissionManageDialog(relationItem);
						}
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The tag is set again on every bind, whether the row is new or recycled, so the
			// listener above always resolves the right caregiver.
			holder.btAccountInfo.setTag(position);

			RelationItem relationItem = caregivers.get(position);
			holder.tvName.setText(relationItem.relation.getName());
			holder.tvRelation.setText(relationItem.relationView);
			// The current user and parents both get the orange account-information label; only the
			// current user also shows the "me" marker. Every other caregiver gets the blue
			// account-management label, which opens the permission and disconnect dialog.
			switch (type) {
				// 보호자 본인
				case TYPE_ME:
					holder.tvMe.setVisibility(View.VISIBLE);
					holder.btAccountInfo.setText(
							BabyProfileFragment.this.getString(R.string.tr_generic_accountInformation));
					holder.btAccountInfo.setBackgroundResource(R.drawable.bg_radius_20_stroke_orange);
					holder.btAccountInfo.setTextColor(
							ContextCompat.getColor(context, R.color.text_clickable_orange));
					break;
				case TYPE_PARENT:
					holder.tvMe.setVisibility(View.GONE);
					holder.btAccountInfo.setText(
							BabyProfileFragment.this.getString(R.string.tr_generic_accountInformation));
					holder.btAccountInfo.setBackgroundResource(R.drawable.bg_radius_20_stroke_orange);
					holder.btAccountInfo.setTextColor(
							ContextCompat.getColor(context, R.color.text_clickable_orange));
					break;
				case TYPE_OTHER:
				default:
					holder.tvMe.setVisibility(View.GONE);
					holder.btAccountInfo.setText(
							BabyProfileFragment.this.getString(R.string.tr_generic_accountManagement));
					holder.btAccountInfo.setBackgroundResource(R.drawable.bg_radius_20_stroke_primaryblue);
					holder.btAccountInfo.setTextColor(
							ContextCompat.getColor(context, R.color.text_clickable_primaryblue));
					break;
			}
			return convertView;
		}

	}

	/**
	 * Holder for caregiver rows. AnniversaryListAdapter declares its own private ViewHolder that
	 * hides this one inside that adapter.
	 */
	public static class ViewHolder {
		public TextView tvName;
		public TextView tvRelation;
		public TextView tvMe;
		public TextView btAccountInfo;
	}

	/**
	 * A relation together with its label and parent flag, which addItem fills.
	 */
	private class RelationItem {
		public Relation relation;
		public boolean relTypeParent;
		public String relationView;
	}

	/**
	 * Lists the next anniversaries for the current baby. The list is computed only in the
	 * constructor, so a later refresh does not change what this adapter shows.
	 */
	private class AnniversaryListAdapter extends BaseAdapter {
		private AnniversaryHelper helper;
		private ArrayList<AnniversaryItem> anniversaryList;

		public AnniversaryListAdapter() {
			// mCurrentBaby must be non-null here. initData leaves it null when BabyListManager has
			// no current baby.
			BabyProfileResult babyProfileResult = mCurrentBaby.getBabyProfileResult();
			helper = AnniversaryHelper.getInstance(getContext(),
					babyProfileResult.getBirthMillisInCurrentTimezone());
			// Takes the 2 anniversaries that follow the current time, counted from the birth time
			// in the current time zone.
			anniversaryList = helper.getNextAnniversaries(System.currentTimeMillis(), 2);
		}

		public void clear() {
			if (anniversaryList != null) {
				anniversaryList.clear();
			}
		}

		@Override
		public int getCount() {
			return anniversaryList == null ? 0 : anniversaryList.size();
		}

		@Override
		public Object getItem(int position) {
			return anniversaryList == null ? null : anniversaryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			// The item is read before the holder is set up. A null item leaves the row's texts as
			// they were.
			AnniversaryItem item = anniversaryList.get(position);

			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_anniversary_short, parent, false);

				holder = new ViewHolder();
				holder.tvDays = (TextView) convertView.findViewById(R.id.tvDays);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item != null) {
				holder.tvDays.setText(item.title);
				holder.tvDate.setText(item.date);
			}
			return convertView;
		}

		private class ViewHolder {
			public TextView tvDays;
			public TextView tvDate;
		}
	}

	/**
	 * Builds the caregiver list in two passes, so the current user is always at index 0. The first
	 * pass adds only the first relation whose user id matches the current user, whether or not it
	 * is allowed. The second pass adds every other relation that is allowed. For example, [dad
	 * allowed, me, grandma not allowed] becomes [me, dad]. Every relation needs a user id and
	 * mUserProfile must be set, since both are dereferenced.
	 */
	private void setList(Relation[] relations) {
		mCaregiverAdapter.clear();
		mCaregiverAdapter.setParent(isParent);

		// 보호자 본인을 가장 먼저 등록
		for (Relation rel : relations) {
			if (rel.getUser_oid().equals(mUserProfile.get_id())) {
				mCaregiverAdapter.addItem(rel);
				break;
			}
		}

		// 나머지 보호자들을 추가로 등록
		// 중복을 피하기 위해 유저 아이디로 구분
		for (Relation rel : relations) {
			// Skipping the user's own id keeps a second relation of the current user out of the
			// list.
			if (!rel.getUser_oid().equals(mUserProfile.get_id())) {
				if (rel.isAllowed()) {
					mCaregiverAdapter.addItem(rel);
				}
			}
		}

		mCaregiverAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills the header from mBabyProfile and does nothing when it is null. The picture, name,
	 * date, gender icon and toolbar title are all set here.
	 */
	private void setDataFromExistUser(View container) {

		if (mBabyProfile != null) {
			// set image
			// 바뀐 이미지가 저장 되어 있는경우 저장된 이미지를 출력.
			boolean useDefaultImage = true;
			// The downloaded icon file is used only if it still exists on disk; otherwise the
			// default drawable is loaded below.
			File image = mCurrentBaby.getDownloadedImageForIcon();
			if (image != null && image.exists()) {
				RequestBuilder mRequest = Glide.with(this).load(image)
						.apply(RequestOptions.bitmapTransform(new CircleCrop()));
				((RequestBuilder) mRequest.signature(new ObjectKey(String.valueOf(image.lastModified())))).into(ivPicture);
				useDefaultImage = false;
			}

			// 저장된 이미지가 없다면 기본 이미지 출력
			if (useDefaultImage) {
				Glide.with(this).load(R.drawable.icn_profile_default)
						.apply(RequestOptions.bitmapTransform(new CircleCrop())).into(ivPicture);
			}

			TextView tvName = (TextView) container.findViewById(R.id.tvName);
			tvName.setText(mBabyProfile.getName());

			TextView tvBithday = (TextView) container.findViewById(R.id.tvBirthday);
			// Dates are stored as yyyyMMdd, so "20240105" parses to 5 January 2024 before the
			// preference date format is applied.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

			Date d = null;
			try {
				// A born baby shows the birthday with the birth label. An unborn baby shows the
				// due date with the before-birth label.
				if (mBabyProfile.isWas_born()) {
					d = simpleDateFormat.parse(mBabyProfile.getBirthday());
					tvBithday.setText(BabyListItem.getBirthDateFormatForPref(d.getTime()) + " " + mCallerActivity.getResources().getString(R.string.tr_generic_birth));
				} else {
					d = simpleDateFormat.parse(mBabyProfile.getDue_date());
					tvBithday.setText(BabyListItem.getBirthDateFormatForPref(d.getTime()) + " " + mCallerActivity.getResources().getString(R.string.tr_generic_before_birth));

				}
			} catch (ParseException e) {
				e.printStackTrace();
				// If either date fails to parse, the raw birthday string is shown, even for an
				// unborn baby.
				tvBithday.setText(mBabyProfile.getBirthday());
			}

			ImageView ivGender = (ImageView) container.findViewById(R.id.ivGender);
			ivGender.setImageResource(BabyListItem.getBabySexDrawable(mBabyProfile.getGender()));

			setToolbarTitle(mBabyProfile.getName());
		}
	}

	/**
	 * Hides the whole anniversary section when the adapter has no items, so an empty list takes no
	 * space.
	 */
	private void updateAnniversaryViews() {
		if (mAnniversaryListAdapter != null && mAnniversaryListAdapter.getCount() > 0) {
			ly_anniversary.setVisibility(View.VISIBLE);
		} else {
			ly_anniversary.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses one of three states from the caregiver count, which includes the user. If the free
	 * limit were 3 and no baby has the unlock, 3 caregivers gives the grey button that opens
	 * billing. If the unlocked limit were 6, 6 caregivers gives a disabled "full" button. Below
	 * those limits, the red button opens the caregiver-adding screen. The free branch is tested
	 * first, so the unlocked limit applies only when some baby has the unlock or the count is
	 * below the free limit.
	 */
	private void setButtonInviteCaregiver() {
		if (mCaregiverAdapter.getCount() >= MAX_INVITE_MEMBER_FOR_FREE
				&& !UnlockCaregiverProduct.hasBabyWithUnlockCaregiver()) {
			// The button stays enabled in this state so that tapping it can lead to the purchase
			// screen.
			btInviteCaregiver.setEnabled(true);
			btInviteCaregiver.setTextColor(
					ContextCompat.getColor(getContext(), R.color.textLightGrey));
			btInviteCaregiver.setText(
					getString(R.string.info_full_caregiver_with_n_persons_for_free, MAX_INVITE_MEMBER_FOR_FREE));
			btInviteCaregiver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// go to in-app-billing
					Intent intent = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);
					// Passes the billing preference-screen key under this extra to choose which
					// settings screen opens.
					intent.putExtra("PREFERENCE_SCREEN_KEY",
							getActivity().getString(R.string.pref_key_screen_for_iab));
					startActivity(intent);
					// Marks the baby list as stale so onStart refreshes it and redraws this button
					// when the user comes back after a possible purchase.
					mCallerActivity.setNeedUpdateBabyList(true);
				}
			});
		} else if (mCaregiverAdapter.getCount() >= MAX_INVITE_MEMBER_FOR_UNLOCKED) {
			btInviteCaregiver.setEnabled(false);
			btInviteCaregiver.setTextColor(
					ContextCompat.getColor(getContext(), R.color.textLightGrey));
			btInviteCaregiver.setText(
					getString(R.string.info_full_caregiver_with_n_persons_for_unlocked, MAX_INVITE_MEMBER_FOR_UNLOCKED));
			// Clearing the listener matters as well as disabling, because a listener installed
			// earlier would otherwise remain.
			btInviteCaregiver.setOnClickListener(null);
		} else {
			btInviteCaregiver.setEnabled(true);
			btInviteCaregiver.setTextColor(
					ContextCompat.getColor(getContext(), R.color.warningRed));
			btInviteCaregiver.setText(R.string.tr_profile_detailParentsInviteCaregiver);
			btInviteCaregiver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 보호자 추가 화면 표시
					mCallerActivity.fragmentReplace(14, true);
				}
			});
		}
	}

	/**
	 * Shows the given file as a circular picture, or the default icon when the file is null or
	 * missing. Its cache signature follows the same last-modified rule as the header.
	 */
	private void setBabyImage(File image) {
		if (image != null && image.exists()) {
			RequestBuilder mRequest = Glide.with(this).load(image)
					.apply(RequestOptions.bitmapTransform(new CircleCrop()));
			((RequestBuilder) mRequest.signature(new ObjectKey(String.valueOf(image.lastModified())))).into(ivPicture);
		} else {
			// 설정된 이미지가 없으면 기본 이미지 출력
			Glide.with(this).load(R.drawable.icn_profile_default)
					.apply(RequestOptions.bitmapTransform(new CircleCrop()))
					.into(ivPicture);
		}
	}

	private InputMethodManager mImManager;

	private void showErrorToast(View focus, String msg) {
		Toast.makeText(mCallerActivity, msg, Toast.LENGTH_SHORT).show();
		focus.hasFocus();
	}

	/**
	 * Last step of deleting a baby, reached only after the name has been typed correctly. The
	 * dialog cannot be cancelled by back or an outside tap. Its image-button row is hidden in
	 * favour of the text-button row.
	 */
	private void showDialogReallyDelete() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_warning);
		dialog.setCancelable(false);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
		tvTitle.setText(getString(R.string.delete_req, mBabyProfile.getName()));
		tvMsg.setVisibility(View.GONE);
		dialog.findViewById(R.id.ly_imagebutton).setVisibility(View.GONE);
		dialog.findViewById(R.id.ly_button).setVisibility(View.VISIBLE);

		Button cancel_button = (Button) dialog.findViewById(R.id.btCancel_button);
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		final Button btOk = (Button) dialog.findViewById(R.id.btOk_button);
		btOk.setText(R.string.delete);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new DeleteBabyProfileTask().execute();
			}
		});
		dialog.show();
	}

	/**
	 * Starts with no option checked. The picture's click listener opens this dialog only for
	 * parents.
	 */
	private void showPhotoSettingDialog() {
		new AlertDialog.Builder(mCallerActivity)
				.setTitle(R.string.photo_setting)
				.setSingleChoiceItems(R.array.photo_setting, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Option indexes follow R.array.photo_setting: 0 picks a new photo, 1
						// removes the current one, and any other index just closes the dialog.
						switch (which) {
							case 0: // 새로 등록
								PhotoAlbumManager.startForBabyProfile(BabyProfileFragment.this.getActivity());
								dialog.dismiss();
								break;
							case 1: // 삭제
								removePhoto();
								dialog.dismiss();
								break;
							case 2:
							default: // 취소
								dialog.dismiss();
								break;
						}
					}
				})
				.show();
	}

	/**
	 * Clears the local image references first, so the default icon shows at once before the server
	 * answers. Setting isImageChanged then makes UpdateBabyProfileTask send the profile without
	 * the image.
	 */
	private void removePhoto() {
		ImageApi.removeTempImageFileCreateBaby(mCallerActivity);
		Util.showToast(mCallerActivity, getString(R.string.removed));
		// Dropping both the cached icon file and the profile's image list keeps a later redraw
		// from bringing the old picture back.
		mCurrentBaby.setDownloadedImageForIcon(null);
		mCurrentBaby.getBabyProfileResult().setImages(null);
		// 기본 아이콘을 설정해 줍니다.
		RequestBuilder mRequest = Glide.with(this)
				.load(R.drawable.icn_profile_default)
				.apply(RequestOptions.bitmapTransform(new CircleCrop()));
		mRequest.into(ivPicture);
		isImageChanged = true;

		// update baby profile for removing image
		new UpdateBabyProfileTask().execute(mBabyProfile);
	}

	/**
	 * Entry point for a caregiver row other than the user's own. The permission button leads to
	 * showSelectDiaryPermissionDialog, and the disconnect button to showDialogDisconnectRelation.
	 * Each listener opens the next dialog before dismissing this one.
	 */
	private void showDiaryPermissionManageDialog(final RelationItem relationItem) {
		// parents get the account-information title, other caregivers the account-management title
		String title = relationItem.relTypeParent ?
				getString(R.string.tr_generic_accountInformation) :
				getString(R.string.tr_generic_accountManagement);
		title += ": '" + relationItem.relation.getName() + "'";

		CaregiverInfoDialog.Builder builder = new CaregiverInfoDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setCaregiverInfo(relationItem.relation, relationItem.relationView, relationItem.relTypeParent);

		// 권한 변경 버튼 클릭시 권한 변경
		builder.setChangePermissionListener(new CaregiverInfoDialog.OnClickListener() {
			@Override
			public void onClick(CaregiverInfoDialog dialog) {
				showSelectDiaryPermissionDialog(relationItem);
				dialog.dismiss();
			}
		});

		// 연결 끊기 버튼 클릭시 연결 끊기
		// 연결 끊기 (관계 삭제)
		builder.setDisconnectClickListener(new CaregiverInfoDialog.OnClickListener() {
			@Override
			public void onClick(CaregiverInfoDialog dialog) {
				showDialogDisconnectRelation(relationItem);
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Preselects the caregiver's current diary permission. The titles and permissions arrays are
	 * matched by index, so title i must describe permission i.
	 */
	private void showSelectDiaryPermissionDialog(final RelationItem relationItem) {
		String title = getString(R.string.tr_generic_diaryPermissionManagement)
				+ ": '" + relationItem.relation.getName() + "'";
		String description = RelationProvider.getDiaryPermissionInfoString(
				getContext(), RelationProvider.getDiaryPermission(relationItem.relation));

		String[] titles = RelationProvider.getPersmissionTitles(getContext());

		final String[] permissions = RelationProvider.getPermissions(getContext());
		// If the current permission is not in the list, the first option stays checked.
		int checkedIndex = 0;
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].equals(RelationProvider.getDiaryPermission(relationItem.relation))) {
				checkedIndex = i;
				break;
			}
		}

		SingleChoiceDialog.Builder builder = new SingleChoiceDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setContentForTop(description);
		builder.setItemPadding(Util.dpToPx(getContext(), 6));
		builder.setConfirmButton(getString(R.string.apply),
				new SingleChoiceDialog.OnClickListener() {
					@Override
					public void onClick(final SingleChoiceDialog dialog) {
						// The selection is read only when the confirm button is pressed, which is
						// why the item listener below does nothing.
						int selectedIndex = dialog.getSelectedIndex();
						String selectedPermission = permissions[selectedIndex];
						new UpdateDiaryPermissionTask(
								getActivity(),
								mBabyProfile.get_id(),
								relationItem.relation.getUser_oid(),
								selectedPermission,
								new BabyApiManager.OnSyncFinishListener() {
									@Override
									public void done(BabyApiManager.SyncResult result) {
										// The task can finish after the screen has gone, so the
										// callback stops unless the activity is alive and the
										// fragment is attached.
										if (Util.isActivityAlive(getActivity()) == false) {
											return;
										}
										if (isDetached()) {
											return;
										}
										// On success the fields are reloaded from BabyListManager,
										// which the task refreshed, and the list is rebuilt before
										// the dialog closes. On failure the dialog stays open so
										// the user can try again.
										if (result.isOK()) {
											mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
											mBabyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();
											mRelations = mCurrentBaby.getBabyProfileResult().getRelations();
											setList(mRelations);
											dialog.dismiss();
										} else {
											Util.showToast(getActivity(), getString(R.string.fail_send));
										}
									}
								}).execute();
					}
				});
		builder.setCancelButton(getString(R.string.cancel),
				new SingleChoiceDialog.OnClickListener() {
					@Override
					public void onClick(SingleChoiceDialog dialog) {
						dialog.dismiss();
					}
				});

		builder.setSingleChoiceItems(titles, checkedIndex,
				new SingleChoiceDialog.OnListItemClickListener() {
					@Override
					public void onItemSelected(SingleChoiceDialog dialog, int position) {
					}
				});
		builder.show();
	}

	/**
	 * Notice shown when the delete button finds more than one allowed relation, so the baby is not
	 * deleted.
	 */
	private void showDialogCannotDeleteBaby() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_onebutton_notice);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);

		tvTitle.setText(getResources().getString(R.string.tr_notification_disconnect_cant));
		tvMsg.setVisibility(View.GONE);

		ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 베이비 삭제 작업
	 */
	private class DeleteBabyProfileTask extends AsyncTask<BabyProfile, Void, BackendResult<Void>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<Void> doInBackground(BabyProfile... params) {
			BackendResult<Void> ret = Baby.deleteBabyProfile(mCurrentBaby.getBabyId());
			BabyListManager.getInstance().refresh();
			return ret;
		}

		@Override
		protected void onPostExecute(BackendResult<Void> result) {
			progress.dismiss();
			// On success the host is told the current baby changed. If other babies remain,
			// closing the notice finishes the activity; if none remain, the no-more-baby dialog
			// offers to add one or unregister.
			if (result.isOk()) {
				mCallerActivity.needUpdateCurrentBabyInfo();
				if (BabyListManager.getInstance().isExistBabies()) {
					final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
					dialog.setContentView(R.layout.dialog_onebutton_notice);
					dialog.setCancelable(false);
					TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
					TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
					tvTitle.setText(R.string.removed);
					tvMsg.setText("");
					ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
					btOk.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View view) {
									dialog.dismiss();
									goNextAction();
								}
							});
					dialog.show();
				} else {
					// show no more babies
					showNoMoreBabyDialog();
				}
			} else {
				BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
			}
		}
	}

	/**
	 * Sends params[0] to the backend, first uploading or clearing the image when isImageChanged is
	 * set.
	 */
	private class UpdateBabyProfileTask extends AsyncTask<BabyProfile, String, BackendResult<BabyProfileResult>> {
		ProgressDialog progress;


		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<BabyProfileResult> doInBackground(BabyProfile... params) {
			BabyProfile babyProfile = params[0];
			// Only when the image was changed is the image list rewritten. A successful upload
			// replaces it with the new image. A failed upload is reported without updating the
			// profile, so the server keeps the old image. A missing temp file, as after
			// removePhoto, sends an empty array and so clears the baby's image on the server.
			if (isImageChanged) {
				if (tempBabyImageFile != null && tempBabyImageFile.exists()) {
					BackendResult<Image> res = ImageApi.uploadBabyImage(tempBabyImageFile);
					if (res.isOk()) {
						Image baby = res.getData();
						new StringBuilder().append("OK: _id=").append(baby.get_id());
						babyProfile.setImages(new Image[]{baby});
					} else {
						BackendResult<BabyProfileResult> failed = new BackendResult<>();
						failed.setBackendError(res.getBackendError());
						return failed;
					}
				} else {
					babyProfile.setImages(new Image[]{});
				}
			}
			BackendResult<BabyProfileResult> ret = Baby.updateBabyProfile(babyProfile);
			// The single baby is refreshed only after a successful update, so
			// goNextAction_changeImage then reads the new profile and image.
			if (ret.isOk()) {
				BabyListManager.getInstance().refreshBaby(babyProfile.get_id(), true);
			}
			return ret;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(BackendResult<BabyProfileResult> result) {
			progress.dismiss();
			// Failures show an error dialog and leave the fields untouched. Success reloads them
			// and redraws the list and the picture.
			if (!result.isOk()) {
				BackendApi.defaultCheckErrorDialog(mCallerActivity, result.getBackendError());
				return;
			} else {
				goNextAction_changeImage();
			}
		}
	}

	/**
	 * Clears the image flag and finishes the host activity. It is used after deletion, after
	 * disconnecting oneself and after unregistering.
	 */
	public void goNextAction() {
		isImageChanged = false;
		mCallerActivity.finish();
	}

	/**
	 * Reloads mCurrentBaby, mBabyProfile and mRelations from BabyListManager's current item, then
	 * redraws the caregiver list and the picture. isParent and the header text are not updated
	 * here.
	 */
	public void goNextAction_changeImage() {
		mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
		mBabyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();

		mRelations = mCurrentBaby.getBabyProfileResult().getRelations();
		setList(mRelations);

		setBabyImage(mCurrentBaby.getDownloadedImageForIcon());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 101 is accepted alongside RESULT_OK. REQUEST_CODE_ADD_BABY follows the add-baby menu
		// item. The image picker's request delivers a picked photo in the temp file returned by ImageApi, which
		// is shown at once and uploaded through UpdateBabyProfileTask.
		if (resultCode == Activity.RESULT_OK || resultCode == 101) {
			switch (requestCode) {
				case Constant.REQUEST_CODE_ADD_BABY:
					// 베이비 추가 후 처리
					getActivity().onBackPressed();
					break;
				case ImagePicker.REQUEST_GET_IMAGE_PICKER:
					isImageChanged = true;
					// Shows the picked file at once, before the upload runs, and keeps a reference
					// to it so onDestroy can delete it.
					tempBabyImageFile = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
					setBabyImage(tempBabyImageFile);
					new UpdateBabyProfileTask().execute(mBabyProfile);
					break;
			}
		}
	}

	/**
	 * At the baby limit an empty menu is inflated, so the add-baby item never appears.
	 * onCreateView applies the same check to turn the options menu off.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (BabyListManager.getInstance().isMaxBabies()) {
			inflater.inflate(R.menu.menu_none, menu);
		} else {
			inflater.inflate(R.menu.babyprofile_menu, menu);
		}
	}

	@Override
	protected void initData() {
		super.initData();

		mUserProfile = User.getCurrentUserFromCache();
		mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
		if (mCurrentBaby != null) {
			isParent = mCurrentBaby.isParent();
			mBabyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();
			mRelations = mCurrentBaby.getBabyProfileResult().getRelations();
		}

		MAX_INVITE_MEMBER_FOR_FREE = mCallerActivity.getResources().getInteger(R.integer.max_invite_member_for_free);
		MAX_INVITE_MEMBER_FOR_UNLOCKED = mCallerActivity.getResources().getInteger(R.integer.max_invite_member_for_unlocked);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View convertView = inflater.inflate(R.layout.fragment_babyprofile, container, false);
		setupToolbar(convertView);
		setToolbarSetting();

		// Mirrors the check in onCreateOptionsMenu, so there is no menu at the baby limit.
		if (BabyListManager.getInstance().isMaxBabies()) {
			setHasOptionsMenu(false);
		} else {
			setHasOptionsMenu(true);
		}

		mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mainContent = convertView.findViewById(R.id.main_contents);
		// Tapping an empty part of the content moves focus there, taking it away from any other
		// view.
		mainContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainContent.requestFocus();
			}
		});

		ivPicture = (ImageView) convertView.findViewById(R.id.ivBabyPicture);
		ImageView ivPictureEdit = (ImageView) convertView.findViewById(R.id.ivBabyPictureEdit);

		// Non-parents see no edit marker, and the picture gets no click listener.
		if (!isParent) {
			ivPictureEdit.setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.layout_picture).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhotoSettingDialog();
				}
			});
		}
		// Must run after ivPicture is assigned, since it loads the picture into it.
		setDataFromExistUser(convertView);

		Button btEdit = (Button) convertView.findViewById(R.id.btEditBabyProfile);

		if (!isParent) {
			btEdit.setVisibility(View.GONE);
		} else {
			btEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// For an unborn baby the user is first asked whether the baby has been born,
					// which decides which edit screen opens.
					if (!mCurrentBaby.getBabyProfileResult().isWas_born()) {
						showDialogIsBirth();
					} else {
						mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_EDIT_BABY_PROFILE, true);
					}
				}
			});
		}

		Button btDelete = (Button) convertView.findViewById(R.id.btDeleteBaby);

		if (!isParent) {
			btDelete.setVisibility(View.GONE);
		} else {
			btDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the baby can only be deleted when no other allowed caregiver is connected
					int activeCount = 0;
					// Counts allowed relations, including the user's own if it is allowed. [me
					// allowed, grandma allowed] gives 2 and shows the cannot-delete notice. [me
					// allowed, dad not allowed] gives 1 and leads to the delete dialogs.
					for (Relation rel : mRelations) {
						activeCount += rel.isAllowed() ? 1 : 0;
					}
					if (activeCount > 1) {
						showDialogCannotDeleteBaby();
					} else {
						showDialogDeleteBaby();
					}
				}
			});
		}

		// count the parents (mom/dad) connected to the baby
		Relation[] relations = mRelations;
		int parentCount = 0;
		for (Relation rel : relations) {
			// Relations are counted by type whether or not they are allowed.
			if ("mom".equals(rel.getType()) || "dad".equals(rel.getType())) {
				parentCount++;
			}
		}

		// disconnect
		Button btDisconnect = (Button) convertView.findViewById(R.id.btDisconnectBaby);

		// Hidden only for a parent who is the sole mom or dad, including a parent when none is
		// counted. Non-parents always see it, and so does a parent when two parents are connected.
		if (parentCount <= 1 && isParent) {
			btDisconnect.setVisibility(View.GONE);
		} else {
			btDisconnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 베이비 관계 연결 끊기 (베이비 입력 필요)
					showDialogDisconnectRelationWithMe();
				}
			});
		}

		lvCaregiver = (ListView) convertView.findViewById(R.id.list_caregiver);
		mCaregiverAdapter = new CaregiverListAdapter();
		lvCaregiver.setAdapter(mCaregiverAdapter);
		// Requires mRelations to be non-null; initData leaves it null when there is no current
		// baby.
		setList(mRelations);

		ly_inviteCaregiver = convertView.findViewById(R.id.ly_inviteCaregiver);
		btInviteCaregiver = (Button) ly_inviteCaregiver.findViewById(R.id.inviteCaregiver);
		if (isParent) {
			ly_inviteCaregiver.setVisibility(View.VISIBLE);
			// Sets the text and enabled state for the current caregiver count before the listener
			// below is added.
			setButtonInviteCaregiver();
			// Set after setButtonInviteCaregiver, this listener replaces whichever one that call
			// installed. On first display every enabled state therefore opens the
			// caregiver-selection screen. Later calls from onStart and DeleteRelationTask install
			// the state-specific listeners again.
			btInviteCaregiver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 보호자 추가 화면 표시
					mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER, true);
				}
			});
		} else {
			ly_inviteCaregiver.setVisibility(View.GONE);
		}
		// onStart runs after the view is created, so this flag makes the first onStart refresh the
		// baby list and redraw with fresh data.
		mCallerActivity.setNeedUpdateBabyList(true);

		ly_anniversary = (LinearLayout) convertView.findViewById(R.id.lyAnniversary);
		lvAnniversary = (ListView) ly_anniversary.findViewById(R.id.list_anniversary);
		// Constructing the adapter computes the anniversaries from mCurrentBaby, so mCurrentBaby
		// must be set by now.
		mAnniversaryListAdapter = new AnniversaryListAdapter();
		lvAnniversary.setAdapter(mAnniversaryListAdapter);

		tvAnniversaryMore = (TextView) ly_anniversary.findViewById(R.id.tvAnniversaryMore);
		tvAnniversaryMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogAnniversaryList();
			}
		});

		updateAnniversaryViews();
		return convertView;
	}

	/**
	 * Opens the full anniversary list for the current baby's id.
	 */
	private void showDialogAnniversaryList() {
		new AnniversaryListDialog.Builder(getActivity())
				.setBabyId(mCurrentBaby.getBabyId())
				.show();
	}

	/**
	 * Shown when no baby is left. The dialog cannot be cancelled, so the user must either add a
	 * baby, which finishes the activity, or go on to unregister. This dialog is passed along so it
	 * can close once unregistering succeeds.
	 */
	private void showNoMoreBabyDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
		tvTitle.setText(getString(R.string.dialog_notConnectedBaby));
		tvMsg.setVisibility(View.GONE);
		Button cancel_button = (Button) dialog.findViewById(R.id.btCancel_button);
		cancel_button.setText(getString(R.string.input_baby_info));
		cancel_button.setTextColor(getResources().getColor(R.color.text_clickable_primaryblue));
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
						goNextAction();
					}
				});

		((Button) dialog.findViewById(R.id.btOk_button)).setText(getString(R.string.unregister));
		dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUnregisterDialog(dialog);
			}
		});

		dialog.show();
	}

	/**
	 * The confirm button is enabled only while the input exactly matches the localized keyword,
	 * and the click checks it again. If unregistering fails, both dialogs stay open. On success
	 * both close and the success notice follows.
	 */
	private void showUnregisterDialog(final Dialog beforeDialog) {
		final String DELETE = getString(R.string.delete_account_check_keyword);
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_unregister);
		TextView tvDialogInfo = (TextView) dialog.findViewById(R.id.dialog_info);
		tvDialogInfo.setText(getString(R.string.unregister_dialog_input_delete, getString(R.string.delete_account_check_keyword)));

		final EditText et = (EditText) dialog.findViewById(R.id.etDelete);

		Button cancel_button = (Button) dialog.findViewById(R.id.btCancel);
		final Button btOk = (Button) dialog.findViewById(R.id.btOk);
		btOk.setEnabled(false);

		et.setHint(DELETE);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Runs after every edit, so the button turns off again as soon as the text
				// differs, for example when a character is added.
				if (DELETE.equals(et.getText().toString())) {
					btOk.setEnabled(true);
				} else {
					btOk.setEnabled(false);
				}
			}
		});

		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = et.getText().toString();
				if (str.length() > 0 && DELETE.equals(str)) {
					// 확인버튼 눌렀을시
					UserSyncManager.getInstance().runUnregisterTask(mCallerActivity, mUserProfile,
							new UserSyncManager.OnResultListener() {
								@Override
								public void done(boolean isSuccess) {
									if (isSuccess) {
										dialog.dismiss();
										beforeDialog.dismiss();
										showDialogSuccessUnregister();
									}
								}
							});
				}
			}
		});
		dialog.show();
	}

	/**
	 * Cannot be dismissed except through its button, which finishes the activity.
	 */
	private void showDialogSuccessUnregister() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_onebutton_notice);
		dialog.setCancelable(false);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
		tvTitle.setText(R.string.unregister_done);
		tvMsg.setText("");
		ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
		btOk.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
						goNextAction();
					}
				});
		dialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes only when the flag is set, for example on first display or after returning
		// from billing. The flag is cleared when the refresh completes.
		if (mCallerActivity.isNeedUpdateBabyList()) {
			final ProgressDialog dialog = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
			BabyListManager.getInstance().refreshInBackground(
					new BabyListManager.Callback() {
						@Override
						public void done() {
							mCallerActivity.setNeedUpdateBabyList(false);
							mCallerActivity.runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											// The refresh can finish after the screen is gone, so
											// the UI is touched only while the activity is alive
											// and the fragment is attached.
											if (!Util.isActivityAlive(mCallerActivity)) {
												return;
											}
											if (isDetached()) {
												return;
											}
											if (dialog != null && dialog.isShowing()) {
												dialog.dismiss();
											}
											// If the refresh found no baby, for instance because
											// the last relation was removed elsewhere, the
											// no-more-baby dialog is shown instead of a redraw.
											if (BabyListManager.getInstance().isExistBabies()) {
												goNextAction_changeImage();
												// Header views are looked up under mainContent, so
												// the name, birthday and gender views must sit
												// inside R.id.main_contents.
												setDataFromExistUser(mainContent);

												Relation[] relations = mCurrentBaby.getBabyProfileResult().getRelations();
												setList(relations);

												// Only parents have the invite row, so only they get
												// its state recomputed.
												if (isParent) {
													setButtonInviteCaregiver();
												}
											} else {
												// show no more babies
												showNoMoreBabyDialog();
											}
										}
									});
						}
					});
		}
	}

	/**
	 * First step of deleting: the baby's name must be typed exactly, case included. A mismatch
	 * shows a toast and keeps the dialog open. A match leads to the final confirmation.
	 */
	private void showDialogDeleteBaby() {
		final String DELETE = mBabyProfile.getName();
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_delete);
		TextView dialogTitleView = (TextView) dialog.findViewById(R.id.dialog_title);
		dialogTitleView.setText(getResources().getString(R.string.tr_notification_delete_baby_dialog_title, DELETE));

		final EditText et = (EditText) dialog.findViewById(R.id.etDelete);
		et.setHint(DELETE);
		Button cancel_button = (Button) dialog.findViewById(R.id.btCancel);
		Button btOk = (Button) dialog.findViewById(R.id.btOk);
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String str = et.getText().toString();
				if (str.length() > 0 && DELETE.equals(str)) {
					dialog.dismiss();
					showDialogReallyDelete();
				} else
					Util.showToast(mCallerActivity, getResources().getString(R.string.not_inputed_baby_name, DELETE));
			}
		});
		dialog.show();
	}

	/**
	 * 해당 관계 해제
	 */
	private void showDialogDisconnectRelation(final RelationItem relItem) {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_warning);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);

		tvTitle.setText(getResources().getString(R.string.tr_notification_discoonect_dialog_title, relItem.relation.getName()));
		tvMsg.setText(R.string.tr_notification_discoonect_dialog_message);

		ImageButton cancel_button = (ImageButton) dialog.findViewById(R.id.btCancel);
		ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);

		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				new DeleteRelationTask().execute(mBabyProfile.get_id(), relItem.relation.getUser_oid());
			}
		});
		dialog.show();
	}

	/**
	 * 자신과의 관계 해제
	 */
	private void showDialogDisconnectRelationWithMe() {
		final String DELETE = mBabyProfile.getName();
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_delete);
		TextView dialogTitleView = (TextView) dialog.findViewById(R.id.dialog_title);
		dialogTitleView.setText(getResources().getString(R.string.tr_notification_disconnect_me_dialog_title, DELETE));
		TextView dialogMsgView = (TextView) dialog.findViewById(R.id.dialog_msg);

		if (UnlockCaregiverProduct.doesCurrentUserHaveRole()) {
			dialogMsgView.setText(R.string.tr_notification_disconnect_me_dialog_message_for_unlocked);
		} else {
			dialogMsgView.setText(R.string.tr_notification_discoonect_me_dialog_message);
		}

		final EditText et = (EditText) dialog.findViewById(R.id.etDelete);
		et.setHint(DELETE);

		((TextView) dialog.findViewById(R.id.text_action)).setText(R.string.edittext_disconnect_baby);
		((TextView) dialog.findViewById(R.id.dialog_info)).setText(R.string.input_baby_name_for_disconnect);

		Button cancel_button = (Button) dialog.findViewById(R.id.btCancel);
		Button btOk = (Button) dialog.findViewById(R.id.btOk);
		btOk.setText(R.string.disconnect);

		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String str = et.getText().toString();
				if (str.length() > 0 && DELETE.equals(str)) {
					dialog.dismiss();
					showDialogReallyDisconnect();
				} else {
					Util.showToast(mCallerActivity, getResources().getString(R.string.not_inputed_baby_name, DELETE));
				}
			}
		});
		dialog.show();
	}

	// 연결 끊기 전 최종 확인
	private void showDialogReallyDisconnect() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_warning);
		dialog.setCancelable(false);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
		tvTitle.setText(getString(R.string.disconnect_req, mBabyProfile.getName()));
		tvMsg.setVisibility(View.GONE);
		dialog.findViewById(R.id.ly_imagebutton).setVisibility(View.GONE);
		dialog.findViewById(R.id.ly_button).setVisibility(View.VISIBLE);

		Button cancel_button = (Button) dialog.findViewById(R.id.btCancel_button);
		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
		final Button btOk = (Button) dialog.findViewById(R.id.btOk_button);
		btOk.setText(R.string.disconnect);
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new DeleteRelationTask().execute(mBabyProfile.get_id(), mUserProfile.get_id());
			}
		});
		dialog.show();
	}

	/**
	 * params[0] is the baby id and params[1] the user to disconnect. That id is kept in
	 * disconnectId so onPostExecute can tell leaving the baby apart from removing another
	 * caregiver.
	 */
	private class DeleteRelationTask extends AsyncTask<String, Void, BackendResult<Void>> {
		String disconnectId;
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<Void> doInBackground(String... params) {
			disconnectId = params[1];
			BackendResult<Void> result = Baby.deleteRelation(params[0], params[1]);
			// The baby list is refreshed only on success, so the reload in onPostExecute sees the
			// relation gone.
			if (result.isOk()) {
				BabyListManager.getInstance().refresh();
			}
			return result;
		}

		@Override
		protected void onPostExecute(BackendResult<Void> result) {
			if (!Util.isActivityAlive(getActivity())) {
				return;
			}
			if (isDetached()) {
				return;
			}
			progress.dismiss();
			if (result.isOk()) {
				// Removing yourself finishes the screen. Removing someone else rebuilds the list
				// and the invite button, since the count dropped.
				if (disconnectId.equals(mUserProfile.get_id())) {
					// 자신과의 관계를 해제
					goNextAction();
				} else {
					// 다른 보호자와의 관계 해제
					mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
					Relation[] relations = mCurrentBaby.getBabyProfileResult().getRelations();
					setList(relations);
					setButtonInviteCaregiver();
				}
			} else {
				BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
			}
		}
	}

	/**
	 * Changes one caregiver's diary permission and reports to the listener on the UI thread. The
	 * activity is passed in and used both for the progress dialog and to check it is alive.
	 */
	private class UpdateDiaryPermissionTask extends AsyncTask<Void, String, BabyApiManager.SyncResult> {
		String babyId;
		String userId;
		String diaryPermission;

		private Activity activity;
		private ProgressDialog progressDialog;
		private BabyApiManager.OnSyncFinishListener onSyncFinishListener;

		public UpdateDiaryPermissionTask(
				Activity activity,
				String babyId,
				String userId,
				String diaryPermission,
				BabyApiManager.OnSyncFinishListener onSyncFinishListener) {
			super();
			this.activity = activity;
			this.babyId = babyId;
			this.userId = userId;
			this.diaryPermission = diaryPermission;
			this.onSyncFinishListener = onSyncFinishListener;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
		}

		@Override
		protected BabyApiManager.SyncResult doInBackground(Void... params) {
			UpdateRelationParams relationParam = new UpdateRelationParams();
			relationParam.setBaby_oid(babyId);
			relationParam.setTarget_user(userId);
			relationParam.setDiary_permission(diaryPermission);

			BackendResult<Void> result = Baby.updateRelation(relationParam);
			// The backend error is put on the result only on failure. On success the baby is
			// refreshed first, so the listener can reload from BabyListManager.
			BabyApiManager.SyncResult syncResult = new BabyApiManager.SyncResult();
			if (result.isOk()) {
				BabyListManager.getInstance().refreshBaby(babyId, true);
			} else {
				syncResult.backendError = result.getBackendError();
			}
			return syncResult;
		}

		@Override
		protected void onPostExecute(BabyApiManager.SyncResult result) {
			if (!Util.isActivityAlive(activity)) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				// Any exception from dismissing the progress dialog is ignored, so the listener
				// still runs.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			if (onSyncFinishListener != null) {
				onSyncFinishListener.done(result);
			}
			return;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The result comes back with REQUEST_CODE_ADD_BABY, which onActivityResult handles by going
			// back.
			case R.id.ID_ADD_BABY:
				// 베이비 추가
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
				getActivity().startActivityForResult(intent, Constant.REQUEST_CODE_ADD_BABY);
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		// The picked photo lives only as long as this fragment, and it is removed even if it was
		// never uploaded.
		if (tempBabyImageFile != null && tempBabyImageFile.exists()) {
			tempBabyImageFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * Asks whether an unborn baby has been born. Both buttons open an edit screen: cancel opens
	 * the pregnancy edit, and OK opens the edit that turns the profile into a born baby.
	 */
	private void showDialogIsBirth() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_warning);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);

		tvTitle.setText(R.string.is_birth_baby);
		tvMsg.setText(getResources().getString(R.string.change_to_born_baby, mCurrentBaby.getBabyName()));

		ImageButton cancel_button = (ImageButton) dialog.findViewById(R.id.btCancel);
		ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);

		cancel_button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
						// 임신 중 수정
						mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_EDIT_BEFORE_BABY_PROFILE, true);
					}
				});
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// 강제로 베이비 입력을 만들음
				mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_EDIT_CHANGE_BIRTH_BABY_PROFILE, true);
			}
		});
		dialog.show();
	}
}
