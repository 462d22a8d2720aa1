/*
 * Splash screen that requires a stored protocol approval, then permissions, then runs a 3-second
 * timer alongside an automatic login with saved credentials. The timer and the login callbacks
 * race, and whichever finishes last picks the next screen. isCountDown, guarded by the activity's
 * monitor, records that the timer has fired. loginFlag records the login state.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lorredor.user.User;
import com.lorredor.user.UserDataUtil;
import com.lorredor.user.UserManager;
import com.lorredor.utils.PermissionUtils;
import com.lorredor.utils.TextUtil;
import com.lorredor.view.ProctolDialog;
import com.lorredor.view.ToastDialog;
import com.lorredor.utils.UrlAddress;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeScreen extends BaseActivity implements UserManager.LoginListener {

    private PermissionUtils mPermissionUtils;
    private UserDataUtil mUserDataUtil;
    private boolean isDestoryed = false;
    private static final int LOGIN_FLAG_NONE = 0;
    private static final int LOGIN_FLAG_LOGING = 1;
    private static final int LOGIN_FLAG_SUCCESS = 2;
    private static final int LOGIN_FLAG_FAILED = 3;
    /**
     * Volatile because jump() reads it on the Timer thread while the login callbacks write it.
     */
    private volatile int loginFlag = LOGIN_FLAG_NONE;

    /**
     * Set once, under the activity's lock, when the timer fires; the login callbacks navigate only
     * after it is true.
     */
    private boolean isCountDown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mUserDataUtil = new UserDataUtil(this);
        if(!mUserDataUtil.getBoolean(UserDataUtil.KEY_APPROVE_PROCTOL)) {
            showProctol();
        } else {
            judgePermission();
        }
    }

    /**
     * A true result from checkPermission() leaves initWelcome() to onRequestPermissionsResult;
     * false starts it here.
     */
    private void judgePermission() {
        mPermissionUtils = new PermissionUtils(this);
        if(mPermissionUtils.isAllGranted()) {
            initWelcome();
        } else {
            if (!mPermissionUtils.checkPermission()) {
                initWelcome();
            }
            //checkPermission()中间接调用了onRequestPermissionResult回调
        }
    }

    private void showProctol() {
        ProctolDialog dialog = new ProctolDialog(this);
        dialog.setProctolListener(new ProctolDialog.ProctolListener() {
            @Override
            public void onDisappoint() {
                finish();
            }

            @Override
            public void OnConfirm() {
                // Persisting the approval before the permission step means the dialog is skipped
                // on later launches.
                mUserDataUtil.save(UserDataUtil.KEY_APPROVE_PROCTOL, new Boolean(true));
                judgePermission();
            }

            @Override
            public void onProctolPressed() {
                jumpToProctol();
            }
        });
        dialog.show();
    }

    private void jumpToProctol() {
        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.putExtra("data", "用户协议和隐私政策");
        // Opens the bundled asset page in WebActivity's URL mode, with the "data" string as its
        // title.
        intent.putExtra("extra", "file:///android_asset/protocol.html");
        intent.putExtra("type", WebActivity.TYPE_URL);
        startActivity(intent);
    }

    private void initWelcome() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (WelcomeScreen.this) {
                    if(!isCountDown) {
                        isCountDown = true;
                        jump();
                    }
                }
                // Cancelling after the single run lets the Timer's background thread end.
                timer.cancel();
            }
        }, 3000);
        autoLogin();
    }

    private void autoLogin() {
        String[] userInfo = mUserDataUtil.getUser();
        // Auto-login runs only when phone, password and roaming value are all non-empty; otherwise
        // loginFlag stays NONE and the timer goes straight to the login screen.
        if(!TextUtil.isEmpty(userInfo[0]) && !TextUtil.isEmpty(userInfo[1]) &&
                !TextUtil.isEmpty(userInfo[2])) {
            mUserManager.setLoginListener(this);
            User user = new User();
            user.setPhone(userInfo[0]);
            user.setPassword(userInfo[1]);
            user.setGlobalRoaming(userInfo[2]);
            // Set before login() so that a timer firing during the request sees LOGING and leaves
            // navigation to the callback.
            loginFlag = LOGIN_FLAG_LOGING;
            mUserManager.login(user, UrlAddress.LOGIN_URL);
        }
    }

    private void jump() {
        // Example: the timer fires at 3 s and the reply arrives at 5 s; this returns, and at 5 s
        // onLoginSuccess sees isCountDown true and opens the main screen.
        if(isDestoryed || loginFlag == LOGIN_FLAG_LOGING) {
            return;
        }
        if(!TextUtil.isEmpty(mUserDataUtil.getUser()[0]) &&
                loginFlag == LOGIN_FLAG_SUCCESS) {
            jumpToMain();
        } else {
            jumpToLogin();
        }

    }

    @Override
    protected void onDestroy() {
        isDestoryed = true;
        super.onDestroy();
    }

    @Override
    public void onFailed(String message) {
        loginFlag = LOGIN_FLAG_FAILED;
        // The flag is written before the lock; if the timer's block runs later, jump() sees FAILED
        // and opens the login screen itself.
        synchronized (this) {
            if(isCountDown) {
                jumpToLogin();
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        loginFlag = LOGIN_FLAG_SUCCESS;
        synchronized (this) {
            if(isCountDown) {
                jumpToMain();
            }
        }
    }

    private void jumpToMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void jumpToLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a false result the user may exit or continue into initWelcome() anyway.
        if(mPermissionUtils.requestPermissionsResult(requestCode, permissions, grantResults)) {
            this.initWelcome();
        } else {
            showToast("警告", "部分权限未授权，如运行发生异常，请在设置中打开相应权限", new ToastDialog.OnOptionListener() {
                @Override
                public void onExit() {
                    WelcomeScreen.this.finish();
                }

                @Override
                public void OnConfirm() {
                    WelcomeScreen.this.initWelcome();
                }
            });
        }
    }
}
