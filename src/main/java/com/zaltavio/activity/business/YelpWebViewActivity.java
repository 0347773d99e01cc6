/*
 * Shows the page given in the "url" extra inside a WebView with JavaScript turned on. The plain
 * WebViewClient keeps link navigation inside the view instead of handing it to another app.
 * Nothing loads when there are no extras or the url is empty.
 */
package com.zaltavio.activity.business;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltavio.R;

public class YelpWebViewActivity extends FragmentActivity
{
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_yelp_web_view);
                
                final WebView yelpWebView = (WebView)findViewById(R.id.yelpWebview);
                yelpWebView.setWebViewClient(new WebViewClient());
                yelpWebView.getSettings().setJavaScriptEnabled(true);
 
                if(getIntent().getExtras() != null)
                {
                        final String webUrl = getIntent().getExtras().getString("url");
                        if(!webUrl.isEmpty())
                        {
                                yelpWebView.loadUrl(webUrl);
                        }
                }
        }

}
