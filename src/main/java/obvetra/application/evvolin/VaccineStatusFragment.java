/*
 * Shows the current baby's vaccine schedule as a list of group rows, each listing its vaccines
 * with one image button per shot whose icon reflects that shot's status. Vaccine items come from
 * mListProvider, either into a new adapter (setAdaptor) or into the existing one (updateList). The
 * adapter's setList buckets items by group id and orders the buckets by each group's first order
 * value through sortGroupKey. Each ViewHolder then builds one sub-row per vaccine id. Tapping a
 * shot opens a status dialog, and its edit action opens a change dialog only when mIsBirth is set;
 * the change is saved through the provider, and an "alarm" status triggers a confirmation popup.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.dialog.vaccine.VaccineStatusChangeDialog;
import obvetra.application.evvolin.dialog.vaccine.VaccineStatusViewDialog;

public class VaccineStatusFragment extends VaccineFragment {

    // Log tag
    private static final String TAG = "VaccineList";

    public static final String PREF = "evvolin_vaccine_pref";

    // RecyclerView
    private RecyclerView mRecyclerView;
    // Recycler Adapter
    private VaccineStatusAdapter mAdapter;

    /**
     * Placeholder view that setAdaptor and updateList show when the provider returns null or an
     * empty array, and hide otherwise.
     */
    private View mEmptyView;

    @Override
    public boolean allowBack() {
        // Back navigation is always permitted for this page.
        return true;
    }

    /**
     * Builds a new adapter instead of calling setList, because the adapter keeps the birth time it
     * was constructed with. initBirthdayInfo runs before setAdaptor, which reads mBirthCalendar
     * when it creates that adapter.
     */
    @Override
    public void onBabyChanged(String nBabyId)
    {
        mCurrentBabyId=nBabyId;
        initBirthdayInfo();
        showNoticeBabyInfoWarning();
        setAdaptor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SettingsUtil.initializeInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // -- inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.vaccine_list_fragment, container, false);

        // RecyclerView 설정.
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.vaccineRecycler);

        // 레이아웃 매니저 설정.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Auto-measure, disabled nested scrolling and a non-fixed size let the list's height
        // follow its content, which varies because each group row holds a different number of
        // vaccines.
        layoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);

        mEmptyView = mRootView.findViewById(R.id.EmptyData);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The provider is fetched lazily here and must exist before setAdaptor, which dereferences
        // it straight away.
        if (mListProvider == null) {
            mListProvider = VaccineListProvider.getInstance(getContext());
        }

        // Each resume replaces the adapter, so the list and birth time are reloaded whenever the
        // page returns to the foreground.
        setAdaptor();
    }


    /**
     * Reuses the current adapter through updateList, so it relies on setAdaptor having already run
     * from onResume or onBabyChanged.
     */
    @Override
    public void requstRefresh() {
        updateList();
    }

    /**
     * A null or empty list only toggles the empty view; the adapter is still built and attached,
     * and its setList turns null into zero rows.
     */
    private void setAdaptor() {
        // 백신 목록 가져오기
        VaccineListItem[] list = mListProvider.getVaccineList();

        // 표시
        if (list != null && list.length > 0) {

            mEmptyView.setVisibility(View.GONE);
        } else {

            mEmptyView.setVisibility(View.VISIBLE);
        }
        // RecyclerView 에 표시할 백신 목록 설정
        mAdapter = new VaccineStatusAdapter(this.getContext(), mBirthCalendar.getTimeInMillis(), list);
        // RecyclerView 에 Adapter 등록.
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * One bucket of vaccine items sharing a group id. Items keep their arrival order, and
     * firstOrder is taken from the item that created the bucket.
     */
    public class OrderVaccineGroup {
        String groupId;
        String groupName;
        int firstOrder;

        ArrayList<VaccineListItem> mItems;

        public OrderVaccineGroup(VaccineListItem item) {

            this.groupId = item.getGroup_id();
            this.groupName = item.getGroup_name();
            firstOrder = item.getOrder();

            mItems = new ArrayList<VaccineListItem>();
            mItems.add(item);
        }

        /**
         * Does not touch firstOrder, so a group is sorted by its first-seen item even if a later
         * item has a smaller order (items with orders 4 then 1 give firstOrder 4).
         */
        public void addItem(VaccineListItem item) {
                if (mItems == null) {
                    mItems = new ArrayList<VaccineListItem>();
                }
                mItems.add(item);
        }
    }


    /**
     * One-button notice confirming the alarm for the given item. OK only dismisses it, and the
     * time text follows the device's 24-hour setting.
     */
    private void showDialogOfSetAlarm(VaccineListItem item) {
        Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);

        dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);

        TextView mDialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView mDialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);

        String dtExpect = EvvoLinUtils.getDateTimeStringWithWeekDay(item.getAlarm_millis(), Util.is24Format(getContext()));
        String vaccineName = VaccineListItemHelper.getVaccineNameString(getContext(), item.getVaccine_name(),
                item.getIndex(), item.getTotal_index());

        mDialogTitle.setText(getString(R.string.vaccine_alarm_set_title));
        mDialogMsg.setText(getString(R.string.vaccine_add_alarm, vaccineName, dtExpect));


        Button buttonOk = (Button) dialog.findViewById(R.id.btOk_button);
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same empty-view handling as setAdaptor, but it refills the existing adapter, which keeps the
     * birth time it already holds.
     */
    private void updateList() {
        // 백신 목록 가져오기
        VaccineListItem[] list = mListProvider.getVaccineList();

        // 표시
        if (list != null && list.length > 0) {

            mEmptyView.setVisibility(View.GONE);
        } else {

            mEmptyView.setVisibility(View.VISIBLE);
        }
        mAdapter.setList(list);
    }

    /**
     * Returns the map's group ids sorted by firstOrder, ascending; for example, groups with
     * firstOrder 5 and 2 come back as [second, first]. Collections.sort is stable, so ties keep
     * the HashMap's iteration order, which is unspecified.
     */
    private List sortGroupKey(final HashMap map) {
        List keySet = new ArrayList();
        keySet.addAll(map.keySet());
        Collections.sort(keySet, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {

                OrderVaccineGroup item1 = (OrderVaccineGroup) map.get(o1);
                OrderVaccineGroup item2 = (OrderVaccineGroup) map.get(o2);

                int idx1 = item1.firstOrder;
                int idx2 = item2.firstOrder;

                // 그룹의 첫 순서 기준 오름차순
                return Integer.valueOf(idx1).compareTo(idx2);

            }
        });
        return keySet;
    }

    @Override
    public void onViewPagerResume() {
        super.onViewPagerResume();
    }

    /**
     * Adapter whose rows are whole OrderVaccineGroups rather than single vaccine items.
     */
    public class VaccineStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // 출생 시간
        private long mBirthMillis;
        private Context mCtx;
        private LayoutInflater mInflater;
        // 접종 목록
        private ArrayList<OrderVaccineGroup> mList;

        /**
         * A single listener instance shared by every shot button's status dialog, created once per
         * adapter.
         */
        private VaccineStatusViewDialog.OnViewClickListener mContextDialogClickListener;
        /**
         * Vaccine 배열을 초기화한다.
         */
        public VaccineStatusAdapter(Context pCtx, long pBirthMillis, VaccineListItem[] pList) {

            mCtx = pCtx;
            mBirthMillis = pBirthMillis;

            mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 상태 보기 다이얼로그에서 편집 클릭 시 작업을 정의하는 공통 Listener 인스턴스.
            mContextDialogClickListener = new VaccineStatusViewDialog.OnViewClickListener() {
                @Override
                public void onEdit(VaccineStatusViewDialog pDialog, VaccineListItem pItem) {

                    // Editing is allowed only when mIsBirth is set. Otherwise a toast is shown and
                    // the status dialog stays open.
                    if (mIsBirth) {
                        pDialog.closeDialog();
                        VaccineStatusChangeDialog vsc = new VaccineStatusChangeDialog(
                                VaccineStatusFragment.this.getActivity());
                        // When the change dialog finishes, it is dismissed first, then the changed
                        // item is saved under its own baby id, and the alarm notice appears only
                        // when the new status is exactly "alarm".
                        vsc.getDialog(pItem, mBirthMillis, new VaccineStatusChangeDialog.OnFinishListener() {
                            @Override
                            public void onFinished(Dialog sender, VaccineListItem chaged) {
                                // 닫기
                                sender.dismiss();
                                // 저장
                                mListProvider.updateVaccineStatus(chaged.getBaby_oid(), chaged);
                                // 알람지정 팝업
                                if ("alarm".equals(chaged.getStatus()))
                                    showDialogOfSetAlarm(chaged);
                            }
                        }).show();
                    }else
                    {
                            Util.showToast(
                                    getActivity(),
                                    mCtx.getString(R.string.fail_not_yet_born_update_vaccine),
                                    Toast.LENGTH_SHORT);
                    }
                }
            };

            // Runs last so that the inflater and listener already exist; setList also sends
            // notifyDataSetChanged.
            setList(pList);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
            // 항목 레이아웃을 inflate 하고 ViewHolder 를 생성한다.
            View itemView = mInflater.inflate(R.layout.list_item_vaccine_group_status, pParent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
            // RecyclerView의 항목에 필요한 항목들을 할당한다. ( getItem() 을 통해 항목 가져옴 )

            VaccineStatusAdapter.ViewHolder holder = (VaccineStatusAdapter.ViewHolder) pHolder;

            // The null check covers a null entry stored in the group list; it does not guard
            // against an out-of-range position.
            OrderVaccineGroup item = getItem(pPosition);
            if (item != null) {
                holder.setValue(item);
            }
        }



        /**
         * mList is never null after the constructor, so the null branch only matters while setList
         * has not yet run.
         */
        @Override
        public int getItemCount() {
            // 아이템 목록의 총 개수 리턴.
            return (mList == null) ? 0 : mList.size();
        }

        // 지정된 위치에 있는 항목을 반환한다.
        public OrderVaccineGroup getItem(int pIndex) {
            // There is no bounds check; positions are expected to come from RecyclerView within
            // getItemCount.
            return (mList.get(pIndex));
        }

        /**
         * Reuses the same list object, clearing it first. For items [g1 order 1, g2 order 3, g1
         * order 2], g1 gets two items and firstOrder 1, and g2 gets firstOrder 3, so the rows are
         * g1 then g2. A null input still notifies the adapter, which leaves zero rows.
         */
        public void setList(VaccineListItem[] pList) {

            if (mList == null) {
                mList = new ArrayList<>();
            } else {
                mList.clear();
            }
            if (pList != null) {

                // Keyed by group id; the HashMap gives no ordering, which is why sortGroupKey is
                // applied before the rows are filled.
                HashMap<String, OrderVaccineGroup> groups = new HashMap<String, OrderVaccineGroup>();
                for (VaccineListItem v : pList) {
                    // 백신 접종 그룹화
                    OrderVaccineGroup g = groups.get(v.getGroup_id());
                    if (g == null) {
                        g = new OrderVaccineGroup(v);
                        groups.put(g.groupId, g);
                    } else {
                        g.addItem(v);
                    }

                }


                // 순서정렬
                List keySet = sortGroupKey(groups);
                Iterator ki = keySet.iterator();
                while (ki.hasNext()) {
                    String key = (String)ki.next();
                    OrderVaccineGroup item = groups.get(key);
                    mList.add(item);
                }
            }
            // 관리중인 전체 목록이 바뀌었음을 반웅.
            notifyDataSetChanged();
        }

        /**
         * The id equals the position, so ids shift whenever setList reorders or changes the
         * groups.
         */
        @Override
        public long getItemId(int pPosition) {
            return pPosition;
        }



        /**
         * 1. ViewHolder 내부 클래스
         */
        public class ViewHolder extends RecyclerView.ViewHolder {


            /**
             * Group title, plus the container that receives one inflated sub-row per vaccine id.
             */
            private TextView tvGroupName;
            private LinearLayout lyVaccine;
            /**
             * Item layout에 존재하는 위젯들을 바인드한다.
             *
             * @param itemView
             */
            public ViewHolder(View itemView) {
                super(itemView);

                tvGroupName = (TextView)itemView.findViewById(R.id.tvGroupName);
                lyVaccine = (LinearLayout)itemView.findViewById(R.id.ly_vaccine);
            }

            /**
             * Adds a square button, sized from the vaccine_status_shot_icon_width dimension with 3
             * dp side margins, to the given shot container. The button is tagged with its item and
             * opens the status dialog using the adapter's shared listener. A null container adds
             * nothing.
             */
            public void addShotImageButton(View mainView, VaccineListItem item)
            {

                if (mainView != null) {
                    ImageButton ib = new ImageButton(mCtx, null, 0, R.style.VaccineShotStatusImageButton);
                    ib.setTag(item);
                    ib.setImageResource(VaccineListItemHelper.getStatusResId(mCtx, item.getStatus()));
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new VaccineStatusViewDialog(VaccineStatusFragment.this.getActivity())
                                    .getDialog(item, mBirthMillis, mContextDialogClickListener).show();
                        }
                    });

                    int wh = getResources().getDimensionPixelSize(R.dimen.vaccine_status_shot_icon_width);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wh,wh);
                    params.setMargins( (int) (Util.dpToPx(mCtx, 3)), 0, (int) (Util.dpToPx(mCtx, 3)), 0);
                    ib.setLayoutParams(params);

                    ((ViewGroup)mainView).addView(ib);

                }
            }

            /**
             * Necessary vaccine types get black titles; every other type gets grey.
             */
            public int getVaccineTitleTextColor(String pType)
            {
                if (VaccineListItem.isNecessary(pType))
                {
                    return getResources().getColor(R.color.textBlack);
                }else
                {
                    return getResources().getColor(R.color.textGrey);
                }
            }
            /**
             * 2. 단일 항목 뷰에 들어가는 데이터들을 설정.
             *
             * @param data
             */
            public void setValue(OrderVaccineGroup data) {

                tvGroupName.setText(data.groupName);
                // Holders are recycled, so sub-rows left from the previously bound group must be
                // removed before rebuilding.
                lyVaccine.removeAllViews();

                // Shots sharing a vaccine id reuse the sub-row found by that tag; two shots of one
                // vaccine give one titled sub-row with two buttons.
                for (VaccineListItem item : data.mItems) {
                    // flu_laiv 백신은 해당 연도 기간 시작 이후면 표시하지 않음
                    if ("flu_laiv".equals(item.getVaccine_id())) {
                        // A flu_laiv shot is skipped when the helper reports that this year's
                        // period has already started.
                        if (VaccineListItemHelper.isOverThisYearPeriodStart(mCtx, mBirthMillis, item))
                            continue;
                    }
                    // Searches the whole container subtree for the sub-row tagged with this
                    // vaccine id, including sub-rows created earlier in this same loop.
                    View mainView = lyVaccine.findViewWithTag(item.getVaccine_id());
                    if (mainView == null) {
                        // Inflated with a null parent, so the layout parameters on the XML root
                        // are not applied; addView gives the sub-row default parameters instead.
                        mainView = mInflater.inflate(R.layout.list_item_vaccine_shot_status, null,  false);
                        mainView.setTag(item.getVaccine_id());
                        TextView txt = ((ViewGroup)mainView).findViewById(R.id.tvVcTitle);
                        txt.setText(item.getVaccine_name());
                        txt.setTextColor(getVaccineTitleTextColor(item.getType()));
                        lyVaccine.addView(mainView);
                    }
                    // 접종 상태 추가
                    addShotImageButton(((ViewGroup) mainView).findViewById(R.id.lyShot), item);
                }

            }
        }
    }

}
