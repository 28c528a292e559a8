/*
 * Keeps the app's baby list and the selected baby id in a singleton, mirrored into
 * SharedPreferences as Gson JSON under PREF_KEY_BABY_LIST_ITEMS and PREF_KEY_CURRENT_BABY_ID.
 * refresh replaces the whole list from User.getBabyList, while refreshBaby fetches one profile and
 * merges it; both pass through setBabyListItems, which sorts by date and repairs the current id,
 * then download icon images, persist the list and may notify listeners. updateFromCache rebuilds
 * the in-memory state from the stored JSON. Listener callbacks run on whichever thread made the
 * change, often a background thread.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.model.BabyListItem;

public class BabyListManager {

    public static final String TAG = "BabyListManager";

    private static Context mCtx = null;
    private static SharedPreferences mPref = null;
    private static BabyListManager sInstance = null;
    /**
     * Null until a cache or backend list is loaded; most readers treat null as "no babies", and it
     * may be replaced wholesale by setBabyListItems.
     */
    private ArrayList<BabyListItem> mBabyListItems;
    /**
     * Persisted under PREF_KEY_CURRENT_BABY_ID by setCurrentBabyId and reloaded by
     * updateFromCache.
     */
    private String mCurrentBabyId;
    /**
     * Listeners are static and shared by every instance. Notifications run on whatever thread
     * triggers them. Notifications iterate over a copy of the list, so a listener may register or
     * unregister from inside its callback.
     */
    private static ArrayList<onChangedBabyListListener> mListeners = new ArrayList<>();

    public static final String PREF_KEY_CURRENT_BABY_ID = "pref_key_current_baby_id";
    public static final String PREF_KEY_BABY_LIST_ITEMS = "pref_key_baby_list_items";

    /**
     * Removes only the stored JSON; the in-memory list and listeners are left untouched, and apply
     * writes to disk asynchronously.
     */
    public static void clearBabyListItemToStore() {
        BackendApi.getSharedPreferences().edit().remove(
                BabyListManager.PREF_KEY_BABY_LIST_ITEMS).apply();
    }

    public static void clearCurrentBabyListItemToStore() {
        BackendApi.getSharedPreferences().edit().remove(
                BabyListManager.PREF_KEY_CURRENT_BABY_ID).apply();
    }

    /**
     * Writes the entire list each time, so the stored JSON always mirrors mBabyListItems after
     * every change that calls it.
     */
    private void putBabyListItemsToStore() {
        // List<BabyListItem>の型情報を取得する
        Type type = new TypeToken<List<BabyListItem>>() {
        }.getType();
        Gson gson = new Gson();
        String babyListItemsString = gson.toJson(mBabyListItems, type);
        BackendApi.getSharedPreferences().edit().putString(
                BabyListManager.PREF_KEY_BABY_LIST_ITEMS,
                babyListItemsString).apply();
        Log.d(TAG, "putBabyListItemsToStore: " + babyListItemsString);
    }

    public interface onChangedBabyListListener {

        public void onChangedBabyList();

        public void onChangedCurrentBaby();
    }

    /**
     * Returns null, after logging, if init has not run yet.
     */
    public static synchronized BabyListManager getInstance() {
        if (sInstance == null)
            Log.e(TAG, "getInstance() failed!!!");
        return sInstance;
    }

    public static synchronized void init(Context ctx) {
        // Repeated calls are ignored, so the first context is kept in the static mCtx.
        if (sInstance == null) {
            sInstance = new BabyListManager(ctx);

        }
    }

    private BabyListManager(Context ctx) {
        mCtx = ctx;
        mPref = BackendApi.getSharedPreferences();
        // Loading the cache here makes the last known list available before any network call;
        // since the list starts null, any stored non-null list triggers onChangedBabyList at
        // construction.
        updateFromCache();
    }

    /**
     * The old list object is emptied in place, so references previously returned by
     * getBabyListItems also become empty; no listener is notified.
     */
    public void clear() {
        this.mCurrentBabyId = null;
        if (this.mBabyListItems != null) this.mBabyListItems.clear();
        clearBabyListItemToStore();
        clearCurrentBabyListItemToStore();
    }

    /**
     * Reads both stored values and replaces the in-memory state; a missing JSON key sets the list
     * to null.
     */
    public void updateFromCache() {
        ArrayList<BabyListItem> befBabyListItems = mBabyListItems;
        this.mCurrentBabyId = BackendApi.getStringFromStore(PREF_KEY_CURRENT_BABY_ID);
        String babyListItemsString = mPref.getString(PREF_KEY_BABY_LIST_ITEMS, null);
        if (babyListItemsString == null) {
            mBabyListItems = null;
        } else {
            // JSON文字列をList<BabyListItem>に変換する
            Log.d(TAG, "babyListItemsString=" + babyListItemsString);
            // List<BabyListItem>の型情報を取得する
            Type type = new TypeToken<List<BabyListItem>>() {
            }.getType();
            Gson gson = new Gson();
            this.mBabyListItems = gson.fromJson(babyListItemsString, type);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<BabyListItem>>() {
        }.getType();
        // Change is detected by comparing serialized JSON; Gson writes a null list as "null", so
        // null to null sends nothing, while any field difference fires onChangedBabyList. A
        // changed current id alone does not notify.
        String befObjString = gson.toJson(befBabyListItems, type);
        String objString = gson.toJson(mBabyListItems, type);
        if (!befObjString.equals(objString)) {
            notifyChangeListener();
        }
    }

    public String getCurrentBabyId() {
        return this.mCurrentBabyId;
    }

    public BabyListItem getCurrentBabyListItem() {
        return getBabyListItem(mCurrentBabyId);
    }

    /**
     * Null and empty lists both count as having no babies.
     */
    public boolean isExistBabies() {
        if (this.mBabyListItems == null) {
            return false;
        } else if (this.mBabyListItems.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMaxBabies() {
        if (this.mBabyListItems == null) {
            return false;
        } else if (this.mBabyListItems.size() >= mCtx.getResources().getInteger(R.integer.max_baby)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * True when every item that has images has its first image's file present in the download
     * directory; items with no result or no images are skipped, so an empty list returns true and
     * a null list false.
     */
    public boolean isImageDownloaded() {
        if (mBabyListItems == null) {
            return false;
        }
        for (BabyListItem mBabyListItem : mBabyListItems) {
            BabyProfileResult result = mBabyListItem.getBabyProfileResult();
            if (result == null) continue;
            Image[] images = result.getImages();
            if(images != null && images.length > 0){
                File file = new File(
                        ImageApi.getBabyImageDownloadDirectoryPath(),
                        ImageApi.getImageFileName(images[0].get_id()));
                if(!file.exists()){
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * 同期時の情報をキャッシュします
     * @param value
     */
    public void putTimestamp(String id,double value) {
        // Lookup uses no first-baby fallback, so an unknown id changes nothing; on a match the
        // whole list is persisted again.
        if(this.mBabyListItems == null) return;
        BabyListItem item = getBabyListItem(id, false);
        if(item == null) return;
        item.getBabyProfileResult().setTimestamp(value);
        putBabyListItemsToStore();
    }

    public double getTimestamp(String id) {
        // Returns 0 when the list is null or the id is unknown.
        if(this.mBabyListItems == null) return 0;
        BabyListItem item = getBabyListItem(id, false);
        if(item == null) return 0;
        return item.getBabyProfileResult().getTimestamp();

    }

    public boolean isNeedCheckRecent(String babyId){
        BabyListItem mBabyListItem = getBabyListItem(babyId, false);
        if(mBabyListItem != null){
            // Unknown ids return false; known ones defer to the item's isMultiRelation(true).
            return mBabyListItem.isMultiRelation(true);
        }else{
            return false;
        }
    }

    /**
     * 指定したbabyIdの情報を最新状態にする。変更を通知する場合はnotifyをtrueにすること
     *
     * @param babyId
     * @param notify 変更通知をするかどうか
     */
    public BackendResult<BabyProfileResult> refreshBaby(String babyId,
                                                       boolean notify) {
        // On failure the cached list is left unchanged and the backend result is still returned to
        // the caller.
        BackendResult<BabyProfileResult> result = Baby.getBabyProfile(babyId);
        if (result.isOk()) {
            Log.d(TAG, "Success: get BabyProfile(id=" + babyId + ")");
            BabyProfileResult data = result.getData();
            BabyListItem updateItem = new BabyListItem(data.copyObject());
            updateItem.updateRelationCache(mCtx);
            // With no list yet the fetched item becomes the only entry, skipping the sort and
            // current-id repair done by setBabyListItems.
            if (this.mBabyListItems == null) {
                this.mBabyListItems = new ArrayList<>();
                this.mBabyListItems.add(updateItem);
            } else {
                // The new item goes first and any old entry with the same id is dropped; this copy
                // must be built before setBabyListItems, which clears the old list object.
                ArrayList<BabyListItem> newDataList = new ArrayList<>();
                newDataList.add(updateItem);
                for (int i = 0; i < this.mBabyListItems.size(); i++) {
                    BabyListItem item = this.mBabyListItems.get(i);
                    if (!item.getBabyId().equals(updateItem.getBabyId())) {
                        newDataList.add(item);
                    }
                }
                this.setBabyListItems(newDataList);
            }
            // Only this baby's icon is fetched; the download directory is not wiped here.
            downloadImage(updateItem);
            putBabyListItemsToStore();
            if (notify)
                notifyChangeListener();

        } else {
            // Server処理エラー
            Log.e(TAG, "baby list refresh error: "
                    + result.getBackendError().getMessage());
        }
        return result;
    }

    /**
     * callback.done runs on the worker thread after refresh, whether the request succeeded or not.
     */
    public void refreshInBackground(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                refresh();
                callback.done();
            }
        }).start();
    }

    public BackendResult<BabyProfileResult[]> refresh() {
        return refresh(true);
    }

    public BackendResult<BabyProfileResult[]> refresh(boolean notify) {
        // A success replaces the whole list; on failure the cache stays as it was and the error is
        // only logged.
        BackendResult<BabyProfileResult[]> result = User.getBabyList();
        if (result.isOk()) {
            // Baby List取得成功
            BabyProfileResult[] data = result.getData(); // 取得したBaby List
            ArrayList<BabyProfileResult> resultList = new ArrayList<>(
                    Arrays.asList(data));
            // An empty server list yields null here, which setBabyListItems turns into an empty
            // list while leaving the current id unchanged and downloading nothing.
            ArrayList<BabyListItem> babyListItems = getBabyListItemsFromBabyProfileResultList(resultList);
            setBabyListItemsAndDownloadImage(babyListItems); // 画像もダウンロードする
            putBabyListItemsToStore();
            if (notify)
                notifyChangeListener();
        } else {
            // Server処理エラー
            Log.e(TAG,
                    "baby list refresh error: "
                            + result.getBackendError().getMessage());
        }
        return result;
    }

    /**
     * Every file in the download directory is deleted first, then the first image of each item is
     * fetched in small size; a failed download is logged and the item keeps no new icon.
     */
    public synchronized void downloadImage(){
        if(this.mBabyListItems == null) return;

        // 前に保存されたイメージをすべて削除
        Util.deleteAllFiles(new File(ImageApi.getBabyImageDownloadDirectoryPath()),false);
        // イメージダウンロード
        for(BabyListItem item:mBabyListItems){
            Image[] images = item.getBabyProfileResult().getImages();
            if(images!= null && images.length > 0){
                // 画像をダウンロードする
                BackendResult<File> bResult = ImageApi.downloadBabyProfileImage(images[0].get_id(), Image.SIZE_TYPE_SMALL);
                if(bResult.isOk()){
                    // ダウンロードした画像をアイコン表示するためセット
                    item.setDownloadedImageForIcon(bResult.getData());
                    Log.d(TAG,"set downloadImage: " + bResult.getData().getAbsolutePath());
                }else{
                    Log.e(TAG,"download error for profile image");
                }
            }
        }
    }

    /**
     * Unlike the no-argument version, this neither clears the directory nor loops; the item is
     * processed even if it is not in the list, but nothing is done while the list is null.
     */
    public synchronized void downloadImage(BabyListItem item){
        if(this.mBabyListItems == null) return;

        String babyId = item.getBabyId();

        Log.d(TAG,"downloadImage("+babyId+")");

        // イメージダウンロード

        Image[] images = item.getBabyProfileResult().getImages();
        if(images!= null && images.length > 0){
            // 画像をダウンロードする
            BackendResult<File> bResult = ImageApi.downloadBabyProfileImage(images[0].get_id(), Image.SIZE_TYPE_SMALL);
            if(bResult.isOk()){
                // ダウンロードした画像をアイコン表示するためセット
                item.setDownloadedImageForIcon(bResult.getData());
                Log.d(TAG,"set downloadImage: " + bResult.getData().getAbsolutePath());
            }else{
                Log.e(TAG,"download error for profile image");
            }
        }

        Log.d(TAG,"downloadImage("+babyId+") fiinished!");
    }

    /**
     * Returns the live list, not a copy, and may return null.
     */
    public ArrayList<BabyListItem> getBabyListItems() {
        return mBabyListItems;
    }

    /**
     * Returns the new size; the previous list object is cleared in place before being replaced, so
     * earlier holders of it see it empty.
     */
    public int setBabyListItems(ArrayList<BabyListItem> items) {
        if (this.mBabyListItems != null)
            this.mBabyListItems.clear();
        this.mBabyListItems = items;
        int result = 0;
        if (items == null) {
            this.mBabyListItems = new ArrayList<>();
            return result;
        }
        if ((result = items.size()) > 0) {
            // Sorts ascending by the birthday, or the due date when no birthday is set, parsed as
            // a long. Example: A with birthday "200" and B with only due date "150" puts B first.
            // A missing result, a null date or a non-numeric date makes the comparison return -1.
            Collections.sort(items, new Comparator<BabyListItem>() {

                @Override
                public int compare(BabyListItem objL, BabyListItem objR) {
                    BabyProfileResult babyProfileResultA = objL
                            .getBabyProfileResult();
                    BabyProfileResult babyProfileResultB = objR
                            .getBabyProfileResult();
                    if (babyProfileResultA != null && babyProfileResultB != null) {
                        String date1 = babyProfileResultA.getBirthday() != null ? babyProfileResultA
                                .getBirthday() : babyProfileResultA.getDue_date() != null ? babyProfileResultA
                                .getDue_date() : null;
                        String date2 = babyProfileResultB.getBirthday() != null ? babyProfileResultB
                                .getBirthday() : babyProfileResultB.getDue_date() != null ? babyProfileResultB
                                .getDue_date() : null;
                        Log.d(TAG, "date1=" + date1 + ", date2=" + date2);
                        try {
                            long dateNum1 = Long.parseLong(date1);
                            long dateNum2 = Long.parseLong(date2);
                            Log.d(TAG, "dateNum1=" + dateNum1 + ", dateNum2="
                                    + dateNum2);
                            if (dateNum1 < dateNum2) {
                                // 昇順にするため
                                return -1;
                            } else if (dateNum1 > dateNum2) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG,
                                    "Error while converting date string to long value!");
                            return -1;
                        }
                    } else {
                        Log.e(TAG, "data error (null)");
                        return -1;
                    }
                }
            });
        }

        // mCurrentBabyIdがitemsにあるかを判定
        String defaultBabyId = null;
        boolean hasCurrentBabyId = false;
        for (BabyListItem item : this.mBabyListItems) {
            if(defaultBabyId == null) {
                defaultBabyId = item.getBabyId();
            }
            // With no current id there is nothing to match, so the loop stops after recording the
            // first item's id.
            if (mCurrentBabyId == null)
                break;
            if (mCurrentBabyId.equals(item.getBabyId())) {
                hasCurrentBabyId = true;
            }
        }
        if (mCurrentBabyId == null || !hasCurrentBabyId) {
            Log.d(TAG, "set default BabyId to " + defaultBabyId);
            this.setCurrentBabyId(defaultBabyId);
        }
        return result;
    }

    /**
     * 指定されたBabyListItemのBabyId同期＋イメージ同期を行う
     *
     * @param items
     */
    public synchronized void setBabyListItemsAndDownloadImage(ArrayList<BabyListItem> items) {
        // Images are downloaded only when the new list is non-empty; the method is synchronized
        // with both downloadImage variants on this instance.
        if (this.setBabyListItems(items) > 0) {
            this.downloadImage(); // 画像もダウンロードしておく
        }
    }


    /**
     * Returns null for null or empty input. Each input result's timestamp is set to its updated_at
     * before the copy, so the caller's objects are modified too.
     */
    public ArrayList<BabyListItem> getBabyListItemsFromBabyProfileResultList(
            ArrayList<BabyProfileResult> objects) {
        ArrayList<BabyListItem> items = null;
        if (objects != null && objects.size() > 0) {
            items = new ArrayList<>();
            for (BabyProfileResult object : objects) {
                object.setTimestamp(object.getUpdated_at());

                BabyListItem item = new BabyListItem(object.copyObject());
                item.updateRelationCache(mCtx);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Persists and notifies even when the id is unchanged; a null id is stored as well.
     */
    public void setCurrentBabyId(String babyId) {
        this.mCurrentBabyId = babyId;
        mPref.edit().putString(BabyListManager.PREF_KEY_CURRENT_BABY_ID,
                mCurrentBabyId).apply();
        notifyCurrentBabyListener();
    }

    public BabyListItem getBabyListItem(String babyId) {
        return getBabyListItem(babyId,true);
    }

    /**
     * With autoSetFirstBaby true an unknown id falls back to the first item; with false it returns
     * null. A null id or empty list returns null either way, and when ids repeat the last match
     * wins.
     */
    public BabyListItem getBabyListItem(String babyId,boolean autoSetFirstBaby) {
        BabyListItem item = null;
        boolean foundId = false;
        if (mBabyListItems != null && mBabyListItems.size() > 0 && babyId != null) {
            for (BabyListItem mBabyListItem : mBabyListItems) {
                if(autoSetFirstBaby) {
                    if(item == null) {
                        item = mBabyListItem;
                    }
                }
                if (babyId.equals(mBabyListItem.getBabyId())) {
                    item = mBabyListItem;
                    foundId = true;
                }
            }
        }
        if(!foundId &&autoSetFirstBaby) {
            Log.getStackTraceString(new Exception("Baby Not Found! Try to select other baby!"));
        }
        return item;
    }

    /**
     * Duplicate registrations are ignored; every access to mListeners locks on the list itself.
     */
    public void registChangeListener(onChangedBabyListListener l) {
        synchronized (mListeners) {
            if (!mListeners.contains(l))
                mListeners.add(l);
        }
    }

    public void unregistChangeListener(onChangedBabyListListener l) {
        synchronized (mListeners) {
            if (mListeners.contains(l))
                mListeners.remove(l);
        }
    }

    /**
     * Callbacks iterate this copy, in registration order, so they run without holding the lock.
     */
    private static ArrayList<onChangedBabyListListener> snapshotListeners() {
        synchronized (mListeners) {
            return new ArrayList<>(mListeners);
        }
    }

    public void notifyChangeListener() {
        if (mListeners == null || mListeners.size() <= 0)
            return;
        for (onChangedBabyListListener mListener : snapshotListeners()) {
            mListener.onChangedBabyList();
        }
    }

    public void notifyCurrentBabyListener() {
        if (mListeners == null || mListeners.size() <= 0)
            return;
        for (onChangedBabyListListener mListener : snapshotListeners()) {
            mListener.onChangedCurrentBaby();
        }
    }

    public static interface Callback {
        void done();
    }

    /**
     * キャッシュ中のユーザ情報で各BabyListItemのリレーションキャッシュを更新する
     * @param activity
     */
    public void updateRelationCache(Context activity) {
        // Uses the user cached by User rather than fetching one.
        updateRelationCache(activity,User.getCurrentUserFromCache());
    }


    /**
     * 指定したユーザ情報で各BabyListItemのリレーションキャッシュを更新する
     * @param activity
     * @param user
     */
    public void updateRelationCache(Context activity, UserProfile user){
        // Items are updated in place; nothing is persisted and no listener is notified.
        if (this.mBabyListItems == null) {
            return;
        }
        for (BabyListItem mBabyListItem : this.mBabyListItems) {
            mBabyListItem.updateRelationCache(activity,user);
        }
    }
}
