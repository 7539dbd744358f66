/*
 * Shows the name passed as a String in "namedata" for editing and, on OK, returns result code 1
 * with the text's bytes under the same key, then closes.
 */
package com.alretix.plugable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.powertech.plugable.R;

/**
 * Edits a name of at most 16 characters. The current name arrives as the "namedata" String; OK
 * returns result code 1 with "namedata" as bytes.
 */
public class TimerNameEdit extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.timer_name_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
		TextView tView = (TextView) findViewById(R.id.titleitem);
		tView.setText("Name");
		Button b = (Button) findViewById(R.id.addbutton);
		b.setVisibility(View.INVISIBLE);
		b = (Button) findViewById(R.id.editButton);
		b.setVisibility(View.INVISIBLE);

		final EditText et_name = (EditText) findViewById(R.id.et_name);
		// A missing extra leaves the field empty, since TextView shows null as empty text.
		et_name.setText(getIntent().getStringExtra("namedata"));
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// getBytes uses the default charset and TimerAdd decodes with new String(bytes),
				// so the two ends agree; a non-ASCII name takes more bytes than it has characters.
				intent.putExtra("namedata", et_name.getText().toString().getBytes());
				// 1 is the only code that TimerAdd and Setting's caller act on in the shown code.
				setResult(1, intent);
				finish();
			}
		});
	}
}
