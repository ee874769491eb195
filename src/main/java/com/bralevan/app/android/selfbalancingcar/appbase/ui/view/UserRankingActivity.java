/*
 * Screen that sets the ranking list layout and looks up its ListView; its data and listener hooks
 * are empty.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.ui.view;

import android.os.Bundle;
import android.widget.ListView;

import com.bralevan.app.android.selfbalancingcar.appbase.R;
import com.bralevan.app.android.selfbalancingcar.appbase.ui.activity.BaseActivtiy;

public class UserRankingActivity  extends BaseActivtiy
{
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_ranking_listview_layout);
		// Called after setContentView, since findViewById searches the layout just set.
		initViews();


	}
	
	 @Override
	    protected void initViews()
	    {
	        listView = (ListView)findViewById(R.id.rank_listview);
	    }

	    @Override
	    protected void initData()
	    {

	    }

	    @Override
	    protected void initListeners()
	    {

	    }
}
