/*
 * Provides a header bar inflated from yelp_webview_header_fragment; onCreateView inflates it into
 * the given container without attaching it. It wires the Done text so that a tap finishes the
 * hosting activity, which closes whatever screen the header sits on. The fragment keeps references
 * to the header layout and the Done view but holds no other state. onCreate adds nothing beyond
 * the default behaviour.
 */
package com.zaltavio.activity.business;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltavio.R;

public class YelpWebViewHeaderFragment extends Fragment
{
        
        private TextView tvHeaderDone;
        private RelativeLayout header;
 
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
        }
        
        @Override
        public View onCreateView(
                        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
        {
                
                final View view = inflater.inflate(R.layout.yelp_webview_header_fragment, container, false);
                
                header = (RelativeLayout) view.findViewById(R.id.yelpHeader);
                tvHeaderDone = (TextView) view.findViewById(R.id.doneWebViewHeaderText);
                
                tvHeaderDone.setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                getActivity().finish();
                        }
                });

                return view;
        }

}
