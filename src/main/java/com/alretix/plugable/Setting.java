/*
 * Shows and edits the settings of one device, whose address arrives in the launching Intent,
 * against the provider row at DB_URI/address. Two single-row lists use Setting_ListViewAdapter:
 * tapping the name row opens TimerNameEdit, and the PIN toggle either opens PasswActivity or turns
 * the PIN off at once. Child results come back through onActivityResult. There the provider is
 * updated, a SendCommand broadcast names each changed column, and the matching list is refreshed.
 * The app version comes from the package manager and the firmware version from the device row.
 */
package com.alretix.plugable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.powertech.plugable.R;

public class Setting  extends Activity implements PTDBConstants
{
	public ListView deviceInfo;
	public ListView pinEnable;
	Setting_ListViewAdapter deviceInfoAdp;
	Setting_ListViewAdapter pinEnableAdp;
	ContentResolver myContent;
	Button btn;
	String currentAddress;
	/**
	 * Fragment tag used when showing the help dialog.
	 */
	static final String DIALOG_HELP = "DialogHelpSetting";

	/**
	 * Request code for PasswActivity; onActivityResult dispatches on the result code instead, so
	 * this value is not checked there.
	 */
	private static final int REQUEST_ENABLE_PIN = 10;
	
	/**
	 * Broadcasts the SendCommand action with a URI of the form DB_URI/address/column/o_update,
	 * naming the column that just changed in the provider.
	 */
	private void postMessage(Uri uri)
	{
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.putExtra("Uri", uri);
		sendBroadcast(i);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ContentValues cvs;
		// Branches on the result code set by the child activity, not on the request code: 1
		// carries a name under namedata, 2 is PasswActivity closed without a PIN, 3 is a confirmed
		// PIN.
		switch(resultCode)
		{
		case 1:
			cvs = new ContentValues();
			byte[] result = (data.getByteArrayExtra("namedata"));
			// The name arrives as bytes; trim drops leading and trailing characters up to space,
			// zero bytes included, before it is stored.
			cvs.put("device_name", new String(result).trim());
			myContent.update(Uri.withAppendedPath(DB_URI,currentAddress), cvs, null, null);
			postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/"+"device_name" + "/" +"o_update"));
			// The adapter requeries the provider in getView, so notifying is enough to show the
			// stored name.
			deviceInfoAdp.notifyDataSetChanged();
			break;
		case 2:
			cvs = new ContentValues();	
			cvs.put("PIN_enable", (data.getExtras().getBoolean("enableFlag"))?1:0);
			myContent.update(Uri.withAppendedPath(DB_URI,currentAddress), cvs, null, null);
			postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/"+"PIN_enable" + "/" +"o_update"));
			pinEnableAdp.notifyDataSetChanged();
			break;
		case 3:
			cvs = new ContentValues();	
			// In this case PasswActivity sets enableFlag to true, so the PIN is switched on and
			// stored with its four numeric bytes in one update.
			cvs.put("PIN_enable", (data.getExtras().getBoolean("enableFlag"))?1:0);
			cvs.put("PIN_code", data.getExtras().getByteArray("pindata"));
			myContent.update(Uri.withAppendedPath(DB_URI,currentAddress), cvs, null, null);
			// One broadcast is sent per changed column, PIN_enable first and then PIN_code.
			postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/"+"PIN_enable" + "/" +"o_update"));
			postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/"+"PIN_code" + "/" +"o_update"));
			pinEnableAdp.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	@Override
	protected void onStart() {
	   super.onStart();
	}
    
    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
    	
    	
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.setting);
 
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
        // This must be set before GetFirmwareVersion is called below, since that method queries
        // through it.
        myContent = getContentResolver();
        Intent i=getIntent();
        // This address selects the provider row for every query and update on this screen and in
        // both adapters.
        currentAddress = (String)i.getExtras().get("device address");
        TextView tView = (TextView)findViewById(R.id.titleitem);
        TextView tv_3 = (TextView)findViewById(R.id.tv_3);
        TextView tv_4 = (TextView)findViewById(R.id.tv_4);
        TextView tv_1 = (TextView)findViewById(R.id.tv_1);
        TextView tv_2 = (TextView)findViewById(R.id.tv_2);
        tView.setText("Setting");
        tv_1.setText("App version");
        tv_3.setText("Firmware version");
        tv_2.setText(getAppVersion());
        tv_4.setText(GetFirmwareVersion());
        Button b= (Button)findViewById(R.id.addbutton);
		b.setVisibility(View.INVISIBLE);
		b= (Button)findViewById(R.id.editButton);
		b.setVisibility(View.INVISIBLE);
       
        
        deviceInfo = (ListView) findViewById(R.id.list1);
        pinEnable = (ListView) findViewById(R.id.list2);
        
        deviceInfoAdp = new Setting_ListViewAdapter(this,currentAddress);
        deviceInfoAdp.setSettingField(Setting_ListViewAdapter.DEVICE_INFO_FIELD);
        
        pinEnableAdp =new Setting_ListViewAdapter(this,currentAddress);
        pinEnableAdp.setSettingField(Setting_ListViewAdapter.DEVICE_PIN_FIELD);
        
        deviceInfo.setAdapter(deviceInfoAdp);
        pinEnable.setAdapter(pinEnableAdp);
        
        btn = (Button)findViewById(R.id.button1);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void onClick(View view) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				DeviceListDialog helpDialog = new DeviceListDialog();
				helpDialog.dialogID = R.layout.help_setting;
				helpDialog.dialogTitle = "help-Setting";
				// An OutOfMemoryError while showing the help dialog is caught, so the tap then
				// shows nothing instead of ending the app.
				try{
				 helpDialog.show(ft, DIALOG_HELP);
				}
				catch(OutOfMemoryError er)
				{
					
				}
			}
		});
        
        deviceInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				Cursor c = myContent.query(Uri.withAppendedPath(DB_URI,
						currentAddress), null, null, null, null);
				// moveToNext moves the cursor from before-first onto the first row that matches
				// the address.
				c.moveToNext();
				Intent intent = new Intent(Setting.this, TimerNameEdit.class);
				// Passes the stored name, or AppPower when it is empty, so the editor starts from
				// what the list shows.
				if(!c.getString(c.getColumnIndex("device_name")).equals(""))
					intent.putExtra("namedata", c.getString(c.getColumnIndex("device_name")));
				else 
					intent.putExtra("namedata", "AppPower");
				// The edited name is handled in onActivityResult under result code 1.
				startActivityForResult(intent, 1);
				c.close();
			}
        });
        pinEnableAdp.setButtonOnChengedListener(toggleButtonChanged);   
    }
    
	/**
	 * Called on each click of the PIN row's toggle; the PIN_enable value in the provider, not the
	 * toggle's checked state, decides what happens.
	 */
	private  Setting_ListViewAdapter.EventListener toggleButtonChanged = new Setting_ListViewAdapter.EventListener() 
	{	
		@Override
		public void buttonChangedListener(View view, boolean isChecked) 
		{
			ToggleButton btn = (ToggleButton) view;
			Cursor c = myContent.query(Uri.withAppendedPath(DB_URI,
					currentAddress), null, null, null, null);
			c.moveToNext();
			// Turning the PIN on needs a PIN first, so the toggle is set back to off until
			// PasswActivity returns; onActivityResult then stores the result and refreshes the row
			// from the provider.
			if(c.getInt(c.getColumnIndex("PIN_enable")) == 0)
			{
				Intent intent = new Intent(Setting.this, PasswActivity.class);
				startActivityForResult(intent,REQUEST_ENABLE_PIN);
				btn.setChecked(false);
			}else
			{
				// Turning the PIN off needs no input: the provider is updated and the change
				// broadcast at once, and the toggle is unchecked to match PIN_enable 0.
				ContentValues cv = new ContentValues();
				cv.put("PIN_enable", 0);
				myContent.update(Uri.withAppendedPath(DB_URI, currentAddress), cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI,currentAddress+"/"+"PIN_enable" + "/" +"o_update"));
				btn.setChecked(false);
			}
			c.close();
		}
	};

	/**
	 * Returns the package's versionName, or an empty string if the package info cannot be found;
	 * the version code is only printed to standard output.
	 */
	private String getAppVersion() {
		String versionName = "";
		try {

			// ---get the package info---
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			System.out.println("name = "+versionName + " || code = " + versionCode);
			
			
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		return versionName;
	}
	/**
	 * Reads column V000 of the device row and removes every occurrence of "Plug", so a stored
	 * value such as Plug1.2 is shown as 1.2.
	 */
	private String GetFirmwareVersion() {
		
			Cursor c = myContent.query(Uri.withAppendedPath(DB_URI,
						currentAddress), null, null, null, null);
			c.moveToNext();
			String strVersion=c.getString(c.getColumnIndex("V000"));
			c.close();
			
			return strVersion.replace("Plug", "");
	}
}
