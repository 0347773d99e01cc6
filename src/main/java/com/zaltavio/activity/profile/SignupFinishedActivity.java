package com.zaltavio.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltavio.R;
import com.zaltavio.activity.MainActivity;
import com.zaltavio.activity.MoglFragmentActivity;
import com.zaltavio.activity.donations.FeedingAmericaTourActivity;

/**
 * Screen shown once signup is done. It opens MainActivity or the hunger tour.
 */
public class SignupFinishedActivity extends MoglFragmentActivity {
    private Button btnNearbyRestaurants;
    private Button btnBeatingHunger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_finished_layout);

        btnNearbyRestaurants = (Button)findViewById(R.id.btnNearbyRestaurants);
        // TODO: Get the user logged in and on their main MOGL page
        btnBeatingHunger = (Button)findViewById(R.id.btnBeatingHunger);
        btnBeatingHunger.setOnClickListener(v -> startActivity(new Intent(this, FeedingAmericaTourActivity.class)));

        btnNearbyRestaurants.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This intent sets no flags, so this screen stays on the back stack beneath
                // MainActivity.
                Intent intent = new Intent(SignupFinishedActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        // tracking this page
        trackPageView("Sign Up Completed");
    }
}
