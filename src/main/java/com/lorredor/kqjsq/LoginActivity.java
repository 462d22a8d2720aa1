/*
 * Signs a user in with phone number, password and a country picked from a list, then passes the
 * request to mUserManager and reacts through mLoginListener. The country picker and password
 * visibility toggle behave as on the password reset screen, and stored user data pre-fills the
 * phone field and preselects a country. On success every open activity is closed before the main
 * screen starts; on failure the error text is shown. The register and forgot-password buttons open
 * those screens.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.lorredor.model.Item;
import com.lorredor.user.User;
import com.lorredor.user.UserDataUtil;
import com.lorredor.user.UserManager.LoginListener;
import com.lorredor.utils.TextUtil;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements OnClickListener {

    /**
     * Null until a stored value matches a list entry or the user taps a row; login is refused
     * while it is null.
     */
    private Item country;
    private boolean isShowPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The listener is registered before any login can be sent, so the result callbacks always
        // reach this screen.
        mUserManager.setLoginListener(mLoginListener);
        init(getString(R.string.login));
        initCountry();
    }

    @Override
    protected void init(String title) {
        super.init(title);
        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.forget_pw_btn).setOnClickListener(this);
        findViewById(R.id.eye_btn).setOnClickListener(this);
        findViewById(R.id.login_btn).setOnClickListener(this);
        UserDataUtil userDataUtil = new UserDataUtil(this);
        getTextView(R.id.phone_edt).setText(userDataUtil.getUser()[0]);
        getTextView(R.id.phone_edt).setOnFocusChangeListener(mOnFocusChangeListener);
        getTextView(R.id.password_edt).setOnFocusChangeListener(mOnFocusChangeListener);
        findViewById(R.id.country_txt).setOnClickListener(this);
        // Consumes taps inside the picker panel so they don't reach country_container and close
        // it.
        findViewById(R.id.country_panel).setOnClickListener(this);
        findViewById(R.id.country_container).setOnClickListener(this);
    }

    /**
     * Same matching as the reset screen: the last countries entry containing the third stored user
     * value becomes the preselected country.
     */
    private void initCountry() {
        String[] countries = getResources().getStringArray(R.array.countries);
        ListView itemList = (ListView) findViewById(R.id.item_list);
        List<Item> countryList = new ArrayList<Item>();
        final ItemAdapter adapter = new ItemAdapter(this);
        UserDataUtil userDataUtil = new UserDataUtil(this);
        String[] userInfo = userDataUtil.getUser();
        for (String str : countries) {
            Item item = new Item();
            item.setName(str);
            if (!TextUtil.isEmpty(userInfo[2]) && str.contains(userInfo[2])) {
                country = item;
                getTextView(R.id.country_txt).setText(str);
            }
            countryList.add(item);
        }

        adapter.addData(countryList);
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                country = (Item) adapter.getItem(i);
                getTextView(R.id.country_txt).setText(country.getName());
                findViewById(R.id.country_container).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.register_btn:
                jumpToRegister();
                break;
            case R.id.login_btn:
                String phone = getTextFromView(R.id.phone_edt);
                String password = getTextFromView(R.id.password_edt);
                // Checks run in order phone, password, country, so only the first failing one is
                // shown in a toast.
                if (!TextUtil.isPhone(phone)) {
                    showToast(getString(R.string.phone_format_error));
                    return;
                }
                if (TextUtil.isEmpty(password)) {
                    showToast(getString(R.string.password_error));
                    return;
                }

                if (country == null) {
                    showToast(getString(R.string.global_roaming_hint));
                    return;
                }

                // the roaming code is the text between the parentheses of the country name
                int startIndex = country.getName().indexOf('(') + 1;
                int endIndex = country.getName().indexOf(')');
                // The name must hold '(' before ')'; "Name(86)" yields "86".
                String globalRoaming = country.getName().substring(startIndex, endIndex);
                // The progress is dismissed only in mLoginListener, so it stays up until the
                // manager reports back.
                showProgress();
                User user = new User();
                user.setPhone(phone);
                user.setGlobalRoaming(globalRoaming);
                user.setPassword(password);
                // The login request is async; its outcome arrives through mLoginListener.
                mUserManager.login(user, UrlAddress.LOGIN_URL);
                break;
            case R.id.forget_pw_btn:
                jumpToFindPassword();
                break;
            case R.id.eye_btn:
                isShowPassword = !isShowPassword;
                if (isShowPassword) {
                    getTextView(R.id.password_edt).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    getImageView(R.id.eye_btn).setImageResource(R.drawable.ic_eye_open);
                } else {
                    getTextView(R.id.password_edt).setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    getImageView(R.id.eye_btn).setImageResource(R.drawable.ic_eye_close);
                }
                break;
            case R.id.country_txt:
                findViewById(R.id.country_container).setVisibility(View.VISIBLE);
                break;
            case R.id.country_container:
                // A tap outside the list hides the picker and leaves country as it was.
                view.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * White text while a field has focus, shallow gray after it loses focus.
     */
    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            switch (view.getId()) {
            case R.id.phone_edt:
                if (isFocused) {
                    getTextView(R.id.phone_edt).setTextColor(getResources().getColor(R.color.white));
                } else {
                    getTextView(R.id.phone_edt).setTextColor(getResources()
                            .getColor(R.color.shallow_gray));
                }
                break;
            case R.id.password_edt:
                if (isFocused) {
                    getTextView(R.id.password_edt).setTextColor(getResources().getColor(R.color.white));
                } else {
                    getTextView(R.id.password_edt).setTextColor(getResources()
                            .getColor(R.color.shallow_gray));
                }
                break;
            }
        }
    };

    private LoginListener mLoginListener = new LoginListener() {
        @Override
        public void onLoginSuccess() {
            dismissProgress();
            // Other activities are closed before MainActivity starts, so pressing back from the
            // main screen does not return to the login flow.
            closeAllActivity();
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, MainActivity.class);
            startActivity(intent);
        }

        @Override
        public void onFailed(String error) {
            dismissProgress();
            // The error string from the manager is shown as is.
            showToast(error);
        }
    };

    private void jumpToRegister() {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
    }

    private void jumpToFindPassword() {
        Intent intent = new Intent();
        intent.setClass(this, FindPasswordActivity.class);
        startActivity(intent);
    }
}
