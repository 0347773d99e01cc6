/*
 * Shows a prefilled share message with a business photo after a donation, then either posts it to
 * Facebook or skips ahead to the stats screen. The meals count, business id and business name
 * arrive as string extras. onResume shows a loading dialog, starts a photo lookup task and writes
 * the default message. The loaded image reaches imageViewSet, which JPEG-encodes it into data and
 * dismisses the dialog; publishStory later sends those bytes as a base64 data URI. Share and Skip
 * both end in goToStatsPage, which forwards the meals count and business id and closes this
 * screen.
 */
package com.zaltavio.activity.donations;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.facebook.FacebookService;
import com.zaltavio.service.BusinessPhotoLookupAsyncTask;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ImageDownloadListener;
import com.zaltavio.widget.MoglFontEditText;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DonationShareActivity extends MoglFragmentActivity implements ImageDownloadListener{

    private boolean pendingPublishReauthorization = false;
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    private Context context;
    Bitmap bmp;
    byte[] data=null;

    private ExtendedMoglClient client;

    private ImageView imgTransShare;
    private MoglFontEditText etTransShareText;
    private TextView tvTransShareCharsRemaining;
    private Button btnSkip, btnShare;
    private String businessName, businessId, mealsDonated;

    private ProgressDialog dialog, publishDialog;

    private int initialMessageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_share_activity);

        // Each extra is read only when present. A missing one leaves its field null, which then
        // shows as the text "null" in the default message.
        if(getIntent().hasExtra("mealsDonated")){
            this.mealsDonated = getIntent().getExtras().getString("mealsDonated");
        }

        if(getIntent().hasExtra("businessId")){
            this.businessId = getIntent().getExtras().getString("businessId");
        }

        if(getIntent().hasExtra("businessName")){
            this.businessName = getIntent().getExtras().getString("businessName");
        }

        this.context = this;

        client = (ExtendedMoglClient)MOGLService.getClient();

        this.imgTransShare = (ImageView)findViewById(R.id.imgTransShare);
        this.etTransShareText = (MoglFontEditText)findViewById(R.id.etTransShareText);
        this.tvTransShareCharsRemaining = (TextView)findViewById(R.id.tvTransShareCharsRemaining);
        this.btnSkip = (Button)findViewById(R.id.btnSkip);
        this.btnShare = (Button)findViewById(R.id.btnShare);

        this.etTransShareText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the characters left against a limit of 140. A 150-character message shows
                // -10.
                tvTransShareCharsRemaining.setText(String.valueOf(140 - s.length()));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStatsPage();
            }
        });

        this.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                publishStory();

            }
        });

        this.initialMessageCount = this.etTransShareText.getText().length();

        trackPageView("Transaction Cash-Back Share");

    }

    @Override
    protected void onResume(){
        super.onResume();

        // A new dialog is built on each resume, and imageViewSet dismisses whichever one is
        // current when the photo arrives.
        this.dialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        this.dialog.setMessage("Loading...");
        this.dialog.show();

        // This activity is passed as the ImageDownloadListener, whose callback here is
        // imageViewSet. The meals count and flag are forwarded as given.
        BusinessPhotoLookupAsyncTask businessPhotoLookupAsyncTask = new BusinessPhotoLookupAsyncTask(
                context, this.businessId, this.imgTransShare, this.mImageFetcher, this, true, this.mealsDonated
        );
        businessPhotoLookupAsyncTask.execute();

        // The message is rebuilt on each resume, so text edited before the activity paused is
        // replaced.
        this.etTransShareText.setText("I donated " + this.mealsDonated + " meals just by eating at " + this.businessName + ". Join me.");
        tvTransShareCharsRemaining.setText(String.valueOf(140 - this.etTransShareText.getText().length()));

    }

    private void publishStory() {

        this.publishDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        this.publishDialog.setMessage("Sharing...");
        this.publishDialog.show();
        // The image is the JPEG bytes stored by imageViewSet, encoded without line breaks into a
        // data URI. The dialog is dismissed right after the share call returns, and the screen
        // then moves on.
        FacebookService.share(etTransShareText.getText().toString(), "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.NO_WRAP));
        this.publishDialog.dismiss();
        goToStatsPage();
    }


    /**
     * Returns true when every element of subset is found in superset, and true for an empty
     * subset.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void goToStatsPage(){
        Intent i = new Intent(this.context, DonationStatsActivity.class);
        i.putExtra("mealsDonated",this.mealsDonated);
        i.putExtra("businessId", this.businessId);
        startActivity(i);
        // finish keeps this share screen off the back stack behind the stats screen.
        finish();
    }

    @Override
    public void imageViewSet(Bitmap bizImage) {
        // A bitmap built from the loaded image is compressed at JPEG quality 100 into data, which
        // publishStory reads.
        this.bmp = Bitmap.createBitmap(bizImage);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        this.bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        this.data = baos.toByteArray();

        this.dialog.dismiss();
    }
}
