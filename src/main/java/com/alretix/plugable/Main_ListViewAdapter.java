/*
 * Lists every device row from the content provider, ordered by device_ready descending so rows
 * with a higher value come first. getCount and getView each run the same query and close the
 * cursor before returning, so the count and each row reflect the provider's current data rather
 * than a kept cursor. Rows are inflated from the device_list layout, and a ViewHolder is stored in
 * each view's tag so recycled views skip the findViewById lookups.
 */
package com.alretix.plugable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.powertech.plugable.R;

import java.util.ArrayList;
import java.util.List;

public class Main_ListViewAdapter extends BaseAdapter
{
	/**
	 * Obtained once in the constructor and reused for every row inflation.
	 */
	LayoutInflater infater = null;
	private Context mainContext;
	/**
	 * Indexed by product_id minus one: product_id 1 maps to product_a and product_id 2 maps to
	 * product_b.
	 */
	private List<Drawable> productImages;
	/**
	 * Holds only the latest query, and each method that opens it closes it before returning.
	 */
	private Cursor lc;

    public class ViewHolder
	{
    	ImageView iv_device;
		TextView tx_devicename;
		TextView tx_mac;
		TextView tx_status;
		RelativeLayout rl_itemlist;

		public ViewHolder(View view)
		{
			iv_device = (ImageView)view.findViewById(R.id.iv_device);
			tx_devicename = (TextView)view.findViewById(R.id.tx_devicename);
			tx_mac = (TextView)view.findViewById(R.id.tx_mac);
			tx_status = (TextView)view.findViewById(R.id.tx_status);
			rl_itemlist = (RelativeLayout)view.findViewById(R.id.listitem1);
		}
	}

	public Main_ListViewAdapter(Context context) {
		//  Get the layout inflater
        
        infater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainContext = context;
        
        productImages = new ArrayList<Drawable>();
        productImages.add(context.getResources().getDrawable(R.drawable.product_a));
        productImages.add(context.getResources().getDrawable(R.drawable.product_b));
        
        lc = null;
    }

    @Override
    public int getCount() {
    	ContentResolver cr = mainContext.getContentResolver();
    	// The "*" path segment asks for all devices rather than one address; getView uses the same
    	// URI and sort order, so its positions line up with this count.
    	Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, "*");
    	lc = cr.query(u, null, null, null, "device_ready DESC");
    	int value = lc.getCount();
    	lc.close();
    	return value;
    }
    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    // Override this method to inflate our layout
    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder Holder;
    	View view = convertview;
		if (view == null){
			view = infater.inflate(R.layout.device_list, null);
			Holder = new ViewHolder(view);
			view.setTag(Holder);
		}else{
			Holder = (ViewHolder)convertview.getTag();
		}
		
		ContentResolver cr = mainContext.getContentResolver();
    	Uri u = Uri.withAppendedPath(PTDBConstants.DB_URI, "*");
    	lc = cr.query(u, null, null, null, "device_ready DESC");
    	
    	// Position indexes the same ordering that getCount counted, so position 0 is the row with
    	// the highest device_ready.
    	lc.moveToPosition(position);
    	int pid = lc.getInt(lc.getColumnIndex("product_id"));
    	// product_id 0 shows no image.
    	if(pid != 0)
    		Holder.iv_device.setImageDrawable(productImages.get(pid - 1));
    	else
    		Holder.iv_device.setImageDrawable(null);
    	// An empty stored name falls back to the label AppPower.
    	if(!lc.getString(lc.getColumnIndex("device_name")).equals(""))
    		Holder.tx_devicename.setText(lc.getString(lc.getColumnIndex("device_name")));
    	else 
    		Holder.tx_devicename.setText("AppPower");
    	Holder.tx_mac.setText("Address : " + lc.getString(lc.getColumnIndex("MAC_Addr")));
    	// A device_ready of 0 is shown as Disconnected in red; any other value is shown as
    	// Connected in green.
    	int status  = lc.getInt(lc.getColumnIndex("device_ready"));
        Holder.tx_status.setText((status == 0)?"Disconnected":"Connected");
        if(status == 0)
        {
        	Holder.tx_status.setTextColor(Color.RED);
        }
    	else {
    		Holder.tx_status.setTextColor(Color.GREEN);
		}
        lc.close();
        return view;
    }
}
