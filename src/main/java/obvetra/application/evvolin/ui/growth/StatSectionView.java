/*
 * Inflates a horizontal header row and, when it is built from XML, fills its first icon and its
 * title from the StatViewStyle attributes, while the image at the end stays empty until a caller
 * fetches it through getSecondImageView and sets it.
 */
package obvetra.application.evvolin.ui.growth;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

/**
 * Section header of a statistics report: an icon and a title from the StatViewStyle attributes
 * image and statTitle, and a second image at the end that the report fills itself.
 */
public class StatSectionView extends LinearLayout {
    private ImageView ivFirst;
    private TextView tvTitle;
    private ImageView ivSecond;

    public StatSectionView(Context context) {
        super(context);
        initView(context, null);
    }

    public StatSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public StatSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * attrs is null only from the one-argument constructor, and such a view keeps the icon and
     * title that the layout itself gives.
     */
    private void initView(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.ui_stat_section, this, true);

        ivFirst = findViewById(R.id.ivType);
        tvTitle = findViewById(R.id.type);
        ivSecond = findViewById(R.id.ivSecondImage);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StatViewStyle);
            int imageResId = array.getResourceId(R.styleable.StatViewStyle_image, 0);
            // A resource id of 0 means the image attribute is absent, and the layout's icon is
            // then left as it is.
            if (imageResId != 0) {
                ivFirst.setImageResource(imageResId);
            }
            // getString gives null when statTitle is not set, and a null text shows as empty.
            tvTitle.setText(array.getString(R.styleable.StatViewStyle_statTitle));
            // The TypedArray goes back to the system here and must not be read after this.
            array.recycle();
        }
    }

    public ImageView getSecondImageView() {
        return ivSecond;
    }
}
