/*
 * Backs a list view with device messages. Callers append pages with addData or empty the list with
 * clear, and each of these tells attached views to redraw. getView then binds one message's title
 * and time into a row. Rows are inflated once and reused through a holder kept in the view tag, so
 * scrolling does not repeat the findViewById lookups.
 */
package com.bradatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorredor.kqjsq.R;
import com.lorredor.model.DeviceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备消息列表适配器
 */
public class DeviceMessageAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Owned by the adapter and changed only by addData and clear. Positions index into it
     * directly, so item ids are just positions and shift after a clear.
     */
    private List<DeviceMessage> datas = new ArrayList<DeviceMessage>();

    public DeviceMessageAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null list is ignored and causes no redraw. Entries go after the existing ones, and
     * duplicates are kept.
     */
    public void addData(List<DeviceMessage> list) {
        if (list != null) {
            datas.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_message, null);
            holder.titleTxt = (TextView) convertView.findViewById(R.id.title_txt);
            holder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
            convertView.setTag(holder);
        } else {
            // A recycled row was inflated by this adapter, so its tag already holds the holder set
            // when it was created.
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceMessage message = datas.get(position);
        holder.titleTxt.setText(message.getTitle());
        holder.timeTxt.setText(message.getTime());
        return convertView;
    }

    private class ViewHolder {
        private TextView titleTxt;
        private TextView timeTxt;
    }
}
