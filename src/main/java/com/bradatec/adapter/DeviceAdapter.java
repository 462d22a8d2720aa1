/*
 * Shows the user's devices as rows with the device name, its AP name and an admin badge, filled by
 * addData and emptied by clear. It does no network work itself. Both the delete control and short
 * taps on the row content are forwarded, with the row position, to the one registered
 * OnItemClickListener. That listener must act on the same positions the datas list holds.
 */
package com.bradatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorredor.kqjsq.R;
import com.lorredor.model.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备管理列表适配器
 */
public class DeviceAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Backing list; positions passed to the listener index into it, and only addData and clear
     * change it here.
     */
    private List<Device> datas;

    /**
     * One listener receives both taps and delete requests; while it is null, both are dropped
     * silently.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
        void onItemDelete(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public DeviceAdapter(Context context) {
        mContext = context;
        datas = new ArrayList<Device>();
    }

    /**
     * Appends to the current rows; null input is ignored without a refresh.
     */
    public void addData(List<Device> list) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row gets its child views cached in a tagged ViewHolder; a recycled row reuses that
        // holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, null);
            holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
            holder.adminImg = (ImageView) convertView.findViewById(R.id.admin_img);
            holder.addressTxt = (TextView) convertView.findViewById(R.id.address_txt);
            holder.deleteBtn = (TextView) convertView.findViewById(R.id.delete_btn);
            holder.content = convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Device device = datas.get(position);
        holder.nameTxt.setText(device.getName());
        holder.addressTxt.setText(device.getApName());
        // isAdmin returns an int here; only exactly 1 shows the badge and any other value hides
        // it. Both branches are needed because a recycled row may carry the previous device's
        // badge state.
        if (device.isAdmin() == 1) {
            holder.adminImg.setVisibility(View.VISIBLE);
        } else {
            holder.adminImg.setVisibility(View.GONE);
        }

        // Delete only reports the position; removing the device from datas and refreshing the list
        // is left to the listener.
        holder.deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemDelete(position);
                }
            }
        });

        // Each bind makes a fresh listener whose start point comes from ACTION_DOWN.
        holder.content.setOnTouchListener(new View.OnTouchListener() {

            private float startX = 0;
            private float startY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float endX = event.getX();
                        float endY = event.getY();
                        float xUnit = startX - endX;
                        float yUnit = startY - endY;
                        float maxL = 50 * 50;
                        // Same 50-pixel tap rule as squared distance: down at (0,0) and up at
                        // (30,30) gives 1800, below 2500, so it is a tap; a longer drag is
                        // ignored.
                        if (xUnit * xUnit + yUnit * yUnit < maxL) {
                            // 判断为轻轻一点
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClick(position);
                            }
                        }
                        break;
                }
                // Returning false leaves the touch unconsumed so the view's normal handling still
                // runs.
                return false;
            }
        });

        return convertView;
    }

    private class ViewHolder {
        private TextView deleteBtn;
        private TextView nameTxt;
        private ImageView adminImg;
        private TextView addressTxt;
        private View content;
    }
}
