/*
 * onCreate reads the optional userId and finds the views. Each onResume starts the user and
 * cash-back loads, and for another user the friendship load; these answer through ClientTask
 * success or fail and fill the views or the header. XML button handlers open linked screens with
 * the same userId. The photo path runs from the dialog to the camera or picker, into a cache file,
 * and then through an upload task that redraws the user.
 */
package com.zaltavio.activity.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.api.v2.model.RestFriendship;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.api.v2.model.RestResults;
import com.zaltavio.api.v2.model.RestUser;
import com.zaltavio.api.v2.model.RestUserTxSummary;
import com.zaltavio.service.Constants;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A user's profile: name, photo, cash-back total and the ways to that user's transactions, places,
 * jackpots and friends leaderboard. Without a "userId" extra it is the user's own profile, with
 * photo upload and the settings icon; with one, the header offers to add or remove that friend.
 */
public class ProfileActivity extends MoglFragmentActivity implements PhotoUploadDialog.PhotoUploadDialogListener {

    private ExtendedMoglClient client;
    /**
     * Null for the own profile. It is set once in onCreate and read by every task, which sends
     * "self" when it is null.
     */
    private String userId;
    private ImageView imgProfilePhoto;
    private TextView tvProfileName;
    private TextView tvProfileCashBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        userId = getIntent().getStringExtra("userId");
        client = (ExtendedMoglClient) MOGLService.getClient();
        imgProfilePhoto = (ImageView) findViewById(R.id.imgProfilePhoto);
        tvProfileName = (TextView) findViewById(R.id.tvProfileName);
        tvProfileCashBack = (TextView) findViewById(R.id.tvProfileCashBack);
        // Only the own profile can change its photo, so only then is the upload button made
        // visible; otherwise it keeps its layout visibility.
        if (userId == null)
            findViewById(R.id.btnProfileUploadPhoto).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header hides its icon on every resume; these loads set it again once they answer.
        new LoadUserAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        // Loads run in parallel on the shared pool and can answer in any order. Starting them on
        // every resume refreshes the screen after returning from another one.
        new LoadSummaryAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        // Friendship state matters only for another user; on the own profile the header gets its
        // settings icon from LoadUserAsyncTask instead.
        if (userId != null)
            new LoadFriendshipAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        trackPageView(userId == null ? "My Profile" : "Profile");
    }

    private HeaderFragment header() {
        // Looked up on each call rather than cached, so it returns whichever fragment currently
        // holds R.id.header.
        return (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.header);
    }

    private void showUser(RestUser user) {
        tvProfileName.setText(user.firstname + " " + user.lastname);
        if (user.thumbnailUrl != null)
            mImageFetcher.loadImage(user.thumbnailUrl.toString(), imgProfilePhoto, true);
    }

    /** XML onClick of the four screen buttons: opens that screen for this profile's user. */
    public void openProfileScreen(View v) {
        int id = v.getId();
        // Any id other than the first three opens FriendsLeaderboardActivity, so a new button
        // wired to this handler needs its own branch.
        Intent intent = new Intent(this, id == R.id.btnProfileTransactions ? TransactionsActivity.class
                : id == R.id.btnProfilePlaces ? PlacesActivity.class
                : id == R.id.btnProfileJackpots ? JackpotsActivity.class : FriendsLeaderboardActivity.class);
        // Passes the shown user on; for the own profile no extra is added, just as onCreate here
        // treats a missing extra as the own profile.
        if (userId != null)
            intent.putExtra("userId", userId);
        startActivity(intent);
    }

    /** XML onClick of the upload button (own profile only). */
    public void showPhotoUploadDialog(View v) {
        new PhotoUploadDialog().show(getSupportFragmentManager(), "photoUploadDialog");
    }

    /** Item 0 of R.array.photoOptions takes a photo, item 1 picks one; any other item cancels. */
    @Override
    public void onPhotoUploadDialogClick(DialogFragment dialog, int id) {
        Intent intent;
        if (id == 0) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else if (id == 1) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        } else {
            return;
        }
        // Both choices share one request code; onActivityResult tells them apart by whether the
        // result carries a data URI.
        startActivityForResult(intent, Constants.UPLOAD_PICTURE_REQUEST);
    }

    /**
     * Copies the picked image (a content URI) or the camera's bitmap into a cache file and
     * uploads it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the camera or the picker gives a non-OK result and ends here, leaving the
        // cache file untouched.
        if (requestCode != Constants.UPLOAD_PICTURE_REQUEST || resultCode != RESULT_OK || data == null)
            return;
        // One fixed name in the app's cache dir, so each new photo overwrites the previous one.
        File file = new File(getCacheDir(), "profilePhoto.jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            // The picker answers with a content URI. The camera, asked without an output location,
            // returns only a small bitmap in the "data" extra, which is written out as JPEG at
            // quality 90.
            if (data.getData() != null) {
                InputStream in = getContentResolver().openInputStream(data.getData());
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at end of stream; for example, a
                // 20000-byte image can arrive as 8192, 8192 and 3616 bytes.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                in.close();
            } else {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            out.close();
        } catch (Exception e) {
            // Any failure, such as an unreadable URI or a missing "data" extra, ends with a toast
            // and no upload.
            Toast.makeText(this, "Couldn't read the photo", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uploads the file just written; on success, the returned user redraws the name and photo.
        new UploadPhotoAsyncTask(file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /** Loads the user; on the own profile it also sets the settings icon. */
    private class LoadUserAsyncTask extends ClientTask<RestUser> {

        @Override
        public void success(RestUser user) {
            showUser(user);
            // Only the own profile sets the settings icon, and which icon it sets depends on
            // whether the user has a fundraiser.
            if (userId == null)
                header().setSettingsIcon(user.fundraiser != null);
        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(ProfileActivity.this, "Couldn't load Profile", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestUser> doInBackground() {
            // "self" asks the API for the logged-in user; the summary load uses the same
            // convention.
            return client.userGet(userId != null ? userId : "self");
        }
    }

    private class LoadSummaryAsyncTask extends ClientTask<RestUserTxSummary> {

        @Override
        public void success(RestUserTxSummary summary) {
            // Formats in the device's default locale currency; for example, 12.5 prints as $12.50
            // in a US locale.
            tvProfileCashBack.setText("Cash-Back Earned: " + NumberFormat.getCurrencyInstance().format(summary.totalCashback));
        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(ProfileActivity.this, "Couldn't load Cash-Back Earned", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestUserTxSummary> doInBackground() {
            return client.userSummary(userId != null ? userId : "self");
        }
    }

    /** Shows the remove icon when the shown user is a confirmed friend, else the invite icon. */
    private class LoadFriendshipAsyncTask extends ClientTask<RestResults<RestFriendship>> {

        @Override
        public void success(RestResults<RestFriendship> friends) {
            // Starts as invite and becomes remove if any confirmed friend's id matches. The id is
            // an Integer turned to a String for the compare, so 42 matches userId "42".
            String action = "invite";
            for (RestFriendship friendship : friends.results)
                if (userId.equals(String.valueOf(friendship.friend.id)))
                    action = "remove";
            header().setRequestFriendshipIcon(action);
        }

        /**
         * Failure is silent, and the friendship icon stays as the header left it.
         */
        @Override
        public void fail(RestMeta meta) {
        }

        @Override
        public RestResponse<RestResults<RestFriendship>> doInBackground() {
            // Asks for the logged-in user's confirmed friends and looks for the shown user among
            // them, rather than asking about the shown user directly.
            Map<String, Object> friendParams = new HashMap<String, Object>();
            friendParams.put("state", "CONFIRMED");
            return client.userFriends("self", friendParams);
        }
    }

    private class UploadPhotoAsyncTask extends ClientTask<RestUser> {
        private File file;

        public UploadPhotoAsyncTask(File file) {
            this.file = file;
        }

        @Override
        public void success(RestUser user) {
            showUser(user);
        }

        @Override
        public void fail(RestMeta meta) {
            Toast.makeText(ProfileActivity.this, "Couldn't upload photo", Toast.LENGTH_SHORT).show();
        }

        @Override
        public RestResponse<RestUser> doInBackground() {
            return client.uploadPhoto(file);
        }
    }
}
