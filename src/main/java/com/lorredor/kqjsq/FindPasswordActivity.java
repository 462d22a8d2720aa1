/*
 * Lets a user reset a forgotten password by phone: they pick a country from a list, request an SMS
 * check code, then submit the code with a new password. The country list is built once from a
 * string array. The chosen Item in country is read by the checks in onClick and by getSms and
 * resetPassword, which both cut the roaming code out of its name. A successful SMS request
 * disables the request button and starts CountThread, which counts down from 60 on a worker thread
 * and posts each label change to the UI thread. A successful reset shows a toast and closes the
 * screen.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.lorredor.model.Item;
import com.lorredor.user.UserDataUtil;
import com.lorredor.utils.Constant;
import com.lorredor.utils.TextUtil;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity implements OnClickListener {
    /**
     * Toggled by eye_btn; true means the new password field shows plain text.
     */
    private boolean isShowPassword = false;
    private boolean isConfirmPWShow = false;
    /**
     * Stays null until initCountry matches the stored user data or the user taps a list row; both
     * buttons refuse to send anything while it is null.
     */
    private Item country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init and initCountry, because both look up views by id.
        setContentView(R.layout.activity_find_password);
        init(getString(R.string.find_password));
        initCountry();
    }

    @Override
    protected void init(String title) {
        super.init(title);
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.get_sms_btn).setOnClickListener(this);
        findViewById(R.id.eye_btn).setOnClickListener(this);
        findViewById(R.id.confirm_eye_btn).setOnClickListener(this);

        UserDataUtil userDataUtil = new UserDataUtil(this);
        // Pre-fills the phone field from the first entry of the stored user data.
        getTextView(R.id.phone_edt).setText(userDataUtil.getUser()[0]);
        getTextView(R.id.phone_edt).setOnFocusChangeListener(mOnFocusChangeListener);
        getTextView(R.id.checkcode_edt).setOnFocusChangeListener(mOnFocusChangeListener);
        getTextView(R.id.password_edt).setOnFocusChangeListener(mOnFocusChangeListener);
        getTextView(R.id.confirm_password_edt).setOnFocusChangeListener(mOnFocusChangeListener);
        findViewById(R.id.country_txt).setOnClickListener(this);
        // The panel gets a listener only so taps inside it are consumed and fall into no onClick
        // case, instead of reaching country_container, whose click hides the picker.
        findViewById(R.id.country_panel).setOnClickListener(this);
        findViewById(R.id.country_container).setOnClickListener(this);
    }

    /**
     * Builds one Item per entry of the countries array and preselects the first entry that
     * contains the third stored user value. If several entries match, the last match wins, because
     * the loop keeps overwriting country.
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
            // An empty stored value is skipped, so a user with no saved country starts with
            // country null.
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
                // The row position indexes the adapter's data, which holds the same Items in array
                // order; picking a row also hides the picker.
                country = (Item) adapter.getItem(i);
                getTextView(R.id.country_txt).setText(country.getName());
                findViewById(R.id.country_container).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Read before the switch because both the SMS and the confirm branches need it.
        String phone = getTextFromView(R.id.phone_edt);
        switch (view.getId()) {
            case R.id.get_sms_btn:
                // Checked first because getSms slices the country name and would fail on null.
                if (country == null) {
                    showToast(getString(R.string.global_roaming_hint));
                    return;
                }

                if (!TextUtil.isPhone(phone)) {
                    showToast(getString(R.string.phone_format_error));
                    return;
                }
                getSms(phone);
                break;
            case R.id.confirm_btn:
                String password = getTextFromView(R.id.password_edt);
                String checkCode = getTextFromView(R.id.checkcode_edt);
                if (country == null) {
                    showToast(getString(R.string.global_roaming_hint));
                    return;
                }

                if (!TextUtil.isPhone(phone)) {
                    showToast(getString(R.string.phone_format_error));
                    return;
                }

                if (TextUtil.isEmpty(checkCode)) {
                    showToast(getString(R.string.check_code_error));
                    return;
                }

                if (TextUtil.isEmpty(password)) {
                    showToast(getString(R.string.password_error));
                    return;
                }

                // The new password must match the confirm field exactly; for example, "abc1"
                // against "abc1 " is rejected.
                if (!password.equals(getTextFromView(R.id.confirm_password_edt))) {
                    showToast(getString(R.string.password_not_same));
                    return;
                }
                // resetPassword reads the fields again rather than taking these locals.
                resetPassword();
                break;
            case R.id.eye_btn:
                isShowPassword = !isShowPassword;

                if (isShowPassword) {
                    // Switching the input type between visible and hidden password variations
                    // shows or masks the text; the icon follows the same flag.
                    getTextView(R.id.password_edt).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    getImageView(R.id.eye_btn).setImageResource(R.drawable.ic_eye_open);
                } else {
                    getTextView(R.id.password_edt).setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    getImageView(R.id.eye_btn).setImageResource(R.drawable.ic_eye_close);
                }
                break;
            case R.id.confirm_eye_btn:
                isConfirmPWShow = !isConfirmPWShow;
                if (isConfirmPWShow) {
                    getTextView(R.id.confirm_password_edt).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    getImageView(R.id.confirm_eye_btn).setImageResource(R.drawable.ic_eye_open);
                } else {
                    getTextView(R.id.confirm_password_edt).setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    getImageView(R.id.confirm_eye_btn).setImageResource(R.drawable.ic_eye_close);
                }
                break;
            case R.id.country_txt:
                findViewById(R.id.country_container).setVisibility(View.VISIBLE);
                break;
            // A tap on the dimmed area around the list closes the picker without changing country.
            case R.id.country_container:
                view.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Colours each watched field white while it has focus and shallow gray otherwise; views
     * without a case are ignored.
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
                case R.id.checkcode_edt:
                    if (isFocused) {
                        getTextView(R.id.checkcode_edt).setTextColor(getResources().getColor(R.color.white));
                    } else {
                        getTextView(R.id.checkcode_edt).setTextColor(getResources()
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
                case R.id.confirm_password_edt:
                    if (isFocused) {
                        getTextView(R.id.confirm_password_edt).setTextColor(getResources().getColor(R.color.white));
                    } else {
                        getTextView(R.id.confirm_password_edt).setTextColor(getResources()
                                .getColor(R.color.shallow_gray));
                    }
                    break;
            }
        }
    };

    private void getSms(String phone) {
        String url = UrlAddress.GET_SMS_URL;
        // the roaming code is the text between the parentheses of the country name
        int startIndex = country.getName().indexOf('(') + 1;
        int endIndex = country.getName().indexOf(')');
        // The name must hold '(' before ')'; for "Name(86)", start is 5, end is 7, and the result
        // is "86".
        String globalRoaming = country.getName().substring(startIndex, endIndex);
        XHttpClient client = new XHttpClient(url, this);
        client.putParam("mobile", phone);
        client.putParam("smstype", "2");
        client.putParam("globalroaming", globalRoaming);
        showProgress();
        // onSuccess and onError both dismiss the progress shown above, so neither path leaves it
        // on screen.
        client.request(XHttpClient.TYPE_POST, new TextCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgress();
                JSONObject dataJson;
                try {
                    dataJson = new JSONObject(result);
                    // Any code other than RET_CODE_SUCCESS shows the server's msg text, and the
                    // countdown does not start.
                    if (dataJson.getInt("code") != Constant.RET_CODE_SUCCESS) {
                        String msg = dataJson.getString("msg");
                        showToast(msg);
                    } else {
                        onGetSmsSucess();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or lacks code or msg, ends up here as a generic
                    // request error.
                    e.printStackTrace();
                    showToast(getString(R.string.request_error));
                }
            }

            @Override
            public void onError(String error) {
                dismissProgress();
                showToast(getString(R.string.request_error));
            }
        });
    }

    private void onGetSmsSucess() {
        getTextView(R.id.get_sms_btn).setBackgroundResource(R.drawable.gray_round_rect);
        // The label starts at "60" to match CountThread's starting time, so the first tick shows
        // 59.
        getTextView(R.id.get_sms_btn).setText(String.format(getString(R.string.sms_getted), "60"));
        getTextView(R.id.get_sms_btn).setEnabled(false);
        // The button stays disabled until the thread reaches zero, which keeps a second countdown
        // from starting over it.
        CountThread countThread = new CountThread();
        countThread.start();
    }

    private void resetPassword() {
        String phone = getTextFromView(R.id.phone_edt);
        String password = getTextFromView(R.id.password_edt);
        String checkCode = getTextFromView(R.id.checkcode_edt);
        // the roaming code is the text between the parentheses of the country name
        int startIndex = country.getName().indexOf('(') + 1;
        int endIndex = country.getName().indexOf(')');
        // Uses the same country slicing rule as getSms, so the same name format is required.
        String globalRoaming = country.getName().substring(startIndex, endIndex);
        String url = UrlAddress.RESET_PASSWORD_URL;
        XHttpClient client = new XHttpClient(url, this);
        client.putParam("mobile", phone);
        client.putParam("password", password);
        // The SMS code is sent under the key shortmessage, together with the new password and
        // roaming code.
        client.putParam("shortmessage", checkCode);
        client.putParam("globalroaming", globalRoaming);
        showProgress();
        client.request(XHttpClient.TYPE_POST, new TextCallback() {
            @Override
            public void onSuccess(String result) {
                dismissProgress();
                JSONObject dataJson;
                try {
                    dataJson = new JSONObject(result);
                    if (dataJson.getInt("code") != Constant.RET_CODE_SUCCESS) {
                        String msg = dataJson.getString("msg");
                        showToast(msg);
                    } else {
                        onResetSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getString(R.string.request_error));
                }
            }

            @Override
            public void onError(String error) {
                dismissProgress();
                showToast(getString(R.string.request_error));
            }
        });
    }

    /**
     * finish() closes this screen, returning to whatever screen opened it.
     */
    private void onResetSuccess() {
        showToast(getString(R.string.reset_password_success));
        finish();
    }

    /**
     * Drives the 60-second resend countdown on the get_sms_btn label.
     */
    private class CountThread extends Thread {
        /**
         * Written on this worker thread and read inside the posted Runnable on the UI thread.
         */
        private int time = 60;

        @Override
        public void run() {
            while (true) {
                try {
                    // One tick per second; if the sleep is interrupted, the tick still counts, so
                    // the countdown just runs faster.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                time--;
                // View changes must run on the UI thread, so each tick posts a Runnable instead of
                // touching the button here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At zero the button gets back its border, text and enabled state; until
                        // then only the seconds in the label change.
                        if (time == 0) {
                            getTextView(R.id.get_sms_btn).setBackgroundResource(R.drawable.white_border_bg);
                            getTextView(R.id.get_sms_btn).setText(getString(R.string.get_checkcode));
                            getTextView(R.id.get_sms_btn).setEnabled(true);
                        } else {
                            getTextView(R.id.get_sms_btn).setText(String.format(
                                    getString(R.string.sms_getted), Integer.toString(time)));
                        }
                    }
                });
                // The loop exits once the value reaches zero, after 60 iterations from the start
                // value.
                if (time == 0) {
                    break;
                }
            }
        }
    }
}
