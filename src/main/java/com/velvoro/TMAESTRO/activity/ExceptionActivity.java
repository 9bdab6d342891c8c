package com.velvoro.TMAESTRO.activity;

import android.app.Activity;
import android.os.Bundle;

import com.velvoro.TMAESTRO.R;

/**
 * Shows the exception layout and does nothing else.
 */
public class ExceptionActivity extends Activity  {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_exception);

	}
}
