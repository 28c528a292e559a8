/*
 * Shows a five-page swipeable intro whose last page offers register and login buttons, and passes
 * the result of those screens back to its own caller. A pager adapter inflates one layout per
 * page, and a page-change listener updates a row of indicator dots and records the current page. A
 * child screen's result travels through a shared-preferences int: onActivityResult stores it,
 * onResume reads it and finishes with it, and onStop clears it.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import obvetra.application.evvolin.backend.api.BackendApi;

public class LoginIntroActivity extends StandaloneBaseActivity {
	private static final String TAG = LoginIntroActivity.class.getSimpleName();
	/**
	 * Sets both the adapter's page count and the number of indicator dots built in onCreate; the
	 * adapter inflates layouts only for positions 0 to 4, so changing this needs matching layouts.
	 */
	private static final int COUNT_PAGES_OF_INTRO = 5;
	private ViewPager mViewPager;
	private ViewGroup vgBottomPages;
	private int mCountOfPages = 0, mCurrentPage = 0;
	/**
	 * Shared by both buttons on the last page, so a tap on either within 1000 ms of the last
	 * accepted tap is ignored.
	 */
	private long mLastClickTime = 0;
	private boolean isModeChange = false;

	public static final String EXTRA_IS_MODECHANGE = "extra_modechange";

	private static final String PREF_KEY_RESULT_CODE_FOR_STEP1 = "PrefKeyResultCodeForStep1";
	/**
	 * A child screen returning this code leads to the register screen instead of ending the intro;
	 * it is handled before any code is stored.
	 */
	public static final int RESULT_GO_REGISTER = 707;
	private long backKeyPressedTime = 0;

	//=========================================================
	// ViewPager와 그것을 위한 Adapter
	//=========================================================
	private class IntroAdapter extends PagerAdapter {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return COUNT_PAGES_OF_INTRO;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;

			switch(position) {
			case 0:
				v = View.inflate(container.getContext(), R.layout.loginintro_0, null);
				break;
			case 1:
				v = View.inflate(container.getContext(), R.layout.loginintro_1, null);
				break;
			case 2:
				v = View.inflate(container.getContext(), R.layout.loginintro_2, null);
				break;
			case 3:
				v = View.inflate(container.getContext(), R.layout.loginintro_3, null);
				break;
			case 4:
				v = View.inflate(container.getContext(), R.layout.loginintro_4, null);
				v.findViewById(R.id.btRegister).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Example: a tap at 5000 ms after an accepted tap at 4400 ms gives 600 <
						// 1000 and is dropped; the timestamp is updated only for accepted taps.
						if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
							return;
						}
						mLastClickTime = SystemClock.elapsedRealtime();
						startActivityRegister();
					}
				});
				v.findViewById(R.id.btLogin).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
							return;
						}

						mLastClickTime = SystemClock.elapsedRealtime();
						startActivityLogin();
					}
				});
				break;
			}

			// The inflated view itself is the page key handed back to the pager, which
			// isViewFromObject compares with equals.
			container.addView(v, 0);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			if (observer != null)
				super.unregisterDataSetObserver(observer);
		}
	}

	//=========================================================
	// Static
	//=========================================================
	public static int getResultCodeForStep1(Context context) {
		// Returns -1 when no code is stored; onResume acts only on codes above 0.
		return context.getSharedPreferences("evvolin_pref", MODE_PRIVATE).getInt(LoginIntroActivity.PREF_KEY_RESULT_CODE_FOR_STEP1, -1);
	}

	public static void removeResultCodeForStep1(Context context) {
		context.getSharedPreferences("evvolin_pref", MODE_PRIVATE)
				.edit()
				.remove(LoginIntroActivity.PREF_KEY_RESULT_CODE_FOR_STEP1)
				.apply();
	}

	public static void setResultCodeForStep1(Context context, int code) {
		context.getSharedPreferences("evvolin_pref", MODE_PRIVATE)
				.edit()
				.putInt(LoginIntroActivity.PREF_KEY_RESULT_CODE_FOR_STEP1, code)
				.apply();
	}

	//=========================================================
	// Method
	//=========================================================
	private void setVgBottomPages(int page) {
		int numPages = vgBottomPages.getChildCount();

		// With five dots the indicator is hidden on the first page (0) and the last (4), and shown
		// on pages 1 to 3.
		if(page == 0 || page == numPages - 1) {
			vgBottomPages.setVisibility(View.GONE);
		} else {
			vgBottomPages.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < numPages; i++) {
			View dot = vgBottomPages.getChildAt(i);
			if (i == page) {
				dot.setBackgroundResource(R.drawable.circle_white);
			} else {
				dot.setBackgroundResource(R.drawable.circle_alpha);
			}
		}

		mCurrentPage = page;
	}

	private void startActivityLogin() {
		Intent intent = new Intent(LoginIntroActivity.this, LoginActivity.class);	// 로그인 화면
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Both child screens share request code 100; onActivityResult ignores it and acts on the
		// result code alone.
		startActivityForResult(intent, 100);
	}

	private void startActivityRegister() {
		Intent intent = new Intent(LoginIntroActivity.this, RegisterActivity.class); // 회원가입 화면
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 100);
	}

	private ViewPager.OnPageChangeListener viewPagerChangedListener = new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrollStateChanged(int state) {}
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		@Override
		public void onPageSelected(int page) {
			setVgBottomPages(page);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_GO_REGISTER) {
			startActivityRegister();
		} else {
			// RESULT_BACK is the code this screen returns on back in mode change. It is neither stored nor
			// forwarded, so the intro stays open.
			if(resultCode != ModeChangeActivity.RESULT_BACK) {
				// Stored as well as set because onResume runs next and finishes the activity when
				// the stored code is above 0; a cancelled child (code 0) keeps the intro open.
				setResultCodeForStep1(getApplicationContext(), resultCode);
				setResult(resultCode); // pop
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Outside mode change super is not called, so back is swallowed and the intro stays.
		if(isModeChange) {
			setResult(ModeChangeActivity.RESULT_BACK);
			finish();
		}
	}

	//=========================================================
	// Override Method
	//=========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes before
		// super.onCreate and setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);		// 타이틀바 숨기기
		super.onCreate(savedInstanceState);

		isModeChange = getIntent().getBooleanExtra(EXTRA_IS_MODECHANGE, false);

		setContentView(R.layout.activity_login_intro);
		mCountOfPages = COUNT_PAGES_OF_INTRO;
		mViewPager = (ViewPager)findViewById(R.id.intro_view_pager);
		vgBottomPages = (ViewGroup)findViewById(R.id.page_indicator);

		mViewPager.setAdapter(new IntroAdapter());
		mViewPager.setPageMargin(0);
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.addOnPageChangeListener(viewPagerChangedListener);

		for(int i = 0; i < mCountOfPages; i++) {
			View vPage = new View(getApplicationContext());
			// Each dot is 8 dp square with 4 dp on each side; all start unselected until
			// setVgBottomPages(0) highlights the first.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Util.dpToPx(getApplicationContext(), 8.0f), (int)Util.dpToPx(getApplicationContext(), 8.0f));
			lp.setMargins((int)Util.dpToPx(getApplicationContext(), 4.0f), 0, (int)Util.dpToPx(getApplicationContext(), 4.0f), 0);
			vPage.setLayoutParams(lp);
			vPage.setBackgroundResource(R.drawable.circle_alpha);
			vgBottomPages.addView(vPage);
		}

		mCurrentPage = 0;
		setVgBottomPages(0);

		Util.sendGAScreenName(getApplication(), getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		mViewPager.removeOnPageChangeListener(viewPagerChangedListener);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		int resultCode = getResultCodeForStep1(getApplicationContext());
		// A positive stored code means a child screen ended the flow, so it becomes this
		// activity's result and the intro closes; otherwise the local user and baby data is
		// deleted on each resume.
		if(resultCode > 0)  {
			setResult(resultCode); // pop
			finish();
		} else {
			// 로컬 DB의 사용자 및 아기 데이터 삭제
			BackendApi.deleteUserAndBabyDatas(getApplicationContext(), true, false, false, false);
		}

		if (mViewPager != null)
			mViewPager.setCurrentItem(mCurrentPage);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Clearing here means a stored code lives only from onActivityResult to the following
		// stop, so it cannot finish a later visit to this screen.
		removeResultCodeForStep1(getApplicationContext());
		super.onStop();
	}
}
