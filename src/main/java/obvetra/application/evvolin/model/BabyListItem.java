/*
 * Wraps one BabyProfileResult for list and navigation-drawer display. Static helpers convert
 * gender codes ("M"/"F") and relation types ("mom", "dad", "sitter", "family") to and from
 * preference labels, drawable ids and localized strings. Instance methods derive per-user values
 * from the profile's relations: the current user's relation type, their diary permission, the
 * drawer caption and the allowed-relation count. Each value is cached in a field so later calls
 * skip the scan. setBabyProfileResult clears these caches together, and updateRelationCache clears
 * and then recomputes them. Gson serializes the annotated non-transient fields; the transient ones
 * are recomputed on demand.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.data.RelationProvider;

public class BabyListItem {
    /**
     * -1 also serves as the "not computed yet" sentinel for mAllowedRelationCount and
     * mDiffDayOfDueDate, and 0 marks an unknown weight.
     */
    public static final int BIRTH_WEIGHT_NOT_SETTING = -1;
    public static final int BIRTH_WEIGHT_UNKNOWN = 0;

    @SerializedName("mDownloadedImageForIcon")
    private File mDownloadedImageForIcon;

    /**
     * Being transient, this is skipped by Gson despite the annotation, so after deserialization it
     * is rebuilt by getMyRelation. mMyDiaryPermission, by contrast, is restored from the stored
     * data.
     */
    @SerializedName("mMyRelation")
    private transient String mMyRelation = null;
    @SerializedName("mMyDiaryPermission")
    private String mMyDiaryPermission = null;
    private transient String mRelationForNavigationDrawer = null;

    /**
     * Stays -1 until getRelationCount(true) counts allowed relations and stores the result here.
     */
    @SerializedName("mAllowedRelationCount")
    private int mAllowedRelationCount = BIRTH_WEIGHT_NOT_SETTING;
    @SerializedName("mDiffDayOfDueDate")
    private int mDiffDayOfDueDate = BIRTH_WEIGHT_NOT_SETTING;
    @SerializedName("mBabyProfileResult")
    private BabyProfileResult mBabyProfileResult;

    public BabyListItem(BabyProfileResult babyProfileResult) {
        mBabyProfileResult = babyProfileResult;
    }

    /**
     * Leaves the profile null. The null-guarded getters then return null or defaults, but methods
     * such as getImageId and getMyRelation need the profile set first.
     */
    public BabyListItem() {
    }

    public String getBabyId() {
        if (mBabyProfileResult != null) {
            return mBabyProfileResult.get_id();
        }
        return null;
    }

    public String getBabyName() {
        if (mBabyProfileResult != null) {
            return mBabyProfileResult.getName();
        }
        return null;
    }

    public BabyProfileResult getBabyProfileResult() {
        return mBabyProfileResult;
    }


    /**
     * Matches the preference labels exactly (the values getBabySexForPref returns for "M" and
     * "F"). Null, empty or any other text yields 0, meaning no drawable.
     */
    public static int getBabySexDrawableForPref(String gender) {
        int result = 0;
        if (gender != null && gender.length() > 0) {
            if (gender.equals("남"))
                result = R.drawable.icon_boy;
            else if (gender.equals("여"))
                result = R.drawable.icon_girl;
        }
        return result;
    }

    /**
     * Case-insensitive, so "m" gives ic_boy. This differs from getBabySexDrawable only in using
     * the ic_ drawable set.
     */
    public static int getBabySexDrawableForStat(String gender) {
        int result = 0;
        if (gender != null && gender.length() > 0) {
            gender = gender.toUpperCase();
            if (gender.equals("M"))
                result = R.drawable.ic_boy;
            else if (gender.equals("F"))
                result = R.drawable.ic_girl;
        }
        return result;
    }

    public static int getBabySexDrawable(String gender) {
        int result = 0;
        if (gender != null && gender.length() > 0) {
            gender = gender.toUpperCase();
            if (gender.equals("M"))
                result = R.drawable.icon_boy;
            else if (gender.equals("F"))
                result = R.drawable.icon_girl;
        }
        return result;
    }

    /**
     * Null, empty or unrecognized codes fall back to the unknown label; "f" maps the same as "F".
     */
    public static String getBabySexForPref(String gender) {
        String result = "모름";
        if (gender != null && gender.length() > 0) {
            gender = gender.toUpperCase();
            if (gender.equals("M"))
                result = "남";
            else if (gender.equals("F"))
                result = "여";
        }
        return result;
    }

    public static String getBabySexString(Context context, String gender) {
        String result = context.getString(R.string.baby_sex_unknown);
        if (gender != null && gender.length() > 0) {
            gender = gender.toUpperCase();
            if (gender.equals("M"))
                result = context.getString(R.string.tr_generic_boyBaby);
            else if (gender.equals("F"))
                result = context.getString(R.string.tr_generic_girlBaby);
        }
        return result;
    }

    /**
     * The relation must be non-null here, unlike getRelationForScreen. Unknown types yield an
     * empty string.
     */
    public static String getRelationCaregiver(Context context, String relation) {
        if (relation.equals("mom")) {
            return context.getString(R.string.mom);
        } else if (relation.equals("dad")) {
            return context.getString(R.string.dad);
        } else if (relation.equals("sitter")) {
            return context.getString(R.string.sitter);
        } else if (relation.equals("family")) {
            return context.getString(R.string.family);
        }

        return "";
    }

    public static String getRelationForScreen(Context context, String gender) {
        if (gender != null) {
            if (gender.equals("mom")) {
                return context.getString(R.string.mom);
            } else if (gender.equals("dad")) {
                return context.getString(R.string.dad);
            } else if (gender.equals("sitter")) {
                return context.getString(R.string.sitter);
            } else if (gender.equals("family")) {
                return context.getString(R.string.family);
            }
        }

        return "";
    }

    /**
     * The reverse of getRelationForScreen, done by comparing against the localized strings, so it
     * only matches text produced in the current locale. No match returns an empty string.
     */
    public static String getRelationTypeFromScreen(Context context, String relation) {
        if (relation != null) {
            if (relation.equals(context.getString(R.string.mom))) {
                return "mom";
            } else if (relation.equals(context.getString(R.string.dad))) {
                return "dad";
            } else if (relation.equals(context.getString(R.string.sitter))) {
                return "sitter";
            } else if (relation.equals(context.getString(R.string.family))) {
                return "family";
            }
        }

        return "";
    }

    /**
     * The inverse of getBabySexForPref: the two preference labels map back to "M" and "F", and
     * anything else maps to "U".
     */
    public static String getBabySexFromPref(String gender) {
        String result = "U";
        if (gender != null && gender.length() > 0) {
            if (gender.equals("남"))
                result = "M";
            else if (gender.equals("여"))
                result = "F";
        }
        return result;
    }

    public static boolean isParent(String relation) {
        if ("mom".equals(relation))
            return true;
        else if ("dad".equals(relation))
            return true;
        return false;
    }

    /**
     * Formats the date with a four-digit year and dot separators, in the formatter's default time
     * zone.
     */
    public static String getBirthDateFormatForPref(long birthDateInCurrentTimezone) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
        return formatter.format(new Date(birthDateInCurrentTimezone));
    }

    /**
     * For example, 30 days between the birth date and now gives "(D+30)".
     */
    public static String getDDayForPref(long birthDateInCurrentTimezone) {
        long nCount = EvvoLinUtils.getDaysBetween(birthDateInCurrentTimezone, System.currentTimeMillis());
        return "(D+" + nCount + ")";
    }

    /**
     * For a born baby, this is the absolute gap between days since birth and days since the due
     * date, that is, how far the birth fell from the due date. Example: born 100 days ago and due
     * 90 days ago gives |100-90| = 10. A null or unborn profile gives -1.
     */
    public static int getDiffDayOfDueDate(BabyProfileResult babyProfile) {
        if (babyProfile == null)
            return BIRTH_WEIGHT_NOT_SETTING;

        if (babyProfile.isWas_born()) {
            long currentTime = System.currentTimeMillis();
            int days = (int) EvvoLinUtils.getDaysBetween(babyProfile.getBirthMillisInCurrentTimezone(), currentTime);
            int dueDays = (int) EvvoLinUtils.getDaysBetween(babyProfile.getDueDateMillisInCurrentTimezone(), currentTime);
            return Math.abs(days - dueDays);
        }

        return BIRTH_WEIGHT_NOT_SETTING;
    }

    /**
     * Counts days from the due date, adjusted by getGrowthDayForUI. A negative count is shown as
     * its absolute value with the "days ago" string, and both forms are wrapped in parentheses. An
     * unborn baby gives an empty string.
     */
    public static String getCoundOfDueDateForNavigationDrawer(Context context, BabyProfileResult babyProfile) {
        if (babyProfile.isWas_born()) {
            long d = EvvoLinUtils.getDaysBetween(babyProfile.getDueDateMillisInCurrentTimezone(), System.currentTimeMillis());
            int nCount = (int) d;
            SettingsUtil settingsUtil = SettingsUtil.getInstance();
            nCount = settingsUtil.getGrowthDayForUI(nCount);
            if (nCount < 0)
                return "(" + context.getString(R.string.n_days_ago, Math.abs(nCount)) + ")";
            return "(" + context.getString(R.string.n_days, nCount) + ")";
        } else
            return "";
    }

    /**
     * A born baby counts from the birth date without parentheses. An unborn baby counts from the
     * due date, and only the non-negative case is wrapped in parentheses.
     */
    public static String getCountOfDateForNavigationDrawer(Context context, BabyProfileResult babyProfile) {
        if (babyProfile.isWas_born()) {
            long d = EvvoLinUtils.getDaysBetween(babyProfile.getBirthMillisInCurrentTimezone(), System.currentTimeMillis());
            int nCount = (int) d;
            SettingsUtil settingsUtil = SettingsUtil.getInstance();
            nCount = settingsUtil.getGrowthDayForUI(nCount);
            if (nCount < 0)
                return context.getString(R.string.n_days_ago, Math.abs(nCount));
            return context.getString(R.string.n_days, nCount);
        } else {
            long d = EvvoLinUtils.getDaysBetween(babyProfile.getDueDateMillisInCurrentTimezone(), System.currentTimeMillis());
            int nCount = (int) d;
            SettingsUtil settingsUtil = SettingsUtil.getInstance();
            nCount = settingsUtil.getGrowthDayForUI(nCount);
            if (nCount < 0) {
                return context.getString(R.string.n_days_ago, Math.abs(nCount));
            }

            return "(" + context.getString(R.string.n_days, nCount) + ")";
        }
    }

    public String getBabySexString(Context context) {
        return BabyListItem.getBabySexString(context, mBabyProfileResult.getGender());
    }

    public int getBabySexDrawable() {
        return BabyListItem.getBabySexDrawable(mBabyProfileResult.getGender());
    }

    /**
     * Scans linearly and returns the first relation whose user id matches, or null. The profile
     * and its relations array must be non-null.
     */
    public Relation getRelationForUserId(String userId) {
        Relation[] relations = getBabyProfileResult().getRelations();

        for (Relation r : relations) {
            if (r.getUser_oid().equals(userId)) {
                return r;
            }
        }
        return null;
    }

    public String getRelationForScreen(Context context) {
        return BabyListItem.getRelationForScreen(context, getMyRelation());
    }

    /**
     * result > 0 on its own already excludes both sentinels, -1 and 0.
     */
    public boolean isBirthWeightSet() {
        float result = getBirthWeight();
        return result > 0 && result != BIRTH_WEIGHT_NOT_SETTING && result != BIRTH_WEIGHT_UNKNOWN;
    }

    /**
     * Resets the cached due-date difference to the -1 sentinel.
     */
    public void clearDiffDayOfDueDate(int diffDay) {
        mDiffDayOfDueDate = BIRTH_WEIGHT_NOT_SETTING;
    }

    public float getBirthWeight() {
        if (mBabyProfileResult != null) {
            return mBabyProfileResult.getGrowthDataWeight();
        }
        return BIRTH_WEIGHT_UNKNOWN;
    }

    public void setBirthWeight(float weight, String unit) {
        if (mBabyProfileResult != null) {
            mBabyProfileResult.setGrowthDataWeight(weight, unit);
        }
    }

    public String getBirthWeightUnit() {
        if (mBabyProfileResult != null) {
            return mBabyProfileResult.getGrowthDataWeightUnit();
        }
        return null;
    }

    /**
     * Uses the first image's id, or null when the array is null or empty.
     */
    public String getImageId() {
        String imageId;

        Image[] images = mBabyProfileResult.getImages();
        if (images != null && images.length > 0)
            imageId = images[0].get_id();
        else
            imageId = null;

        return imageId;
    }

    /**
     * A null status counts as false.
     */
    public boolean hasUnlockCaregiverRole() {
        Boolean unlockCaregiverStatus = mBabyProfileResult.getUnlock_caregiver_status();
        return (unlockCaregiverStatus != null && unlockCaregiverStatus) ? true : false;
    }

    public void setDownloadedImageForIcon(File imageForCache) {
        mDownloadedImageForIcon = imageForCache;
    }

    public File getDownloadedImageForIcon() {
        return mDownloadedImageForIcon;
    }

    /**
     * Requires both a remembered file and that it still exists on disk, since cached files can be
     * removed after being set.
     */
    public boolean isImageAvailable() {
        return mDownloadedImageForIcon != null && mDownloadedImageForIcon.exists();
    }

    /**
     * Every derived cache is cleared, so the next getter call rescans the new profile's relations.
     */
    public void setBabyProfileResult(BabyProfileResult babyProfile) {
        mBabyProfileResult = babyProfile;
        mMyRelation = null;
        mMyDiaryPermission = null;
        mRelationForNavigationDrawer = null;
        mAllowedRelationCount = BIRTH_WEIGHT_NOT_SETTING;
        mDiffDayOfDueDate = BIRTH_WEIGHT_NOT_SETTING;
    }

    public void updateRelationCache(Context ctx) {
        updateRelationCache(ctx, User.getCurrentUserFromCache());
    }

    /**
     * Clears the caches and then calls each getter to fill them again.
     * getRelationForNavigationDrawer runs first and also sets mMyRelation, so getMyRelation
     * usually returns it without another scan. Setting the count to -1 forces
     * getRelationCount(true) to recount.
     */
    public void updateRelationCache(Context ctx, UserProfile myProfile) {
        mRelationForNavigationDrawer = null;
        mMyRelation = null;
        mMyDiaryPermission = null;
        mAllowedRelationCount = -1;

        getRelationForNavigationDrawer(ctx, myProfile);
        getMyRelation();
        getMyDiaryPermission();
        getRelationCount(true);
    }

    public String getRelationForNavigationDrawer(Context ctx) {
        return getRelationForNavigationDrawer(ctx, User.getCurrentUserFromCache());
    }

    /**
     * An empty cached string counts as uncached. Entries for the current user supply the type and
     * name; only other users' allowed entries are counted. Example: the user is "mom" with an
     * empty name and two other allowed relations, giving the localized mom string plus the
     * relation-count text for 2. If several entries match the user, the last one wins. The
     * userProfile must be non-null whenever relations exist.
     */
    private String getRelationForNavigationDrawer(Context context, UserProfile userProfile) {
        if (!TextUtils.isEmpty(mRelationForNavigationDrawer))
            return mRelationForNavigationDrawer;

        mRelationForNavigationDrawer = context.getResources().getString(R.string.no_information);

        Relation[] relations = mBabyProfileResult.getRelations();

        if (relations != null && relations.length >= 1) {
            String relationName = "";
            int cnt = 0;
            String relationType = "";
            String myUserId = userProfile.get_id();

            for (Relation relation : relations) {
                if (relation.getUser_oid().equals(myUserId)) {
                    relationType = relation.getType();
                    relationName = relation.getName();
                } else {
                    if (relation.isAllowed()) {
                        cnt++;
                    }
                }
            }

            if (!TextUtils.isEmpty(relationType))
                mMyRelation = relationType;

            // The current user is excluded from cnt, so zero means no other allowed relation
            // exists.
            if (cnt <= 0) {
                mRelationForNavigationDrawer = context.getString(R.string.only_one_relationcount);
            } else {
                // When the user's relation has no name, the localized label for their type is used
                // instead. An unknown type leaves the name empty.
                if (TextUtils.isEmpty(relationName)) {
                    if ("mom".equals(mMyRelation)) {
                        relationName = context.getString(R.string.mom);
                    } else if ("dad".equals(mMyRelation)) {
                        relationName = context.getString(R.string.dad);
                    } else if ("sitter".equals(mMyRelation)) {
                        relationName = context.getString(R.string.sitter);
                    } else if ("family".equals(mMyRelation)) {
                        relationName = context.getString(R.string.family);
                    }
                }

                String g = context.getString(R.string.etc_relationcount, cnt);

                mRelationForNavigationDrawer = relationName + " " + g;
            }

        } else {
            mRelationForNavigationDrawer = context.getResources().getString(R.string.no_information);
        }

        return mRelationForNavigationDrawer;
    }

    /**
     * The last matching relation wins. When the user has no matching relation the field stays
     * null, so each call rescans. This relies on a non-null cached current user.
     */
    public String getMyRelation() {
        if (!TextUtils.isEmpty(mMyRelation))
            return mMyRelation;

        Relation[] relations = mBabyProfileResult.getRelations();

        if (relations != null) {
            String myUserId = User.getCurrentUserFromCache().get_id();
            for (Relation relation : relations) {
                if (relation.getUser_oid().equals(myUserId)) {
                    mMyRelation = relation.getType();
                }
            }
        }

        return mMyRelation;
    }

    /**
     * Resolves the permission through RelationProvider for the user's last matching relation. A
     * null or empty result is not cached, so the scan repeats on the next call.
     */
    public String getMyDiaryPermission() {
        if (!TextUtils.isEmpty(mMyDiaryPermission))
            return mMyDiaryPermission;

        Relation[] relations = mBabyProfileResult.getRelations();

        if (relations != null) {
            String myUserId = User.getCurrentUserFromCache().get_id();
            for (Relation relation : relations) {
                if (relation.getUser_oid().equals(myUserId)) {
                    mMyDiaryPermission = RelationProvider.getDiaryPermission(relation);
                }
            }
        }

        return mMyDiaryPermission;
    }

    public boolean isParent() {
        return BabyListItem.isParent(getMyRelation());
    }

    /**
     * 전체 관련자 수를 돌려줍니다.
     * allowed가 true이면 허가된 관련자만 세고 그 값을 캐시합니다.
     */
    public int getRelationCount(boolean allowed) {
        // Only the allowed count is cached. The total count is recomputed on every call.
        if (allowed && mAllowedRelationCount >= 0)
            return mAllowedRelationCount;

        // A missing profile or relations array caches 0 for the allowed count, even when the total
        // count was requested.
        if (mBabyProfileResult == null || mBabyProfileResult.getRelations() == null) {
            mAllowedRelationCount = 0;
            return 0;
        }

        if (!allowed) {
            return mBabyProfileResult.getRelations().length;
        }

        // Unlike the drawer caption, this count includes the current user's own relation if it is
        // allowed.
        int cnt = 0;
        Relation[] relations = mBabyProfileResult.getRelations();
        for (Relation relation : relations) {
            if (relation.isAllowed()) {
                cnt++;
            }
        }
        mAllowedRelationCount = cnt;

        return mAllowedRelationCount;
    }

    /**
     * 관련자가 두 명 이상 있습니까?
     */
    public boolean isMultiRelation(boolean allowed) {
        // For example, the user plus one other allowed relation gives 2, which is true; the user
        // alone gives false.
        return getRelationCount(allowed) > 1;
    }
}
