/*
 * Hosts a stack of thread fragments and also acts as the shared in-memory thread list those
 * fragments reach through ThreadListViewContract. Each pushed fragment uses its class name as both
 * tag and back-stack name, so the top of the stack can be found by tag. A back-stack listener
 * shows the ad banner again for every fragment except the detail view and passes the change on to
 * the active fragment. Methods that change the list call notifyChanged on the registered
 * observers, and the scroll target is kept as a thread id. Results from ThreadEditActivity either
 * patch one item in place or set the reload flag.
 */
package obvetra.application.evvolin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.data.thread.ThreadListChangeObserver;
import obvetra.application.evvolin.data.thread.ThreadListViewContract;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.dialog.thread.CommentEditDialog;
import obvetra.application.evvolin.dialog.thread.CommentReplyDialog;

public class ThreadActivity extends BaseActivity implements ThreadListViewContract{
    private final String TAG = "thread";
    /**
     * Shared list; getAllList hands out this same instance, so callers see later additions and
     * removals.
     */
    private List<ThreadList> mThreadList;
    /**
     * Kept as an id rather than an index so that getScrollPosition recomputes the index against
     * the current list.
     */
    private String mScrollPositionThreadId;
    /**
     * Created on the first registration; while null, notifyChanged does nothing.
     */
    private List<ThreadListChangeObserver> observerList;
     private FragmentManager.OnBackStackChangedListener mFragBackStackListener;

    /**
     * Set true by showFragment and by a RES_NEED_UPDATE edit result, false by RESULT_OK; read
     * through isNeedUpdateList.
     */
    private boolean isUpdate = false;

    @Override
    protected int getCurrentNavItemID() {
        return R.id.thread;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContents(R.layout.thread_activity);

        setAdsContainer(R.id.ads);

        mThreadList = new ArrayList<>();
        // Pops any leftover entries before the listener is attached, so this pop does not reach
        // it, and before the root fragment is installed.
        clearFragmentStack();
        mFragBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager()!=null) {
                    ThreadFragment fragment = getActiveFragment();
                    // Acts only on an attached fragment while the activity is alive, because the
                    // listener can still fire during teardown.
                    if (fragment!=null && !fragment.isDetached() && Util.isActivityAlive(ThreadActivity.this)) {
                        // The detail fragment keeps whatever banner visibility it already has.
                        if (!(fragment instanceof ThreadDetailFragment)) {
                            showAdBanner();
                        }
                        fragment.onBackStackChangedEvent();
                    }
                }
            }
        };
        getSupportFragmentManager().addOnBackStackChangedListener(mFragBackStackListener);

        showFragment();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate so the manager stops calling into a destroyed
        // activity.
        getSupportFragmentManager().removeOnBackStackChangedListener(mFragBackStackListener);
        super.onDestroy();
    }

    public ThreadFragment getActiveFragment(){
        // With an empty back stack, the root fragment was added by replace without a stack entry,
        // so it is found by scanning the attached fragments.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            for (Fragment frag : getSupportFragmentManager().getFragments()) {
                if (frag instanceof ThreadFragment)
                    return (ThreadFragment) frag;
            }
        }
        // Back-stack names equal fragment tags, because pushFragment uses the class name for both,
        // so the top entry's name finds the fragment.
        String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        return (ThreadFragment) this.getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void pushFragment(ThreadFragment frag, boolean withAnimation){
        pushFragment(frag, false, withAnimation);
    }

    public void pushFragment(@NonNull ThreadFragment frag, boolean isReplace, boolean withAnimation){
        // Skips pushing a second fragment of the same class as the top entry, e.g. a repeated tap
        // on a thread. getTopFragment returns null on an empty stack, so the root list fragment is
        // never compared here.
        ThreadFragment topFrag = getTopFragment(getSupportFragmentManager());
        if(topFrag != null && topFrag.getClass().getName().equals(frag.getClass().getName()))
            return;

        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        if(withAnimation){
            tran.setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit, R.anim.pop_enter, R.anim.pop_exit);
        }
        // The root is installed by replace with no back-stack entry, so a back press at the root
        // finishes the activity through doBackPressed.
        if(isReplace){
            tran.replace(R.id.fragment_area,frag,frag.getClass().getName());
        }else{
            tran.add(R.id.fragment_area,frag,frag.getClass().getName());

        }
        if(!isReplace) {
            tran.addToBackStack(frag.getClass().getName());
        }
        tran.commit();
    }

    /**
     * Unlike getActiveFragment, this returns null when the back stack is empty instead of scanning
     * the attached fragments.
     */
    private ThreadFragment getTopFragment(FragmentManager fragmentManager){
        int targetFragIndex = fragmentManager.getBackStackEntryCount() - 1;
        if(targetFragIndex < 0)
            return null;

        FragmentManager.BackStackEntry targetFragEntry = fragmentManager.getBackStackEntryAt(targetFragIndex);
        ThreadFragment topFrag = (ThreadFragment) fragmentManager.findFragmentByTag(targetFragEntry.getName());
        return topFrag;
    }

    public void showAdBanner(){
        findViewById(R.id.adArea).setVisibility(View.VISIBLE);
    }
    public void hideAdBanner(){
        findViewById(R.id.adArea).setVisibility(View.GONE);
    }

    public void clearFragmentStack(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        int targetFragIndex = fragmentManager.getBackStackEntryCount() - 1;
        if(targetFragIndex < 0)
            return;
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the immediate call
        // leaves the stack settled before the caller continues.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    public void doBackPressed(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }else{
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        // The active fragment gets the first chance; a true result means it consumed the back
        // press.
        ThreadFragment fragment = getActiveFragment();
        if(fragment!=null && fragment.doOnBackPressed()){
            return;
        }else{
            doBackPressed();
        }
    }

    @Override
    public void startNewThread(){
        showEditActivity(null);
    }

    @Override
    public void startDetailView(String id) {
        // Records the tapped thread's id before navigating, so getScrollPosition can later give
        // its current index.
        setScrollPosition(getIndex(id));
        showDetailFragment(id);
    }
    @Override
    public void startEditView(ThreadItem item){
        showEditActivity(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Other request codes are ignored.
        switch(requestCode){
            case ThreadEditActivity.REQUEST_CODE:
                // RESULT_OK patches the existing entry in place by id without a reload; RES_NEED_UPDATE flags
                // a full reload instead.
                switch(resultCode){
                    case RESULT_OK:
                        isUpdate = false;
                        // The edited item comes back as a serializable extra keyed by the
                        // ThreadItem class name; a missing extra leaves the list untouched.
                        ThreadItem editedItem = (ThreadItem) data.getSerializableExtra(ThreadItem.class.getName());
                        if(editedItem!=null){
                            setItem(editedItem);
                        }
                        break;
                    case ThreadEditActivity.RES_NEED_UPDATE:
                        isUpdate = true;
                        // Targets the first entry's id; on an empty list setScrollPosition ignores
                        // index 0 and keeps the old id.
                        setScrollPosition(0);
                        break;
                }
                break;
        }
    }

    @Override
    public void addList(ThreadList[] list){
        // Appends without checking ids, so duplicates can occur, and getItem then returns the
        // first match.
        mThreadList.addAll(Arrays.asList(list));
        notifyChanged();
    }
    @Override
    public void notifyChanged(){
        if(observerList==null)
            return;
        for(ThreadListChangeObserver observer:observerList){
            observer.notifyChanged();
        }
    }

    @Override
    public void removeItem(String id){
        ThreadList item = getItem(id);
        if(item!=null){
            mThreadList.remove(item);
            notifyChanged();
        }
    }

    @Override
    public int getIndex(String id){
        // A linear search by id. With no stored id, or after the thread is removed, the result is
        // -1.
        if(mThreadList!=null && mThreadList.size()>0){
            for(int i=0;i<mThreadList.size();i++){
                if(mThreadList.get(i).get_id().equals(id)){
                    return i;
                }
            }
        }
        return -1;
    }
    @Override
    public ThreadList getItem(String id){
        for(ThreadList item:mThreadList){
            if(item.get_id().equals(id)){
                return item;
            }
        }
        return null;
    }

    @Override
    public List<ThreadList> getAllList(){
        return mThreadList;
    }
    @Override
    public void setItem(ThreadItem item){
        // An id not present in the list is ignored, and no notification is sent.
        ThreadList targetItem = getItem(item.get_id());
        if(targetItem!=null){
            targetItem.set(item);
            notifyChanged();
        }
    }

    @Override
    public void clear(){
        mThreadList.clear();
        notifyChanged();
    }

    @Override
    public void registerObserver(ThreadListChangeObserver observer){
        if(observerList==null){
            observerList = new ArrayList<>();
        }
        // Registering the same observer twice has no effect, so it is notified once per change.
        if(!observerList.contains(observer)){
            observerList.add(observer);
        }
    }

    @Override
    public void unregisterObserver(ThreadListChangeObserver observer){
        if(observerList==null)
            return;
        if(observerList.contains(observer)){
            observerList.remove(observer);
        }
    }

    @Override
    public boolean isNeedUpdateList(){
        return isUpdate;
    }

    @Override
    public void setNeedUpdateList(boolean isUpdate){
        this.isUpdate = isUpdate;
    }

    @Override
    public int getScrollPosition(){
        // Recomputed on each call, e.g. after removeItem drops an earlier entry, a stored thread
        // at index 5 is reported at 4.
        return getIndex(mScrollPositionThreadId);
    }

    @Override
    public String getScrollPositionThreadId(){
        return mScrollPositionThreadId;
    }
    @Override
    public void setScrollPosition(int scrollPositionX) {
        // Out-of-range indexes are ignored: with 3 entries, -1 or 3 keep the previous id.
        if(mThreadList!=null && scrollPositionX >= 0 && mThreadList.size() > scrollPositionX)
            this.mScrollPositionThreadId = mThreadList.get(scrollPositionX).get_id();
    }
    @Override
    public void setScrollPosition(String id){
        this.mScrollPositionThreadId = id;
    }

    public void showFragment() {
        // Marks the list as needing a reload before the root list fragment is installed by
        // replace, with no back-stack entry.
        isUpdate = true;
        ThreadListFragment fragment = ThreadListFragment.newInstance(ThreadTagProvider.getInstance(),this);
        pushFragment(fragment, true, false);
    }

    public void showDetailFragment(String id) {
        // Pushed with animation and a back-stack entry, so back returns to the list.
        ThreadDetailFragment fragment = ThreadDetailFragment.newInstance(ThreadTagProvider.getInstance(),this, id);
        pushFragment(fragment, true);
    }

    public void showCommentListFragment(String id, boolean isComplex){
        ThreadCommentListFragment fragment = ThreadCommentListFragment.newInstance(id, isComplex);
        pushFragment(fragment,true);
    }

    public void showWriteCommentReplyFragment(List<CommentItem> list, CommentReplyDialog.OnSendFinishListener listener){

       // Shown as a dialog rather than a fragment, so it adds no back-stack entry and skips the
       // same-class check.
       new CommentReplyDialog(this)
               .caller(this)
               .setParentItem(list)
               .setFinishListener(listener).show();
    }

    public void showEditCommentFragment(CommentItem item, CommentEditDialog.OnSendFinishListener listener){
        new CommentEditDialog(this)
                .caller(this)
                .setItem(item)
                .setFinishListener(listener)
                .show();
    }

    public void showDialogFragment(DialogFragment fragment){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes an existing dialog with the same tag in the same transaction, so only one
        // instance shows. The null back-stack entry lets back dismiss it.
        Fragment prev = fm.findFragmentByTag(fragment.getClass().getName());
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        fragment.show(ft, fragment.getClass().getName());
    }

    public void showEditActivity(ThreadItem item){
        // A null item starts the editor for a new thread, as startNewThread does.
        ThreadEditActivity.callActivityForEditThread(this,item);
    }
}
