/*
 * Help page showing a WeChat id inside the device help flow: it inflates the layout, sets the
 * title and the back label, and pops itself off the fragment back stack when the back button is
 * tapped.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;

public class FragmentMainDeviceHelpWechatId extends AbstractSubDeviceFragment {
	public static final String TAG = "FragmentMainDeviceHelpWechatId";

	@Override
	protected String getPageName() {
		return TAG;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_main_device_help_wechat_id, container, false);
		final TextView title = (TextView) view.findViewById(R.id.action_bar_title);
		title.setText(getString(R.string.label_help_wechat_id));
		final View backButton = view.findViewById(R.id.action_bar_button_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				FragmentMainDeviceHelpWechatId.this.onBackPressed();
			}
		});
		final TextView backText = (TextView) view.findViewById(R.id.action_bar_text_back);
		// The back label names the device help page that popping the back stack returns to.
		backText.setText(getActivity().getString(R.string.label_device_help_short));
		return view;
	}

	@Override
	public boolean onBackPressed() {
		// Popping the fragment back stack closes this page, and returning true reports the back
		// press as handled.
		getFragmentManager().popBackStack();
		return true;
	}

}
