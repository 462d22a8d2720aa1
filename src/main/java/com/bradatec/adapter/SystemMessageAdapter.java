/*
 * Displays system messages as read-only rows of title, time and an optional picture loaded from
 * its URL. Data arrives through addData and is removed by clear, and each change refreshes the
 * list. getView reuses recycled rows through a ViewHolder tag. It sets up no click or touch
 * handling of its own.
 */
package com.bradatec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorredor.kqjsq.R;
import com.lorredor.model.SystemMessage;
import com.lorredor.utils.ImageUtils;
import com.lorredor.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息适配器
 */
public class SystemMessageAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Backing list; addData and clear are the only ways it changes.
     */
    private List<SystemMessage> datas;
    private ImageUtils mImageUtils;

    public SystemMessageAdapter(Context context) {
        mContext = context;
        datas = new ArrayList<SystemMessage>();
        mImageUtils = new ImageUtils(context);
    }

    /**
     * Appends to the existing messages; a null list is ignored and causes no refresh.
     */
    public void addData(List<SystemMessage> list) {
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
        // Child views are looked up once per inflated row and cached in its tag; recycled rows
        // read them back.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_system_message, null);
            holder.pictureImg = (ImageView) convertView.findViewById(R.id.picture_img);
            holder.titleTxt = (TextView) convertView.findViewById(R.id.title_txt);
            holder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SystemMessage message = datas.get(position);
        holder.titleTxt.setText(message.getTitle());
        holder.timeTxt.setText(message.getTime());
        // An empty picture URL hides the image; both branches set visibility because a recycled
        // row may still show a previous picture.
        if (TextUtil.isEmpty(message.getPictureUrl())) {
            holder.pictureImg.setVisibility(View.GONE);
        } else {
            holder.pictureImg.setVisibility(View.VISIBLE);
            // The loader is given default_picture as its fallback for this URL.
            mImageUtils.loadPictureToSrc(message.getPictureUrl(), holder.pictureImg, R.drawable.default_picture);
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView pictureImg;
        private TextView titleTxt;
        private TextView timeTxt;
    }
}
