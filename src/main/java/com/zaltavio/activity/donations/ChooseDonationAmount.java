/*
 * Lets the user pick a donation percentage from 0 to 100 with a seek bar and passes it on to the
 * signup screen. Moving the bar updates a percent label and cross-fades two images: the wallet
 * fades out as the plate fades in. On resume, the label and the wallet's alpha are refreshed from
 * the bar's current progress. A layout listener then places the average marker and separator once
 * the bar's width is known. Next starts signup with the chosen value and closes this screen.
 */
package com.zaltavio.activity.donations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.profile.SignupActivity;

public class ChooseDonationAmount extends MoglFragmentActivity {

    private LinearLayout llAvgContainer;
    private TextView tvDonatePercent, tvAvg, tvSeparator;
    private Button btnLearnMore, btnNext;
    private ImageView imgDonationWallet, imgDonationPlate;
    private SeekBar sbDonationAmount;

    private LinearLayout.LayoutParams llp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_donation_amount);

        tvDonatePercent = (TextView) findViewById(R.id.tvDonatePercent);
        tvAvg = (TextView) findViewById(R.id.tvAvg);
        tvSeparator = (TextView) findViewById(R.id.tvSeparator);
        llAvgContainer = (LinearLayout) findViewById(R.id.llAvgContainer);
        btnLearnMore = (Button) findViewById(R.id.btnLearnMore);
        btnNext = (Button) findViewById(R.id.btnNext);
        imgDonationWallet = (ImageView)findViewById(R.id.imgDonationWallet);
        imgDonationPlate = (ImageView)findViewById(R.id.imgDonationPlate);
        sbDonationAmount = (SeekBar)findViewById(R.id.sbDonationAmount);

        // The range is fixed at 0 to 100 so progress reads directly as a percent, and the alpha
        // math below divides by 100.
        sbDonationAmount.setMax(100);

        sbDonationAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                tvDonatePercent.setText(Integer.toString(progress) + "%");
                // The two alphas always sum to 1. At progress 30 the wallet is 0.7 opaque and the
                // plate 0.3.
                imgDonationWallet.setAlpha((float)(100-progress) / 100);
                imgDonationPlate.setAlpha((float) progress / 100);


            }
        });

        btnLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openLearnMore();

            }
        });


        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent signupIntent = new Intent(ChooseDonationAmount.this, SignupActivity.class);
                // The extra is the raw int progress under the key "donatePercent".
                signupIntent.putExtra("donatePercent", sbDonationAmount.getProgress());
                startActivity(signupIntent);
                // finish drops this screen so Back from signup does not return here. The page view
                // is still tracked because finish does not stop the running method.
                finish();

                trackPageView("Choose Donation Amount");

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onProgressChanged only runs on changes, so the label and wallet fade are restored here
        // from the bar's current progress.
        tvDonatePercent.setText(Integer.toString(sbDonationAmount.getProgress()) + "%");
        imgDonationWallet.setAlpha((float) (100 - sbDonationAmount.getProgress()) / 100);

        sbDonationAmount.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Center the average marker at 60% of the seek bar width
                llp.leftMargin = (int) ((right - left) * .60) - (tvAvg.getWidth() / 2);
                // The bar's width is only known after layout, so the margin is computed here. For
                // a 500 px bar and a 40 px marker, 500 * 0.6 - 20 = 280 px. The separator gets the
                // same params object and so the same margin.
                tvAvg.setLayoutParams(llp);
                tvSeparator.setLayoutParams(llp);


            }
        });


    }


}
