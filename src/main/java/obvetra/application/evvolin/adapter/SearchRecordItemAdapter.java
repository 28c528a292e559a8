/*
 * Shows search results of daily records, one row per record. Each row gets its times, type icon,
 * title, colour, subtitle, second line and memo from an ActivityRecordViewHelper built for that
 * record. Diaper records with a stored colour show a tinted image. Records with an image id show a
 * thumbnail and become tappable; a tap opens a dialog with a larger copy and the record's date and
 * time. Images are loaded with Glide and authenticated by a cookie header holding the stored
 * access token. The Context used while binding and building dialogs is captured in
 * onCreateViewHolder, so binding relies on a holder having been created first.
 */
package obvetra.application.evvolin.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.ArrayList;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.ui.helper.ActivityRecordViewHelper;

public class SearchRecordItemAdapter extends RecyclerView.Adapter<SearchRecordItemAdapter.ViewHolder> {

    private final ArrayList<DailyRecordItem> mData;
    /**
     * Set in onCreateViewHolder from the parent's context. onBindViewHolder and showPictureDialog
     * read it, so it is null until the first holder is created.
     */
    private Context mContext;

    public SearchRecordItemAdapter(ArrayList<DailyRecordItem> list) {
        mData = list;
    }

    @Override
    public int getItemCount() {
        // The list must not be null; it is read directly, with no guard.
        return mData.size();
    }

    /**
     * Builds a new cancelable dialog on each call. Its title is the record time with weekday,
     * formatted as 24-hour or not according to the user's setting. The image is requested at the
     * middle size without center cropping, so the whole picture fits the view.
     */
    private void showPictureDialog(long millis, String imageId) {

        Dialog dialog = new Dialog(mContext, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_view_picture_health);
        dialog.setCancelable(true);

        ImageButton btClose = dialog.findViewById(R.id.btClose);
        // The close button and a cancel both just dismiss; nothing is returned to the row.
        btClose.setOnClickListener(v -> dialog.dismiss());

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        String timeString = EvvoLinUtils.getDateTimeStringWithWeekDay(millis, Util.is24Format(mContext));
        tvTitle.setText(timeString);

        ImageView image = dialog.findViewById(R.id.ivLargePicture);

        showImage(imageId, Image.SIZE_TYPE_MIDDLE, image, false);

        dialog.show();
    }

    @Override
    public void onBindViewHolder(@NonNull SearchRecordItemAdapter.ViewHolder holder, int i) {

        DailyRecordItem recordItem = mData.get(i);

        // A new helper is built per bind; it turns the record into the display strings and type
        // values used below.
        ActivityRecordViewHelper viewHelper = new ActivityRecordViewHelper(mContext, recordItem);

        holder.tvStartTime.setText(viewHelper.getStartTime());

        String secondTime = viewHelper.getEndTime();
        // A null end time means the record is a single moment, so the end-time view is hidden.
        // Otherwise it is shown with a leading "~ ", as in "~ 10:30".
        if ( secondTime == null ) {
            holder.tvEdnTime.setVisibility(View.GONE);
        } else {
            String st2 = "~ "+secondTime;
            holder.tvEdnTime.setText(st2);
            holder.tvEdnTime.setVisibility(View.VISIBLE);
        }
        holder.tvAmPm.setText(viewHelper.getTimeAmPm());

        HashMap<String, Integer> typeValues = viewHelper.getTypeValues();
        // The helper's map supplies the drawable id, colour and title string id for the record
        // type. The title and subtitle both use the same colour.
        int iconId = typeValues.get(ActivityRecordViewHelper.RECORD_TYPE_ICON);
        int colorId = typeValues.get(ActivityRecordViewHelper.RECORD_TYPE_COLOR);
        int titleId = typeValues.get(ActivityRecordViewHelper.RECORD_TYPE_TITLE);

        holder.ivTypeImage.setImageDrawable(mContext.getResources().getDrawable(iconId));
        holder.tvItemTitle.setText(titleId);
        holder.tvItemTitle.setTextColor(colorId);
        if (TextUtils.isEmpty(viewHelper.getSubTitle())) {
            holder.tvItemSubTitle.setVisibility(View.GONE);
        } else {
            holder.tvItemSubTitle.setVisibility(View.VISIBLE);
            holder.tvItemSubTitle.setText(viewHelper.getSubTitle());
            holder.tvItemSubTitle.setTextColor(colorId);
        }

        // Hidden first on every bind, so a recycled holder from a diaper row does not keep the
        // image. It is shown again only for a diaper record with a colour. The stored colour is
        // prefixed with "#" before being parsed.
        holder.ivPooImage.setVisibility(View.GONE);
        if ("diaper".equals(recordItem.getType())) {
            if (!TextUtils.isEmpty(recordItem.getPooColor())) {
                holder.ivPooImage.setVisibility(View.VISIBLE);
                holder.ivPooImage.setColorFilter(Color.parseColor("#" + recordItem.getPooColor()));
            }
        }

        // Without an image, the tag, click listener and clickable state are all cleared. A
        // recycled holder that showed a picture would otherwise still open that earlier picture
        // when tapped.
        if (TextUtils.isEmpty(recordItem.getImageId())) {
            holder.ivPicture.setVisibility(View.GONE);
            holder.rootView.setTag(null);
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
        } else {
            holder.ivPicture.setVisibility(View.VISIBLE);
            showImage(recordItem.getImageId(), Image.SIZE_TYPE_ICON, holder.ivPicture, true);
            holder.rootView.setTag(recordItem);
            // The handler reads the record from the view's tag instead of capturing recordItem, so
            // it always acts on whichever record the holder shows at tap time.
            holder.rootView.setOnClickListener(view -> {
                DailyRecordItem item = (DailyRecordItem) view.getTag();
                if (item != null && !TextUtils.isEmpty(item.getImageId())) {
                    showPictureDialog(item.getMillis(), item.getImageId());
                }
            });
            holder.rootView.setClickable(true);
        }

        // Each optional text view is hidden when its text is empty and shown otherwise. Both cases
        // are set on every bind to keep recycled rows correct.
        if (TextUtils.isEmpty(viewHelper.getSecondInfo())) {
            holder.tvSecondInfo.setVisibility(View.GONE);
        } else {
            holder.tvSecondInfo.setText(viewHelper.getSecondInfo());
            holder.tvSecondInfo.setVisibility(View.VISIBLE);
        }

        if ( TextUtils.isEmpty(recordItem.getMemo()) ) {
            holder.tvMemo.setVisibility(View.GONE);
        } else {
            holder.tvMemo.setText(recordItem.getMemo());
            holder.tvMemo.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public SearchRecordItemAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        Context ctx = viewGroup.getContext();
        LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listItem = layoutInflater.inflate(R.layout.search_records_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(listItem);
        // Stored here because binding has no other access to a Context.
        mContext = ctx;
        return viewHolder;
    }

    private void showImage(String imageId, String sizeType, ImageView imageView, boolean centerCrop) {

        // The URL is built from the image id and the size type. The access token is read from the
        // store on each call, so a renewed token is used for new loads. The placeholder covers
        // both loading and failure.
        String imageUrl = ImageApi.getImageUrlWithImageId(imageId, sizeType);
        GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder().addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore()).build());
        // Thumbnails in the list are center-cropped to fill their square, while the dialog image
        // is shown uncropped.
        if (centerCrop) {
            Glide.with(imageView.getContext()).load(glideUrl).placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).centerCrop().into(imageView);
        } else {
            Glide.with(imageView.getContext()).load(glideUrl).placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(imageView);
        }
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView tvStartTime;
        TextView tvEdnTime;
        TextView tvAmPm;
        TextView tvItemTitle;
        TextView tvItemSubTitle;
        TextView tvSecondInfo;
        TextView tvMemo;
        ImageView ivTypeImage;
        ImageView ivPooImage;
        ImageView ivPicture;

        /**
         * Looks up all row views once per holder, so binding only sets values.
         */
        ViewHolder(View view) {
            super(view);
            rootView = view;
            tvStartTime = view.findViewById(R.id.tvSearchResultStartTime);
            tvEdnTime = view.findViewById(R.id.tvSearchResultEndTime);
            tvAmPm = view.findViewById(R.id.tvSearchResultTimeAmPm);
            tvItemTitle = view.findViewById(R.id.tvSearchResultItemTitle);
            tvItemSubTitle = view.findViewById(R.id.tvSearchResultSubTitle);
            tvSecondInfo = view.findViewById(R.id.tvSearchResult2ndInfo);
            tvMemo = view.findViewById(R.id.tvSearchResultMemo);
            ivTypeImage = view.findViewById(R.id.ivSearchResultType);
            ivPooImage = view.findViewById(R.id.ivSearchResultPooImage);
            ivPicture = view.findViewById(R.id.ivSearchResultPicture);
        }
    }
}
