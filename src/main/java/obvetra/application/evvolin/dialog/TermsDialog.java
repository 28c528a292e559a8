/*
 * Shows a full-screen, non-cancelable dialog that lists terms rows above an agree checkbox with OK
 * and cancel buttons. The constructor stores the list and listener, builds the views, then routes
 * the back key to the cancel handler; OK is enabled only while the box is checked. Each button
 * press is reported to OnTermsButtonClickListener with this dialog, which stays open until
 * dismiss() is called. Builder adds the standard rows to the list the adapter already holds.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

public class TermsDialog
{
	final Context mContext;
	private final Dialog mDialog;
	
	private Button mCancelButton;
	private Button mOkButton;
	private ListView mListView;
	private TermsListAdapter mAdapter;
	private Activity activity;
	private CheckBox mAgreeBox;

	OnTermsButtonClickListener listener;
	ArrayList<TermsItem> termsList;
	
	public TermsDialog(Activity activity,
					  ArrayList<TermsItem> termsList,
					  OnTermsButtonClickListener listener)
	{
		this.activity = activity;
		this.mContext = activity.getApplicationContext();

		Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_terms);
		
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(false);
		
		View myLayout = dialog.findViewById(R.id.dialog_layout);
		
		// setTerms must run before initView, which hands termsList to the adapter; the listener is
		// read only at click time.
		setTerms(termsList);
		setListener(listener);
		initView(myLayout);
		
		// Copies the current attributes so only size and gravity change, stretching the dialog
		// over the whole screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	    lp.copyFrom(dialog.getWindow().getAttributes());
	    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    lp.gravity = Gravity.CENTER;
	    
	    dialog.getWindow().setAttributes(lp);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() { // dialog back button control.
			@Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
		        // Only the key release counts, so one back press gives one denial instead of two.
		        // cancelListener is a field initializer and is already set when this constructor
		        // body runs.
		        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		        {
		        	cancelListener.onClick(mCancelButton);
		        }

		        // Every key event is consumed, other keys included, so none reach the dialog's
		        // default handling.
		        return true;
		    }
		});

		mDialog = dialog;
	}

	private void initView(View parent)
	{
		mListView = parent.findViewById(R.id.listView);
		// ArrayAdapter keeps this list object, not a copy, so rows that Builder.build adds to it
		// afterwards are shown.
		mAdapter = new TermsListAdapter(mContext, R.layout.list_item_terms, termsList);
		mListView.setAdapter(mAdapter);

		mAgreeBox = parent.findViewById(R.id.cbAgree);
		mAgreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateUI();
			}
		});

		mCancelButton = parent.findViewById(R.id.btCancel_button);
		mCancelButton.setOnClickListener(cancelListener);
		mOkButton = parent.findViewById(R.id.btOk_button);
		mOkButton.setOnClickListener(okListener);

		// Sets OK's starting state from the checkbox; toggling the box repeats this through the
		// listener above.
		updateUI();
	}

	/**
	 * Only show() stores the built dialog, so dismiss() and getDialog() act on nothing after a
	 * bare build() call.
	 */
	public static class Builder
	{
		ArrayList<TermsItem> list;

		private final Activity activity;
		private TermsDialog.OnTermsButtonClickListener listener;
		private TermsDialog dialog;
		private Context context;

		public Builder(Activity activity)
		{
			this.activity = activity;
			context = activity.getApplicationContext();
			
			list = new ArrayList<>();
		}
		
		public TermsDialog build() 
		{
            // The dialog is built with the still-empty list, and the rows below go into that same
            // list. Each call appends them again, so a second build or show on one Builder repeats
            // every row.
            TermsDialog dialog = new TermsDialog(activity, list, listener);

			list.add(new TermsItem(TermsItem.TERMS).linkType(context.getString(R.string.tr_generic_evvoLinTermsOfUse), true));
			list.add(new TermsItem(TermsItem.PRIVATE_POLICY).linkType(context.getString(R.string.tr_generic_evvoLinPrivacyPolicy), true));
			list.add(new TermsItem(TermsItem.OVER_14).messageType(context.getString(R.string.tr_generic_agree_over14YearsOld), null, true));

			// The permission row is added only below Android 6.0 (API 23), where permissions are
			// granted at install time.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				list.add(new TermsItem(TermsItem.PERMISSION).messageType(context.getString(R.string.permission_title),
						context.getString(R.string.permission_message), true));
			}

            return dialog;
        }
		
		public void dismiss()
		{
			if (dialog!=null)
			{
				dialog.dismiss();
			}
		}
		public TermsDialog getDialog()
		{
			return dialog;
		}
		
		public TermsDialog.Builder setListener(TermsDialog.OnTermsButtonClickListener listener) 
		{
			this.listener = listener;
			
			return this;
		}

		public void show()
		{
			dialog = build();
			dialog.show();
		}
	}
	
	public void dismiss()
	{
		mDialog.dismiss();
	}
	public TermsDialog setListener(OnTermsButtonClickListener listener)
	{
		this.listener = listener;
		return this;
	}
	public TermsDialog setTerms(ArrayList<TermsItem> termsList)
	{
		this.termsList = termsList;
		return this;
	}
	public void show()
	{
		mDialog.show();
	}
	
	public interface OnTermsButtonClickListener
	{
		void setOk(TermsDialog dialog);
		void setDenial(TermsDialog dialog);
	}

	public void updateOKButtonUI() {
		mOkButton.setEnabled(mAgreeBox.isChecked());
	}

	public void updateUI() {
		mAdapter.notifyDataSetChanged();
		updateOKButtonUI();
	}

	private class TermsListAdapter extends ArrayAdapter<TermsItem>
	{
		public TermsListAdapter(@NonNull Context context, @LayoutRes int resource, ArrayList<TermsItem> objects)
		{
			super(context, resource, objects);
		}

		/**
		 * Ids are positions, so they change when rows move; hasStableIds therefore reports false.
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@NonNull
		@Override
		public View getView(final int position, View convertView, @NonNull ViewGroup parent)
		{
			// Only a freshly inflated row gets a new ViewHolder tag; a recycled row already
			// carries one.
			View rowView = convertView;
			// reuse views
			if(rowView==null)
			{
				rowView = LayoutInflater.from(mContext).inflate(R.layout.list_item_terms, parent, false);
				// configure view holder
				ViewHolder viewHolder = new ViewHolder(rowView);
				rowView.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.setValue(getItem(position));

			return rowView;
		}

		/**
		 * Linear search by type code that returns the first match, or null when none matches; type
		 * must not be null because equals is called on it.
		 */
		public TermsItem getItem(String type)
		{
			for(int i=0;i<getCount();i++) {
				TermsItem item = getItem(i);
				if(type.equals(item.type)) {
					return item;
				}
			}

			return null;
		}

		public void setList(List<TermsItem> list)
		{
			clear();
			super.addAll(list);
		}

		public class ViewHolder
		{
			public TextView mMessages;
			public TextView mTerms;

			public ViewHolder(View view)
			{
				mTerms = view.findViewById(R.id.terms);
				mMessages = view.findViewById(R.id.messages);
			}

			public void setValue(TermsItem item)
			{
				if(item.isLinkType) {
					Util.setTextViewHTML(activity, mTerms, item.title);
				} else {
					mTerms.setText(item.title);
				}

				// TextUtils.isEmpty treats null as empty, so link rows, whose message is never
				// set, and message rows built with a null message both hide the second line.
				if(!TextUtils.isEmpty(item.message)) {
					mMessages.setVisibility(View.VISIBLE);
					mMessages.setText(item.message);
				} else {
					mMessages.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Both buttons only report to the listener and leave the dialog open; with no listener set, a
	 * click does nothing.
	 */
	View.OnClickListener cancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (listener!=null)
			{
				listener.setDenial(TermsDialog.this);
			}
		}
	};

	View.OnClickListener okListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (listener!=null)
			{
				listener.setOk(TermsDialog.this);
			}
		}
	};
	
	private static class TermsItem
	{
		/**
		 * Type codes are matched with equals by getItem(String); they are not shown to the user.
		 */
		public static final String TERMS = "10001";
		public static final String PRIVATE_POLICY = "10002";
		public static final String OVER_14 = "10003";
		public static final String PERMISSION = "10004";

		String type;

		String title;
		String message;

		boolean isLinkType = false;
		boolean isNecessary = true;
		boolean isChecked = false;

		public TermsItem(String type)
		{
			this.type = type;
		}

		public TermsItem linkType(String title, boolean isNecessary)
		{
			this.title = title;
			this.isLinkType = true;
			this.isNecessary = isNecessary;

			return this;
		}

		public TermsItem messageType(String title, String message, boolean isNecessary)
		{
			this.title = title;
			this.message = message;
			this.isLinkType = false;
			this.isNecessary = isNecessary;

			return this;
		}
	}
}
