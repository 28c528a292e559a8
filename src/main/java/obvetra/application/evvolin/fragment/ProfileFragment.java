/*
 * Abstract base for the screens hosted by ProfileActivity. It keeps a reference to the host
 * activity from attach to detach and reads the fragment id from the "arg_id" argument. It
 * registers itself as the activity's back and activity-result listener, and it wires an optional
 * toolbar. Subclasses call super.onCreateView first, then inflate their own layout. They must call
 * setupToolbar before setToolbarSetting or setToolbarTitle.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;

public abstract class ProfileFragment extends Fragment implements
		ProfileActivity.onBackPressedListener,
		ProfileActivity.onActivityResultListener,
		ProfileActivity.onOptionPressedListener
{
	/**
	 * Copied from the "arg_id" argument in initData; subclasses' newInstance methods put it there.
	 */
	protected int 	        mFragmentId;

	protected Toolbar       mToolbar;
	protected TextView      mToolbarTitle;
    /**
     * Holds the host activity only between onAttach and onDetach; it is null outside that window.
     */
    protected ProfileActivity 	mCallerActivity;

	public int getFragmentId() {
		return mFragmentId;
	}

	protected void initData()
	{
		// If no arguments bundle was set, getArguments() returns null and this throws.
		mFragmentId 	= getArguments().getInt("arg_id");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
        // The host must be a ProfileActivity, otherwise this cast throws ClassCastException.
        mCallerActivity = (ProfileActivity)activity;
	}

	@SuppressWarnings({"deprecation", "NullableProblems"})
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Returns null on purpose: subclasses call this first to load data and register handlers,
		// then inflate and return their own view.
		super.onCreateView(inflater, container, savedInstanceState);
		initData();
		setActivityHandler();

		return null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

        mCallerActivity = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	protected void setActivityHandler()
	{
		// Only the back and activity-result listeners are registered here; optionButtonPressed is
		// not hooked up in this method.
		mCallerActivity.setOnBackPressedListener(this);
		mCallerActivity.setOnActivityResultListener(this);
	}

	@Override
	public void optionButtonPressed() {
	}

	protected void setToolbarSetting()
	{
		// mToolbar is non-null only after setupToolbar found R.id.toolbar, so calling this earlier
		// skips all toolbar wiring.
		if(mToolbar != null) {
            mCallerActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mToolbar.setNavigationIcon(R.drawable.ic_navback);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar's back arrow goes through the same activity back path as the
                    // hardware back key.
                    mCallerActivity.doOnBackPressed();
                }
            });
        }
	}

	protected void setToolbarTitle(String title)
	{
		// Needs setupToolbar to have found the title view first; otherwise mToolbarTitle is null
		// here.
		mToolbarTitle.setText(title);
	}

	@Override
	public boolean onBack()
	{
		// Default reply to the activity's back callback; UserProfileFragment overrides it to
		// return true.
		return false;
	}

	protected void setupToolbar(View inflatedView)
	{
		// Assigns mToolbar and tests it in one step; the action bar and the title view are set up
		// only when the layout contains R.id.toolbar.
		if(((mToolbar = ((Toolbar)inflatedView.findViewById(R.id.toolbar))) != null)) {
			((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
			mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
		}
	}
}
