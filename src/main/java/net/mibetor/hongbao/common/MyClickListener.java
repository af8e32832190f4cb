/*
 * Click listener that keeps a string from its constructor and does nothing when clicked.
 */
package net.mibetor.hongbao.common;

import android.view.View;

public class MyClickListener implements View.OnClickListener {
	String mStrV;
	public MyClickListener(String strV){
		mStrV = strV;
	}

	@Override
	public void onClick(View v) {
		
	}
}
