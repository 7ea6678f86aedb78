/*
 * Loads the layout named main and shows RecommendAPI's update count in updateCountText when that
 * view exists. On each press of button1, it initializes RecommendAPI with sample values, sets the
 * sdid, phone number and source position, then opens the recommendation screen. Views and the
 * layout are found by resource name through MiscUtil.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.util.MiscUtil;

public class TestActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MiscUtil.getLayoutResIDByName(this, "main"));
		// 获取可更新数
		TextView tv = (TextView)findViewById(MiscUtil.getIdResIDByName(TestActivity.this, "updateCountText"));
		if(tv!=null){
			tv.setText("可更新数目：" + RecommendAPI.getUpdateCount(TestActivity.this));
		}

		Button button1 = (Button) findViewById(MiscUtil.getIdResIDByName(TestActivity.this, "button1"));
		button1.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 初始化
				RecommendAPI.init(TestActivity.this, "YOUR_APP_ID", "9999");
				
				// 设置sdid
				RecommendAPI.setSdid("1000000");
				
				// 设置手机号
				RecommendAPI.setPhoneNum("13900000000");
				
				// 设置来源位置
				RecommendAPI.setFromPos(TestActivity.this, 0);
				
				// 启动推荐窗口
				RecommendAPI.openRecommendActivity(TestActivity.this);
			}

		});
		
	}
}
