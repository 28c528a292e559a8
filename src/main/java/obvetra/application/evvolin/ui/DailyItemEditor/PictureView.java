/*
 * Manages a single picture for a daily record item. It shows either a thumbnail or, when there is
 * no picture, an add button, and offers a full-screen dialog to view, delete or replace the
 * picture. Two ImageInfo values are kept: the original, taken from the item's image id in init,
 * and a changed one that the caller sets after an image is picked. The view never picks or deletes
 * anything itself; it asks the ImageChangedListener, and the caller then uses the setters and
 * refresh. Server images are fetched through Glide with the stored access token sent as a cookie,
 * while local files are loaded from disk. init must run first, because loading and the dialog use
 * the activity it stores.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.model.ImageInfo;

public class PictureView extends LinearLayout {
    private static final String TAG = "PictureView";

    private Activity mActivity;
    private ImageChangedListener mListener;
    private ImageInfo mOriginalImageInfo; // image info of original DailyRecordItem
    private ImageInfo mChangedImageInfo; // image info which is set from Picker

    private ImageButton btPicture;
    private ImageView ivPicture;

    View.OnClickListener mShowPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showPictureDialog();
        }
    };

    /**
     * Tapping the add button only asks the listener to start a pick. The result comes back through
     * setChangedImageInfoForLocal or setChangedImageInfoForServer.
     */
    View.OnClickListener mRequestPickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null)
                mListener.onImageChanged(PictureView.this);
        }
    };

    /**
     * Loads the image into imageView at the requested size type. isSeverImage decides whether it
     * is fetched from the server or read from a local file.
     */
    private void showImage(ImageInfo imageInfo, String sizeType, ImageView imageView) {
        if (imageInfo.isSeverImage()) {
            String url = ImageApi.getImageUrlWithImageId(imageInfo.getServerImageId(), sizeType);
            String access_token = BackendApi.getAccessTokenFromStore();
            // The request carries the access token, read from the store on each call, as a token
            // cookie. A failed load shows the error drawable.
            GlideUrl glideUrl = new GlideUrl(url,  new LazyHeaders.Builder()
                    .addHeader("Cookie", "token=" + access_token)
                    .build());
            Glide.with(mActivity)
                    .load(glideUrl)
                    .error(R.drawable.ic_error)
                    .into(imageView);
        } else {
            // do not take cache into consideration if image is from local file
            File needUpdateFile = new File(imageInfo.getLocalImagePath());
            Glide.with(mActivity)
                    .load(needUpdateFile)
                    .signature(new ObjectKey(String.valueOf(needUpdateFile.lastModified())))
                    .into(imageView);
        }
    }

    public PictureView(Context context) {
        super(context);
        initView(context);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_picture, this, true);

        btPicture = (ImageButton) findViewById(R.id.btPicture);
        btPicture.setOnClickListener(mRequestPickerListener);

        ivPicture = (ImageView) findViewById(R.id.ivPicture);
        ivPicture.setOnClickListener(mShowPictureListener);
    }

    public ImageInfo getChangedImageInfo() {
        return mChangedImageInfo;
    }

    public ImageInfo getOriginalImageInfo() {
        return mOriginalImageInfo;
    }

    /**
     * True only after a setter has stored a picked image and before removeImageInfo,
     * resetToOriginalImageInfo or init clears it.
     */
    public boolean hasChangedImageInfo() {
        return mChangedImageInfo != null;
    }

    public void init(Activity activity, DailyRecordItem item, ImageChangedListener imageChangedListener) {
        mActivity = activity;
        mListener = imageChangedListener;
        String imageId = item.getImageId();
        // An empty or null image id means the item has no picture, so refresh shows the add
        // button.
        mOriginalImageInfo = TextUtils.isEmpty(imageId) ? null : ImageInfo.newServerImageInfo(imageId);
        // Drops any pick left over from an earlier init.
        mChangedImageInfo = null;
        refresh(mOriginalImageInfo);
    }

    /**
     * Shows the given info as a small thumbnail and hides the add button, or does the reverse for
     * null. It does not store the info, so callers pass whichever of the two infos they want
     * shown.
     */
    public void refresh(ImageInfo imageInfo) {
        if (imageInfo != null) {
            btPicture.setVisibility(GONE);
            ivPicture.setVisibility(VISIBLE);
            showImage(imageInfo, Image.SIZE_TYPE_SMALL, ivPicture);
        } else {
            btPicture.setVisibility(VISIBLE);
            ivPicture.setVisibility(GONE);
        }
    }

    /**
     * Forgets the original as well, so a later resetToOriginalImageInfo keeps showing the add
     * button.
     */
    public void removeImageInfo() {
        mOriginalImageInfo = null;
        mChangedImageInfo = null;
        refresh(null);
    }

    public void resetToOriginalImageInfo() {
        mChangedImageInfo = null;
        refresh(mOriginalImageInfo);
    }

    /**
     * Stores the pick without redrawing; callers call refresh with getChangedImageInfo to show it.
     */
    public void setChangedImageInfoForLocal(String localImagePath) {
        mChangedImageInfo = ImageInfo.newLocalImageInfo(localImagePath);
    }

    public void setChangedImageInfoForServer(String serverImageId) {
        mChangedImageInfo = ImageInfo.newServerImageInfo(serverImageId);
    }

    /**
     * Opened by tapping the thumbnail, which is visible only after refresh has received a non-null
     * info.
     */
    public void showPictureDialog() {
        final Dialog dialog = new Dialog(mActivity, R.style.customDialogThemeFullScreen);
        dialog.setContentView(R.layout.dialog_view_picture);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ImageButton btClose = (ImageButton) dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action dismisses the dialog before calling the listener. The stored infos
                // are left for the listener's caller to change, for example through
                // removeImageInfo.
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onImageDeleted(PictureView.this);
                }
            }
        });

        TextView tvChange = (TextView) dialog.findViewById(R.id.tvChange);
        tvChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onImageChanged(PictureView.this);
                }
            }
        });

        ImageView ivLargePicture = (ImageView) dialog.findViewById(R.id.ivLargePicture);
        // A pending pick takes precedence over the original, and the dialog loads the middle size
        // rather than the small thumbnail size.
        ImageInfo changedImagePath = (mChangedImageInfo != null) ? mChangedImageInfo : mOriginalImageInfo;
        showImage(changedImagePath, Image.SIZE_TYPE_MIDDLE, ivLargePicture);

        dialog.show();
    }

    public interface ImageChangedListener {
        void onImageChanged(PictureView sender);
        void onImageDeleted(PictureView sender);
    }
}
