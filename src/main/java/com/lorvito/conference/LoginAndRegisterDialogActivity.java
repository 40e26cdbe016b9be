/*
 * Fills the tab host with two embedded activities tagged login and register, each started from its
 * Intent by this TabActivity's LocalActivityManager. Callers find the children under these tags.
 */
package com.lorvito.conference;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

/**
 * Login and register dialog: LoginActivity and RegisterActivity are its tabs and finish it through
 * getParent(). It sets no result; the caller reads the stored session key.
 */
public class LoginAndRegisterDialogActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but before any tab adds content, while the window still
		// accepts features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TabHost tabhost = getTabHost();
		tabhost.addTab(tabhost.newTabSpec("login").setIndicator("登录")
				.setContent(new Intent(this, LoginActivity.class)));
		tabhost.addTab(tabhost.newTabSpec("register").setIndicator("注册")
				.setContent(new Intent(this, RegisterActivity.class)));
	}
}
