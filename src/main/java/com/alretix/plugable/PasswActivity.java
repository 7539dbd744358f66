/*
 * Collects a four-character PIN twice and hands it back to the caller through setResult. The first
 * entry of four or more characters is stored in firstPass and the field is cleared. The second
 * entry is compared with it over the first four bytes. On a match the activity finishes with
 * result code 3, enableFlag true and the numeric PIN under pindata; on a mismatch both buffers are
 * zeroed and entry starts over. Pressing back finishes with result code 2 and enableFlag false.
 */
package com.alretix.plugable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.powertech.plugable.R;

public class PasswActivity extends Activity 
{
	public TextView tv_title;
	public EditText et_password;
	/**
	 * False while waiting for the first entry, true while waiting for the confirmation.
	 */
	public boolean bRepeat  = false;
	public byte[] firstPass;
	public byte[] secondPass;
	
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The repeat-count check reacts only to the first press of back, not to auto-repeats while
		// it is held.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			Intent intent = new Intent();
			intent.putExtra("enableFlag", false);
			// Result code 2 tells the caller that no PIN was set; Setting then stores PIN_enable
			// as 0.
			setResult(2,intent);
			this.finish();
		}
	return super.onKeyDown(keyCode, event);
	}
   @Override
	protected void onStart() {
	   super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 



		setContentView(R.layout.passw_layout);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
		TextView tView = (TextView)findViewById(R.id.titleitem);
		tView.setText("Pin Code");
		Button b= (Button)findViewById(R.id.addbutton);
		b.setVisibility(View.INVISIBLE);
		b= (Button)findViewById(R.id.editButton);
		b.setVisibility(View.INVISIBLE);
		
		et_password = (EditText) findViewById(R.id.et_password);
		tv_title = (TextView) findViewById(R.id.tv_title);

		tv_title.setTextSize(18);
		tv_title.setTextColor(Color.parseColor("#FFFFFF"));
		tv_title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tv_title.setSingleLine();
		tv_title.setHorizontallyScrolling(true);
		tv_title.setMarqueeRepeatLimit(100);
		tv_title.setFocusableInTouchMode(true);
		tv_title.setSelected(true);
		tv_title.setFocusable(true); 
		et_password.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				// Input is acted on as soon as the field reaches four characters; clearing the
				// field with setText re-enters this callback with length 0, which falls through
				// with no effect.
				if(et_password.getText().length() >= 4)
				{
					if(bRepeat)
					{
						secondPass = et_password.getText().toString().getBytes();
						// Only the first four bytes are compared, so any characters past the
						// fourth are ignored.
						if(secondPass[0] == firstPass[0] && secondPass[1] == firstPass[1] && 
								secondPass[2] == firstPass[2] && secondPass[3] == firstPass[3]  )
						{						
							// Each of the 4 characters becomes its numeric value, so "1234" becomes the
							// bytes {1, 2, 3, 4}.
							secondPass = new byte[4];
							for(int i=0;i<secondPass.length;i++)
								secondPass[i] = (byte) Character.getNumericValue(firstPass[i]);							
							Intent intent = new Intent();
							intent.putExtra("enableFlag", true);
							intent.putExtra("pindata", secondPass);
							// Result code 3 makes the caller store both PIN_enable and PIN_code.
							setResult(3,intent);
							finish();
						}else{
							tv_title.setText("password error");
							bRepeat = false;
							et_password.setText("");	
							// Zeroes the first four bytes of both buffers; with bRepeat false, the
							// next four-character entry overwrites firstPass.
							for(int i=0;i<4;i++)
							{
								firstPass[i] = 0x00;
								secondPass[i] = 0x00;
							}
						}
					}else
					{
						// Raw bytes of the text as typed; the numeric conversion happens only
						// after confirmation.
						firstPass = et_password.getText().toString().getBytes();
						et_password.setText("");							
						tv_title.setText("Please input password again");
						bRepeat = true;
					}
				}
			}
		});
	}
}
