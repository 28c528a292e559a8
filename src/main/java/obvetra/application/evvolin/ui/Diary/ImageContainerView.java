/*
 * Shows one to five images in a box whose height is always three quarters of its width; the images
 * come from remote URLs, a local file or a bitmap. Each init overload hides the view on empty
 * input. Otherwise it checks that the inflated child layout has the right number of slots,
 * rebuilds it through createViews when it does not, and hands each ImageView to Glide. Remote
 * loads carry the stored access token as a cookie. mImageViews and mMore are shared between
 * createViews and the init methods, so createViews must run before any image is loaded.
 */
package obvetra.application.evvolin.ui.Diary;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

public class ImageContainerView extends LinearLayout {
    private static final String TAG = "ImageContainerView";
    private Context mContext;
    /**
     * Most images loaded from a URL array; a longer array shows only the first five plus a "+N"
     * label.
     */
    private int MAX_IMAGE_SIZE = 5;
    /**
     * Image slots of the current child layout, in display order; null until the first init that
     * inflates a layout.
     */
    private ImageView[] mImageViews;
    private TextView mMore;

    public ImageContainerView(Context context) {
        super(context);
        initView(context);
    }

    public ImageContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ImageContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
    }

    /**
     * Picks a layout with exactly imageCount slots, or the five-slot layout with a "more" label
     * for five or more, inflates it into this view and records its ImageViews. Callers remove the
     * old children first, since inflate appends to them. For imageCount 0 nothing is inflated and
     * mImageViews keeps its earlier value.
     */
    private void createViews(int imageCount) {
        int resource = 0;
        switch (imageCount) {
            case 0:
                break;
            case 1:
                resource = R.layout.item_growth_image_one;
                break;
            case 2:
                resource = R.layout.item_growth_image_two;
                break;
            case 3:
                resource = R.layout.item_growth_image_three;
                break;
            case 4:
                resource = R.layout.item_growth_image_four;
                break;
            default:
                resource = R.layout.item_growth_image_more;
                break;
        }

        // Inflate layout
        if (resource != 0) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(resource, this, true);
        }


        // Init imageview
        mMore = null;
        // mMore was just cleared, so only the five-or-more layout leaves a label for
        // init(String[]) to update.
        switch (imageCount) {
            case 0:
                break;
            case 1:
                mImageViews = new ImageView[]{
                        (ImageView) findViewById(R.id.iv_one)
                };
                break;
            case 2:
                mImageViews = new ImageView[]{
                        (ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two)
                };
                break;
            case 3:
                mImageViews = new ImageView[]{
                        (ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two),
                        (ImageView) findViewById(R.id.iv_three)
                };
                break;
            case 4:
                mImageViews = new ImageView[]{
                        (ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two),
                        (ImageView) findViewById(R.id.iv_three),
                        (ImageView) findViewById(R.id.iv_four)
                };
                break;
            default:
                // Every count of five and above shares this layout, so the array has five entries
                // even for, say, eight URLs.
                mImageViews = new ImageView[]{
                        (ImageView) findViewById(R.id.iv_one),
                        (ImageView) findViewById(R.id.iv_two),
                        (ImageView) findViewById(R.id.iv_three),
                        (ImageView) findViewById(R.id.iv_four),
                        (ImageView) findViewById(R.id.iv_five)
                };
                mMore = findViewById(R.id.tvMore);
                break;
        }
    }

    public void init(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
            return;
        }

        // Reuses the current layout only if it has exactly one slot; any other layout is removed
        // and replaced.
        if (mImageViews == null || mImageViews.length != 1) {
            this.removeAllViews();
            createViews(1);
        }

        // The token is read on each call, so a newly stored token applies to later loads; it is
        // sent as a "token" cookie with the request.
        String key = BackendApi.getAccessTokenFromStore();
        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Cookie", "token=" + key)
                .build());

        Glide.with(mContext)
                .load(glideUrl)
                .placeholder(R.drawable.img_placeholder_grey)
                .error(R.drawable.ic_error)
                .centerCrop()
                .into(mImageViews[0]);
    }

    public void init(String[] urls) {
        if (urls != null && urls.length > 0)
            this.setVisibility(VISIBLE);
        else {
            this.setVisibility(GONE);
            return;
        }

        // Compared against the full URL count: for six or more URLs the array has five slots, so
        // this check never matches and the layout is rebuilt on every call.
        if (mImageViews == null || mImageViews.length != urls.length) {
            this.removeAllViews();
            createViews(urls.length);
        }

        // Caps the loop at the slot count; e.g. 8 URLs load urls[0] to urls[4] and the label reads
        // "+3".
        int limit = Math.min(urls.length, MAX_IMAGE_SIZE);

        GlideUrl glideUrl;

        for (int i = 0; i < limit; i++) {
            String key = BackendApi.getAccessTokenFromStore();
            glideUrl = new GlideUrl(urls[i], new LazyHeaders.Builder()
                    .addHeader("Cookie", "token=" + key)
                    .build());
            Glide.with(mContext)
                    .load(glideUrl)
                    .placeholder(R.drawable.img_placeholder_grey)
                    .error(R.drawable.ic_error)
                    .centerCrop()
                    .into(mImageViews[i]);
        }

        // mMore is non-null only for the five-or-more layout; with exactly five URLs the label is
        // hidden.
        if (mMore != null) {
            if (urls.length > MAX_IMAGE_SIZE) {
                mMore.setVisibility(View.VISIBLE);
                mMore.setText("+" + (urls.length - MAX_IMAGE_SIZE));
            } else
                mMore.setVisibility(View.GONE);
        }
    }

    public void init(File imagefile) {
        // A null or missing file hides the view rather than showing the error image.
        if (imagefile != null && imagefile.exists()) {
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
            return;
        }

        if (mImageViews == null || mImageViews.length != 1) {
            this.removeAllViews();
            createViews(1);
        }

        // The signature keys Glide's cache on the file's modification time, so rewriting the same
        // path loads the new content instead of a cached copy.
        Glide.with(mContext)
                .load(imagefile)
                .error(R.drawable.ic_error)
                .centerCrop()
                .signature(new ObjectKey(String.valueOf(imagefile.lastModified())))
                .into(mImageViews[0]);
    }

    public void init(Bitmap bm) {
        if (bm == null) {
            this.setVisibility(GONE);
            return;
        }
        this.setVisibility(VISIBLE);

        // Same single-slot reuse rule as the URL and file overloads.
        if (mImageViews == null || mImageViews.length != 1) {
            this.removeAllViews();
            createViews(1);
        }

        Glide.with(mContext)
                .load(bm)
                .error(R.drawable.ic_error)
                .centerCrop()
                .into(mImageViews[0]);
    }

    // Keeps a 4:3 aspect ratio based on the width
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize;

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                // UNSPECIFIED has zero mode bits, so the raw spec already equals its size part.
                widthSize = widthMeasureSpec;
                break;
            case MeasureSpec.AT_MOST:
                // Under AT_MOST the width fills the available limit.
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                widthSize = 0;
                break;
        }
        // Integer arithmetic: width 1080 gives height 810, and width 401 gives 300 with the
        // fraction dropped.
        int heightSize = widthSize * 300 / 400;

        // Both dimensions are passed as EXACTLY, so children are laid out in this computed box
        // whatever height spec the parent gave.
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }
}
