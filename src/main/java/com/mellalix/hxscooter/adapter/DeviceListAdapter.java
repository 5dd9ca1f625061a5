/*
 * Shows a list of scanned BLE devices as rows inflated from the layout given at construction, each
 * row with the device's name and address. setData only replaces the list reference and doesn't
 * notify the list view.
 */
package com.mellalix.hxscooter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.beans.BleDevice;

import java.util.ArrayList;
import java.util.List;

/** Rows of the scan list: each shows a device's name and address. */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutResId;
    /**
     * The caller's list is used directly, so later changes to it show on the next refresh.
     */
    private List<BleDevice> data = new ArrayList<>();

    public DeviceListAdapter(Context context, int layoutResId) {
        this.context = context;
        this.layoutResId = layoutResId;
    }

    public void setData(List<BleDevice> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't stay with a device when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without attaching, because the list view adds the row itself; recycled rows
            // are reused and only their texts are reset.
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        BleDevice device = data.get(position);
        TextView name = convertView.findViewById(R.id.tv_device_name);
        TextView address = convertView.findViewById(R.id.tv_device_address);
        // BluetoothDevice.getName() can return null, and TextView then shows empty text.
        name.setText(device.getDevice().getName());
        address.setText(device.getDevice().getAddress());
        return convertView;
    }
}
