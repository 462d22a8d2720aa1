/*
 * Holds the logged-in user in memory, uses UserDataUtil for persistence and performs the login
 * request. getInstance() hands out one shared instance built on the application context. A caller
 * registers a LoginListener and then calls login(). Its HTTP callback parses the JSON reply, fills
 * the in-memory User and the saved credentials on success, and reports the outcome to that
 * listener. getPhone() and getToken() fall back to saved values when the in-memory field is empty.
 */
package com.lorredor.user;

import android.app.Application;
import android.content.Context;

import com.lorredor.kqjsq.R;
import com.lorredor.utils.Constant;
import com.lorredor.utils.LogUtility;
import com.lorredor.utils.TextUtil;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户管理类，用于登录管理
 */
public class UserManager {

    private final static String TAG = "UserManager";
    /**
     * Parameter names for the login POST, separate from the preference keys used by UserDataUtil.
     */
    private static final String KEY_PHONE = "username";
    private static final String KEY_PASSWORD = "pwd";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_OS_TYPE = "ostype";
    public static final String OS_TYPE_ANDROID = "1";
    private static final String KEY_NICK_NAME = "nickName";
    private static final String KEY_AVATAR = "avatar";
    private Context mContext;
    private User mUserData;
    private UserDataUtil mDataUtil;
    /**
     * Created lazily by getInstance(), so mLoginListener is shared by every caller that logs in,
     * and the last setLoginListener() call wins.
     */
    private static UserManager mUserManager;
    private LoginListener mLoginListener;

    private UserManager(Context context) {
        mDataUtil = new UserDataUtil(context);
        mUserData = new User();
        mContext = context;
    }

    public User getUserData() {
        if(mUserData == null) {
            mUserData = new User();
        }
        return mUserData;
    }

    public void setUserData(User user) {
        mUserData = user;
    }

    public String getPhone() {
        if(TextUtil.isEmpty(mUserData.getPhone())) {
            mUserData.setPhone(mDataUtil.getUser()[0]);
        }
        return mUserData.getPhone();
    }

    /**
     * Reloads the saved token when the in-memory one is empty, for example in a new process after
     * an earlier login.
     */
    public String getToken() {
        if(TextUtil.isEmpty(mUserData.getToken())) {
            mUserData.setToken(mDataUtil.getToken());
        }
        return mUserData.getToken();
    }

    /**
     * UserManager单例，使用ApplicationContext创建
     * @return 单例UserManager
     */
    public static UserManager getInstance(Context ctx) {
        // A non-Application context is replaced by the application context, so the long-lived
        // instance holds no activity.
        if(!(ctx instanceof Application)) {
            ctx = ctx.getApplicationContext();
        }
        if(mUserManager == null) {
            mUserManager = new UserManager(ctx);
        }
        return mUserManager;
    }

    public void setLoginListener(LoginListener loginListener) {
        mLoginListener = loginListener;
    }

    public void logout() {
        mUserData.setToken(null);
        mDataUtil.logout();
    }

    public void login(final User user, String url) {
        // Without a listener the request is never sent; only an error is logged.
        if(mLoginListener == null) {
            LogUtility.LOGE(TAG, "login failed,please call setCallback to set a Callbck");
        } else {
            XHttpClient client = new XHttpClient(url, mContext);
            client.putParam(KEY_PHONE, user.getPhone());
            client.putParam(KEY_PASSWORD, user.getPassword());
            client.putParam(KEY_OS_TYPE, UserManager.OS_TYPE_ANDROID);
            client.putParam("globalroaming", user.getGlobalRoaming());
            client.request(XHttpClient.TYPE_POST, new TextCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject data = new JSONObject(result);
                        // A reply whose "code" differs from RET_CODE_SUCCESS passes its "msg" to
                        // onFailed. Malformed JSON, or a missing key here or inside "data", ends
                        // in the JSONException branch with the generic request_error text.
                        if(data.getInt("code") != Constant.RET_CODE_SUCCESS) {
                            String msg = data.getString("msg");
                            mLoginListener.onFailed(msg);
                        } else {
                            mUserData.setPhone(user.getPhone());
                            mUserData.setPassword(user.getPassword());
                            data = data.getJSONObject("data");
                            mUserData.setToken(data.getString("token"));
                            mUserData.setNickName(data.getString("nickname"));
                            mUserData.setAvatar(data.getString("imageurl"));
                            mUserData.setId(data.getString("sysuserid"));
                            // Persisting happens only after every field has parsed, so a reply
                            // missing any of them changes no saved data, though mUserData may
                            // already hold the new phone and password.
                            mDataUtil.saveUser(user.getPhone(), user.getPassword(), user.getGlobalRoaming());
                            mDataUtil.saveToken(mUserData.getToken());
                            mLoginListener.onLoginSuccess();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLoginListener.onFailed(mContext.getString(R.string.request_error));
                    }
                }

                @Override
                public void onError(String error) {
                    mLoginListener.onFailed(mContext.getString(R.string.request_error));
                }
            });
        }
    }

    public interface UserListener {
        void onFailed(String msg);
    }

    public interface PasswordListener {
        void onChangeSuccess();
        void onFindSuccess();
    }

    public interface LoginListener extends UserListener {
        void onLoginSuccess();
    }

    public interface UserInfoListener {
        void onGetSuucess(User user);
        void onUpdateSuccess();
    }

}
