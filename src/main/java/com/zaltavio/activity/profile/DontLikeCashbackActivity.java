/*
 * Offers two choices: the link-card button only closes this screen, handing control back to
 * whatever screen lies beneath it, while the skip button opens SignupFinishedActivity and leaves
 * this screen on the back stack beneath it.
 */
package com.zaltavio.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaltavio.R;
import com.zaltavio.activity.MoglFragmentActivity;

public class DontLikeCashbackActivity extends MoglFragmentActivity
{

	private Button btnLinkCard;
	private Button btnSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dont_like_cashback_layout);

		btnLinkCard = (Button)findViewById(R.id.btnLinkCard);

		btnSkip = (Button)findViewById(R.id.btnSkip);

		btnLinkCard.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});	
		
		btnSkip.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(DontLikeCashbackActivity.this, SignupFinishedActivity.class);
				startActivity(intent);
			}
		});	
		
		// Logged each time onCreate runs, after both buttons are wired.
		trackPageView("Don't Like Cash Back");
	}
}
