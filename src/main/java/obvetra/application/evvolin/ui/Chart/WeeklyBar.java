/*
 * Draws one vertical day bar in layers: a background fill, then a colored rectangle for each entry
 * of the set, then half-size marker images for the entries that are WeeklyChartImageEntry.
 * setDataSet resets state through init, copies the set's fields and fills mPooList. onDraw reads
 * mSet and mPooList and scales each entry's y and height from a 0..UNIT span onto the view height.
 * Every constructor calls init, so mSet exists before the first draw.
 */
package obvetra.application.evvolin.ui.Chart;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import obvetra.application.evvolin.R;

public class WeeklyBar extends View {
    private static final String TAG = "WeeklyBar";

    /**
     * Vertical span of entry coordinates: a y equal to UNIT lands on the bottom edge of the view.
     */
    public static final int UNIT = 1440;

    WeeklyChartEntrySet mSet;
    private int mBackgroundColor = 0;
    /**
     * Image drawn for entries whose imageResId is this resource or 0.
     */
    private int mDefaultPooResId = R.drawable.ic_poo_0;
    List<WeeklyChartImageEntry> mPooList;

    /**
     * Resource id 0 counts as the default, so no decode is ever tried with it.
     */
    private boolean isDefaultPooImage(int resId) {
        if (resId == mDefaultPooResId || resId == 0) {
            return true;
        }

        return false;
    }
    /**
     * Copies each image entry with the copy constructor instead of keeping the caller's object,
     * and skips the other entries. It then sorts by ascending y, so images lower on the bar are
     * drawn later and sit on top where they overlap.
     */
    private void popPooList(List<WeeklyChartEntry> list) {
        if (list == null || list.size() <= 0) {
            return;
        }

        // Fill poo list
        {
            for (WeeklyChartEntry e : list) {
                if (e instanceof WeeklyChartImageEntry) {
                    mPooList.add(new WeeklyChartImageEntry((WeeklyChartImageEntry) e));
                }
            }

            // sort
            if (mPooList != null && mPooList.size() > 1) {
                Collections.sort(mPooList, new Comparator<WeeklyChartImageEntry>() {
                    @Override
                    public int compare(WeeklyChartImageEntry o1, WeeklyChartImageEntry o2) {
                        return o1.y - o2.y;
                    }
                });
            }
        }
    }

    public WeeklyChartEntrySet getDataSet() {
        return mSet;
    }

    public void init() {
        // New empty set and marker list; setDataSet relies on this so markers from an earlier set
        // don't build up.
        mSet = new WeeklyChartEntrySet(System.currentTimeMillis(), "", null);
        mPooList = new ArrayList<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);


        // y 좌표를 차트의 차트 사이즈에 따라 현재 view 노출 사이즈로 보정한다.
        float boundX = getWidth() - 1;
        float boundY = 0.f + getHeight();
        // Pixels per coordinate step; e.g., a 720px-high view gives 0.5, so an entry with y 600
        // and height 120 fills rows 300 to 360.
        float unit = (float)getHeight() / (float) UNIT;


        // 배경 바탕 먼저!
        paint.setColor(mBackgroundColor);
        canvas.drawRect(0, 0, 0 + boundX, 0 + boundY, paint);

        // Draw rectangle
        List<WeeklyChartEntry> list = mSet.list;
        // A set with no list draws only the background and markers.
        int count = list == null ? 0 : list.size();
        for (int i = 0; i < count; i++) {
            WeeklyChartEntry entry = list.get(i);

            paint.setColor(entry.color);
            float y = (float)entry.y * unit;
            float endY = y + ((float)entry.height * unit);
            canvas.drawRect(0, y, boundX, endY, paint);
        }

        // Draw poo
        int pooCount = mPooList == null ? 0 : mPooList.size();
        if (pooCount > 0) {
            // The default image is decoded and halved once per draw and shared by every entry that
            // uses it. It is recycled only after the loop.
            Bitmap defImg = BitmapFactory.decodeResource(getResources(), mDefaultPooResId);
            Bitmap defImgScale50Percent = Bitmap.createScaledBitmap(defImg, defImg.getWidth() / 2, defImg.getHeight() / 2, true);

            int imgWidth = defImgScale50Percent.getWidth();
            int imgHeight = defImgScale50Percent.getHeight();
            // Left edge that centers the halved default image across the bar width.
            int x = (int) (boundX - imgWidth) / 2;

            for (int i = 0; i < pooCount; i++) {
                WeeklyChartImageEntry entry = mPooList.get(i);

                Bitmap pooImg = defImg;
                Bitmap pooImgScale50Percent = defImgScale50Percent;
                boolean isDefImg = isDefaultPooImage(entry.imageResId);

                if (isDefImg == false) {
                    // Custom images are decoded for each entry and recycled right after drawing.
                    pooImg = BitmapFactory.decodeResource(getResources(), entry.imageResId);
                    pooImgScale50Percent = Bitmap.createScaledBitmap(pooImg, pooImg.getWidth() / 2, pooImg.getHeight() / 2, true);
                }

                // Centers the image on the entry's y and then clamps it inside the view at top and
                // bottom; e.g., with unit 0.5, y 600 and image height 40, the top is 300 - 20 =
                // 280.
                int y = (int)((float)entry.y * unit - imgHeight / 2 + 0 /* margin top */);
                if (y < 0) {
                    y = 0;
                }
                if (y + imgHeight > boundY) {
                    y = getHeight() - imgHeight;
                }

                canvas.drawBitmap(pooImgScale50Percent, x, y, null);

                if (isDefImg == false) {
                    pooImg.recycle();
                    pooImgScale50Percent.recycle();
                }
            }

            defImg.recycle();
            defImgScale50Percent.recycle();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setDataSet(WeeklyChartEntrySet set) {
        // init replaces mSet with a new object, so a set obtained earlier from getDataSet no
        // longer tracks this bar.
        init();

        if (set != null) {
            mSet.millis = set.millis;
            mSet.title = set.title;
            // The list reference is shared with the caller's set, not copied; the image entries
            // are copied on their own into mPooList.
            mSet.list = set.list;

            popPooList(mSet.list);
        }
    }

    public WeeklyBar(Context context) {
        super(context);
        init();
    }

    public WeeklyBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeeklyBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WeeklyBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
