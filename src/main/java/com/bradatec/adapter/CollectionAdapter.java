/*
 * Backs a list of saved system messages: callers fill it through addData, and getView binds each
 * SystemMessage's title, time and optional picture into a recycled row. Each row has a delete
 * control that posts a cancel request to the server. If the server returns the success code, that
 * item is dropped from the shared datas list. Short taps on the row content are reported, with the
 * row position, to the registered OnItemClickListener.
 */
package com.bradatec.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.kqjsq.BaseActivity;
import com.lorredor.kqjsq.R;
import com.lorredor.model.SystemMessage;
import com.lorredor.user.UserManager;
import com.lorredor.utils.Constant;
import com.lorredor.utils.ImageUtils;
import com.lorredor.utils.TextUtil;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏列表适配器
 */
public class CollectionAdapter extends BaseAdapter {

    /**
     * Held as a BaseActivity rather than a plain Context because cancelCollect needs its
     * showProgress and dismissProgress calls, as well as string resources and Toasts.
     */
    private BaseActivity mContext;
    /**
     * Backing list shared by getView and cancelCollect; every position handed to a listener
     * indexes into it, and it grows only through addData and shrinks through clear or a successful
     * cancel.
     */
    private List<SystemMessage> datas;
    private ImageUtils mImageUtils;

    /**
     * While this is null, short taps are dropped silently.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public CollectionAdapter(BaseActivity context) {
        mContext = context;
        datas = new ArrayList<SystemMessage>();
        mImageUtils = new ImageUtils(context);
    }

    /**
     * Appends rather than replaces, so successive loads accumulate; a null list is ignored and
     * triggers no refresh.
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
        // The id is just the index, so ids of later rows shift when cancelCollect removes an
        // earlier item.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Child views are looked up only for a freshly inflated row; a recycled convertView reuses
        // the ViewHolder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_collection, null);
            holder.deleteBtn = (TextView) convertView.findViewById(R.id.delete_btn);
            holder.pictureImg = (ImageView) convertView.findViewById(R.id.picture_img);
            holder.titleTxt = (TextView) convertView.findViewById(R.id.title_txt);
            holder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
            holder.content = convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SystemMessage message = datas.get(position);
        holder.titleTxt.setText(message.getTitle());
        holder.timeTxt.setText(message.getTime());
        // Visibility is set in both branches because a recycled row may still show the picture of
        // the message it held before.
        if (TextUtil.isEmpty(message.getPictureUrl())) {
            holder.pictureImg.setVisibility(View.GONE);
        } else {
            holder.pictureImg.setVisibility(View.VISIBLE);
            mImageUtils.loadPictureToSrc(message.getPictureUrl(), holder.pictureImg, R.drawable.default_picture);
        }

        // Listeners are rebuilt on every bind so a recycled row reports its current position, not
        // the one it was created for.
        holder.deleteBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCollect(position);
            }
        });

        // Each bind creates a new listener with its own start point, recorded on ACTION_DOWN and
        // compared on ACTION_UP.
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
                        // Squared distance is compared with 50 squared to avoid a square root.
                        // Down at (100,200) and up at (110,220) gives 100+400=500, which counts as
                        // a tap; up at (130,240) gives 900+1600=2500, not below the limit, so no
                        // click is reported.
                        if (xUnit * xUnit + yUnit * yUnit < maxL) {
                            // 判断为轻轻一点
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onItemClick(position);
                            }
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        return convertView;
    }

    /**
     * Posts the message id and the logged-in user's id; the progress shown before the request is
     * dismissed in both callbacks.
     */
    private void cancelCollect(final int position) {
        String url = UrlAddress.CANCEL_COLLECT_URL;
        SystemMessage message = datas.get(position);
        UserManager userManager = UserManager.getInstance(mContext);
        XHttpClient client = new XHttpClient(url, mContext);
        client.putParam("sysmessageid", message.getId());
        client.putParam("sysuserid", userManager.getUserData().getId());
        mContext.showProgress();
        client.request(XHttpClient.TYPE_POST, new TextCallback() {

            @Override
            public void onSuccess(String result) {
                mContext.dismissProgress();
                try {
                    JSONObject dataJson = new JSONObject(result);
                    int code = dataJson.getInt("code");
                    // Only this code removes the row; any other code shows the server's msg text
                    // and leaves the list unchanged.
                    if (code == Constant.RET_CODE_SUCCESS) {
                        // 取消收藏成功，移除该项
                        datas.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(mContext, mContext.getString(R.string.cancel_collect_success), Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = dataJson.getString("msg");
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg) {
                mContext.dismissProgress();
            }
        });
    }

    private class ViewHolder {
        private TextView deleteBtn;
        private ImageView pictureImg;
        private TextView titleTxt;
        private TextView timeTxt;
        private View content;
    }
}
