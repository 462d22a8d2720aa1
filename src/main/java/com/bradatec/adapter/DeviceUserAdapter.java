/*
 * Lists the users attached to a device, with avatar, nickname, admin badge and one action button.
 * The button's role depends on the user's type code and on whether setAdminMode was called. In
 * admin mode, pending applicants get an approval button and plain users a delete button. Clicks
 * are passed with the row position to the UserListener. Outside admin mode the button stays hidden
 * for every type.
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
import com.lorredor.model.DeviceUser;
import com.lorredor.utils.ImageUtils;
import com.lorredor.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备用户列表适配器
 */
public class DeviceUserAdapter extends BaseAdapter {

    /**
     * Type codes compared with DeviceUser.getType; a value outside these three gets neither the
     * badge nor the button.
     */
    public static final int TYPE_USER = 0;
    public static final int TYPE_ADMIN = 1;
    public static final int TYPE_APPLY = 2;

    private Context mContext;
    private List<DeviceUser> datas;
    private ImageUtils mImageUtils;

    /**
     * Starts false and can only be switched on, never back off; it affects only rows bound after
     * the call.
     */
    private boolean isAdminMode = false;
    private UserListener mUserListener;

    public void setAdminMode() {
        isAdminMode = true;
    }

    public interface UserListener {
        void onUserApproval(int position);
        void onUserDelete(int position);
    }

    /**
     * While no listener is set, button clicks do nothing.
     */
    public void setUserListener(UserListener userListener) {
        mUserListener = userListener;
    }

    public DeviceUserAdapter(Context context) {
        mContext = context;
        datas = new ArrayList<DeviceUser>();
        mImageUtils = new ImageUtils(context);
    }

    /**
     * Appends; null input is ignored without a refresh.
     */
    public void addData(List<DeviceUser> list) {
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
        // Fresh rows cache their child views in a tagged ViewHolder; recycled rows reuse it.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_user, null);
            holder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
            holder.nicknameTxt = (TextView) convertView.findViewById(R.id.nickname_txt);
            holder.adminImg = (ImageView) convertView.findViewById(R.id.admin_img);
            holder.operateBtn = (TextView) convertView.findViewById(R.id.operate_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DeviceUser user = datas.get(position);
        holder.nicknameTxt.setText(user.getNickname());
        // An empty avatar gets the default drawable directly; otherwise the loader is given the
        // same drawable as its fallback.
        if (TextUtil.isEmpty(user.getAvatar())) {
            holder.avatarImg.setImageResource(R.drawable.default_avatar);
        } else {
            mImageUtils.loadPictureToSrc(user.getAvatar(), holder.avatarImg, R.drawable.default_avatar);
        }

        // Admins get the badge. The button decision below also ends hidden for them, since
        // TYPE_ADMIN matches neither button case.
        if (user.getType() == TYPE_ADMIN) {
            holder.adminImg.setVisibility(View.VISIBLE);
            holder.operateBtn.setVisibility(View.GONE);
        } else {
            holder.adminImg.setVisibility(View.GONE);
        }

        // With admin mode on, TYPE_APPLY (2) shows "approval" and TYPE_USER (0) shows "delete";
        // with it off, both fall to the last branch and the button is hidden.
        if (user.getType() == TYPE_APPLY && isAdminMode) {
            holder.operateBtn.setVisibility(View.VISIBLE);
            holder.operateBtn.setText(R.string.approval);
        } else if (user.getType() == TYPE_USER && isAdminMode) {
            holder.operateBtn.setVisibility(View.VISIBLE);
            holder.operateBtn.setText(R.string.delete);
        } else {
            holder.operateBtn.setVisibility(View.GONE);
        }
        // The click re-checks the type, so only types 2 and 0 reach a callback; the approval or
        // deletion itself is left to the listener.
        holder.operateBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUserListener != null) {
                    if (user.getType() == TYPE_APPLY) {
                        mUserListener.onUserApproval(position);
                    } else if (user.getType() == TYPE_USER) {
                        mUserListener.onUserDelete(position);
                    }
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        private ImageView avatarImg;
        private TextView nicknameTxt;
        private ImageView adminImg;
        private TextView operateBtn;
    }
}
