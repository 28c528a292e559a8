/*
 * Maps a relation's type or stored diary permission to one of three strings, no_permission,
 * read_only and writable, and turns those strings into booleans and localized titles or
 * descriptions. getDiaryPermission is the entry point for a Relation, and the Relation overloads
 * of isReadableDiary and isWriableDiary go through it.
 */
package obvetra.application.evvolin.data;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.Relation;

public class RelationProvider {

    /**
     * Any other scope, null included, gets no_permission.
     */
    public static String getDefaultRelationPermisson(String sharedScope) {
        if ("mom".equals(sharedScope) || "dad".equals(sharedScope)) {
            return "writable";
        }
        if ("family".equals(sharedScope)) {
            return "read_only";
        }
        return "no_permission";
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so either falls back to the default
     * derived from the relation type.
     */
    public static String getDiaryPermission(@NonNull Relation relation) {
        if (TextUtils.isEmpty(relation.getDiary_permission())) {
            return getDefaultRelationPermisson(relation.getType());
        }
        else {
            return relation.getDiary_permission();
        }
    }

    public static String getDiaryPermissionInfoString(Context c, String permission) {
        if ("writable".equals(permission)) {
            return c.getString(R.string.tr_profile_detailAccountPermissionInformationForDiaryWritable);
        }
        else if ("read_only".equals(permission)) {
            return c.getString(R.string.tr_profile_detailAccountPermissionInformationForDiaryReadOnly);
        }
        return c.getString(R.string.tr_profile_detailAccountPermissionInformationForDiaryNoPermission);
    }
    /**
     * Any value other than writable or read_only, null included, gets the no-permission title.
     */
    public static String getDiaryPermissionTitle(Context c, String permission) {
        if ("writable".equals(permission)) {
            return c.getString(R.string.tr_generic_diaryPermission_writable);
        }
        else if ("read_only".equals(permission)) {
            return c.getString(R.string.tr_generic_diaryPermission_readOnly);
        }
        return c.getString(R.string.tr_generic_diaryPermission_noPermission);
    }
    /**
     * The order matches getPermissions index for index, so a position chosen from these titles
     * selects the permission string at the same position.
     */
    public static String[] getPersmissionTitles(Context context) {
        String[] array = new String[3];
        array[0] = context.getString(R.string.tr_generic_diaryPermission_noPermission);
        array[1] = context.getString(R.string.tr_generic_diaryPermission_readOnly);
        array[2] = context.getString(R.string.tr_generic_diaryPermission_writable);
        return array;
    }
    public static boolean isChangeableShareScope(String sharedScope) {
        return "mom".equals(sharedScope) || "dad".equals(sharedScope);
    }

    public static boolean isReadableDiary(Relation relation) {
        return isReadableDiary(getDiaryPermission(relation));
    }

    public static boolean isWriableDiary(Relation relation) {
        return isWriableDiary(getDiaryPermission(relation));
    }

    /**
     * Any value other than exactly no_permission counts as readable, so an unknown string or null
     * returns true.
     */
    public static boolean isReadableDiary(String permission) {
        return !"no_permission".equals(permission);
    }

    public static boolean isWriableDiary(String permission) {
        return "writable".equals(permission);
    }

    public static String[] getPermissions(Context c) {
        return new String[]{
                "no_permission",
                "read_only",
                "writable",
        };
    }
}
