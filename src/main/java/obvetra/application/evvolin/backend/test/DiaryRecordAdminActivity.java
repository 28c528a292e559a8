/*
 * Drives manual checks of the diary backend from a screen with a diary-ID field, a result text
 * view and ten image slots. onButtonClick dispatches clicks by view id: fetching a diary and
 * switching its shared scope to family each run an AsyncTask, and the reset case hides every image
 * slot. Each task's background step calls the Diary API and writes its result string to tvResult.
 * Both tasks first clear the slots by clicking the reset button, and fetching also downloads up to
 * ten small images, showing each one as it arrives.
 */
package obvetra.application.evvolin.backend.test;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.ui.ClearableEditText;

public class DiaryRecordAdminActivity extends AppCompatActivity {

    public static final String TAG = "DiaryRecordTest";
    private static final int REQUEST_IMAGE_ALBUM = 2;

    private String photoPath;

    /**
     * Opens the system picker for an image from external content; its result comes back to
     * onActivityResult tagged with REQUEST_IMAGE_ALBUM.
     */
    void getPhoto()
    {
        //앨범 호출
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, REQUEST_IMAGE_ALBUM);
    }

    public void onButtonClick(View view) throws Throwable {
        String diaryId = ((ClearableEditText) findViewById(R.id.etDiaryId)).getText().toString();

        // Slots are filled in this order, so a diary's image 0 goes to ivResultPicture0, and no
        // more than ten images can be shown.
        final int[] ivImageIds = new int[] {
                R.id.ivResultPicture0, R.id.ivResultPicture1,
                R.id.ivResultPicture2, R.id.ivResultPicture3,
                R.id.ivResultPicture4, R.id.ivResultPicture5,
                R.id.ivResultPicture6, R.id.ivResultPicture7,
                R.id.ivResultPicture8, R.id.ivResultPicture9,};

        switch (view.getId()){
            case R.id.btGetDairy:
                // An empty ID stops here with a toast and no task is started; the scope change
                // below is guarded the same way.
                if(diaryId.isEmpty()) {
                    Util.showToast(this, "Diary ID를 입력하세요!");
                    break;
                }

                for(int i=0; i<ivImageIds.length; i++) {
                    ((ImageView)findViewById(ivImageIds[i])).setVisibility(View.GONE);
                }

                GetDiaryRecordTask getDiaryRecordTask = new GetDiaryRecordTask();
                getDiaryRecordTask.execute(diaryId);
                break;

            case R.id.btChangeScopeToFamily:
                if(diaryId.isEmpty()) {
                    Util.showToast(this, "Diary ID를 입력하세요!");
                    break;
                }

                ChangeDiaryScopeToFamilyTask changeDiaryScopeToFamilyTask = new ChangeDiaryScopeToFamilyTask();
                changeDiaryScopeToFamilyTask.execute(diaryId);
                break;

            case R.id.btResetImage:
                for(int i=0; i<ivImageIds.length; i++) {
                    ((ImageView)findViewById(ivImageIds[i])).setVisibility(View.GONE);
                }
                break;
        }
    }


    private class ChangeDiaryScopeToFamilyTask extends AsyncTask<String, Void, String> {
        boolean use3rdPartyDownloader = false;
        String imageId = null;
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute() {
            ((TextView) findViewById(R.id.tvResult)).setText("Family로 변환 실행중");
            // Clicking the reset button runs its click handler, whose btResetImage case hides all
            // ten image slots, so an earlier diary's pictures are not left on screen.
            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the UI thread; the returned text is either a success note or the backend's
            // error message, and onPostExecute puts it into tvResult.
            BackendResult<Void> r = Diary.updateSharedScopeOfDiaryRecord(strings[0], "family");
            r.isOk();
            return r.isOk() ? "Changed to FAMILY!" : r.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String result) {
            ((TextView) findViewById(R.id.tvResult)).setText(result);
        }
    }

    private class GetDiaryRecordTask extends AsyncTask<String, Void, String> {
        boolean use3rdPartyDownloader = false;
        String imageId = null;
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute() {
            ((TextView) findViewById(R.id.tvResult)).setText("일기 가져오기 실행중");
            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(String... strings) {
            BackendResult<DiaryRecordResult> r = Diary.getDiaryRecordById(strings[0]);

            if(r.isOk()) {
                final DiaryRecord d = r.getData();
                Image[] images = d.getImages();

                // A null or empty image array skips all downloads, and only the record's text form
                // is returned.
                if(images != null && images.length > 0) {
                    final int[] ivImageIds = new int[] {
                            R.id.ivResultPicture0, R.id.ivResultPicture1,
                            R.id.ivResultPicture2, R.id.ivResultPicture3,
                            R.id.ivResultPicture4, R.id.ivResultPicture5,
                            R.id.ivResultPicture6, R.id.ivResultPicture7,
                            R.id.ivResultPicture8, R.id.ivResultPicture9,};

                    // Downloads run one after another on this background thread and stop at
                    // whichever runs out first, the images or the ten slots; a diary with 12
                    // images shows only the first 10.
                    for(int i=0; i<images.length && i<ivImageIds.length; i++) {
                        BackendResult<File> ro = ImageApi.downloadImage(images[i].get_id(), Image.SIZE_TYPE_SMALL);

                        if(ro.isOk()) {
                            final File downloadedImageFile = ro.getData();
                            final int pictureIndex = i;
                            final int pictureIds[] = ivImageIds;
                            // Views may only be touched on the UI thread, so each downloaded file
                            // is handed over with runOnUiThread; the index and file are copied
                            // into final locals because the anonymous Runnable can capture only
                            // those.
                            DiaryRecordAdminActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    ImageView iv = (ImageView) findViewById(pictureIds[pictureIndex]);
                                    iv.setVisibility(View.VISIBLE);
                                    // Glide loads the file resized to 600 by 600 pixels and shows
                                    // a grey colour if loading fails.
                                    Glide.with(DiaryRecordAdminActivity.this)
                                            .load(downloadedImageFile)
                                            .override(600, 600)
                                            .error(R.color.md_grey_400)
                                            .into(iv);
                                }
                            });
                        } else {
                            Log.e(TAG, "image download error!");
                            // The first failed download ends the loop: if image 3 fails, images 0
                            // to 2 stay shown and the rest are never requested.
                            break;
                        }
                    }
                }
            }

            // The record's toString or the backend error message goes to onPostExecute for
            // tvResult, even when some image downloads failed.
            return r.isOk() ? r.getData().toString() : r.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String result) {
            ((TextView) findViewById(R.id.tvResult)).setText(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_record_admin);
    }
}
