/*
 * Shows one square image slot for a thread: a camera placeholder when there is no image, a server
 * image fetched by id, or a local file, each loaded with Glide. init chooses the source from the
 * ImageInfo it is given and stores it. The delete button hands that same ImageInfo, together with
 * this view, to OnDeleteListener. Corner rounding and the delete button are chosen on each call to
 * init.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.model.ImageInfo;

public class ThreadImageView extends FrameLayout {
    private static final String TAG = "ThreadImageView";
    private ImageView mImageView;
    private ImageButton mBtnDelete;
    /**
     * ImageInfo from the last init call; it is null after init(null) or init(int) and is what the
     * delete listener receives.
     */
    private ImageInfo mParams;
    private OnDeleteListener mDeleteListener;
    private boolean mRadius = true;
    private boolean mDeletable = true;

    private Context mContext;

    public ThreadImageView(Context context) {
        super(context);
        initView(context);
    }

    public ThreadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ThreadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        // All three constructors run this, so the layout and the delete handler exist before any
        // init call.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_thread_imageview, this, true);
        mImageView = findViewById(R.id.ivPicture);
        mBtnDelete = findViewById(R.id.ibRemove);

        mBtnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDeleteListener!=null) {
                    mDeleteListener.onDelete(ThreadImageView.this, mParams);
                }
            }
        });
    }

    public ImageInfo getImageInfo() {
        return mParams;
    }

    /**
     * Shortcut that shows the delete button and rounds the corners.
     */
    public void init(final ImageInfo params) {
        init(params,true,true);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height follows the width and the
        // view is square.
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }

    public void setOnDeleteClickListener(OnDeleteListener listener) {
        mDeleteListener = listener;
    }

    public void init(final ImageInfo params, boolean deletable, boolean radius) {
        mParams = params;
        mDeletable = deletable;
        mRadius = radius;
        // With no image the slot shows a camera icon scaled to fit inside, and the delete button
        // is hidden because there is nothing to remove.
        if(params==null) {
            mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mImageView.setImageResource(R.drawable.ic_camera_blue);
            mBtnDelete.setVisibility(GONE);
        }else {
            if(deletable){
                mBtnDelete.setVisibility(VISIBLE);
            }else {
                mBtnDelete.setVisibility(GONE);
            }
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if(params.isSeverImage()) {
                // With an empty server id no request is made, and the view keeps whatever it
                // showed before.
                if(!TextUtils.isEmpty(params.getServerImageId())) {
                    // Requests the middle size of the image and sends the stored access token in a
                    // Cookie header as token=<value>.
                    GlideUrl url = new GlideUrl(ImageApi.getImageUrlWithImageId(params.getServerImageId(), Image.SIZE_TYPE_MIDDLE),
                            new LazyHeaders.Builder()
                                    .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                                    .build()
                    );
                    // CenterCrop fills the frame first, and then RoundedCorners clips the corners
                    // with a 6 dp radius.
                    if (radius) {
                        Glide.with(mContext)
                                .load(url)
                                .placeholder(R.drawable.img_placeholder_thread)
                                .error(R.drawable.ic_error)
                                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners((int) Util.dpToPx(mContext, 6))))
                                .into(mImageView);


                    } else {
                        Glide.with(mContext)
                                .load(url)
                                .placeholder(R.drawable.img_placeholder_thread)
                                .error(R.drawable.ic_error)
                                .into(mImageView);
                    }
                }
            }else {
                // A local file is keyed in Glide's cache by its last-modified time, so a file at
                // the same path that is edited later loads fresh instead of coming from the cache.
                File f = new File(params.getLocalImagePath());

                if (radius) {
                    Glide.with(mContext)
                            .load(f)
                            .signature(new ObjectKey(String.valueOf(f.lastModified())))
                            .error(R.drawable.ic_error)
                            .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners((int)Util.dpToPx(mContext,6))))
                            .into(mImageView);


                } else {
                    Glide.with(mContext)
                            .load(f)
                            .signature(new ObjectKey(String.valueOf(f.lastModified())))
                            .error(R.drawable.ic_error)
                            .into(mImageView);
                }
            }
        }
    }

    /**
     * Shows a drawable resource as a fixed slot that cannot be deleted, and clears the stored
     * ImageInfo.
     */
    public void init(final int res) {
        mParams = null;
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mImageView.setImageResource(res);
        mBtnDelete.setVisibility(GONE);
    }

    public interface OnDeleteListener{
        void onDelete(final ThreadImageView ivImage, final ImageInfo params);
    }
    public interface OnBitmapListener{
        void onReceived(final ThreadImageView ivImage, final Bitmap bm);
        void onError(final ThreadImageView ivImage);
    }
}
