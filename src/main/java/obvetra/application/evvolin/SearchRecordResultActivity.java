/*
 * Shows search results handed over in an Intent extra, grouped into one section per day key and
 * ordered by the reverse of the key strings. getSearchRecordResultListFromIntent keeps only
 * DailyRecordItem entries from the extra. getSectionAdapter buckets them into a TreeMap keyed by a
 * day string and turns the map's values into the sections of a SearchRecordSectionAdapter on a
 * vertical list. The search-again button just finishes, returning to the search screen.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

import obvetra.application.evvolin.adapter.SearchRecordSectionAdapter;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.SearchRecordResultSection;

public class SearchRecordResultActivity extends BaseActivityWithToolbar {

	@SuppressWarnings("unused")
	private static final String TAG = "SearchRecordResultA";

	public static final String EXTRA_KEY_SEARCH_RECORD_RESULT_LIST = "extra_key_search_record_result_list";

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_search_records_result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.search_record_result);
		}

		Button searchAgain = (Button) findViewById(R.id.btSearchAgain);
		searchAgain.setOnClickListener( (view) -> {
			finish();
		});

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.search_result_list);
		LinearLayoutManager layout = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layout);
		recyclerView.setAdapter(getSectionAdapter(getSearchRecordResultListFromIntent(getIntent())));
	}

	private ArrayList<DailyRecordItem> getSearchRecordResultListFromIntent(Intent intent) {
		ArrayList<DailyRecordItem> item = new ArrayList<>();
		// A missing extra or one of another type yields an empty list, and any element that is not
		// a DailyRecordItem is skipped silently.
		Serializable serializable = intent.getSerializableExtra(EXTRA_KEY_SEARCH_RECORD_RESULT_LIST);
		if (serializable instanceof ArrayList<?>) {
			ArrayList<?> results = (ArrayList<?>) serializable;
			for (Object result : results) {
				if (result instanceof DailyRecordItem) {
					DailyRecordItem recordItem = (DailyRecordItem) result;
					item.add(recordItem);
				}
			}
		}
		return item;
	}

	private SearchRecordSectionAdapter getSectionAdapter(ArrayList<DailyRecordItem> searchResultList) {
		final Context context = getApplicationContext();
		// Multiplying by -1 reverses natural string order, so a key that compares greater is
		// placed first.
		final int NEWEST_FIRST = -1;
		final int sortOrder = NEWEST_FIRST;

		Comparator<String> comparator = new Comparator<String>() {
			// To sort newer days to top
			@Override
			public int compare(final String lhs, final String rhs) {
				int r = sortOrder * lhs.compareTo(rhs);
				return r;
			}
		};

		// daily
		SortedMap<String, SearchRecordResultSection> sortedSectionList = new TreeMap<>(comparator);
		for (DailyRecordItem daily : searchResultList) {
			// For getting same day section
			String key = EvvoLinUtils.getDateStringForKey(daily.getMillis());
			SearchRecordResultSection section;

			// Items for a day already present are appended in the order the search returned them.
			if (sortedSectionList.containsKey(key)) {
				SearchRecordResultSection oldSection = sortedSectionList.get(key);
				if (oldSection != null) {
					oldSection.getAllItemsInSection().add(daily);
				}
			} else {
				// The title pairs the long date with a day count computed from the birthday
				// calendar and the item time, and is built only from the first item seen for that
				// day.
				String sectionTitle = String.format("%1$s (%2$s)",
						EvvoLinUtils.getDayStringLongWithYear(context, daily.getMillis()),
						EvvoLinUtils.getDaysBasedOnTotalDaysString(context, BackendUtil.getBirthdayCalendar().getTimeInMillis(), daily.getMillis()));

				ArrayList<DailyRecordItem> sectionItems = new ArrayList<>();
				sectionItems.add(daily);
				section = new SearchRecordResultSection(sectionTitle, sectionItems);
				sortedSectionList.put(key, section);
			}
		}

		// values() iterates in comparator order, so the section list keeps the reversed key order.
		ArrayList<SearchRecordResultSection> sectionList = new ArrayList<>(sortedSectionList.values());

		return new SearchRecordSectionAdapter(context, sectionList);
	}

}
