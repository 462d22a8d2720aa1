/*
 * Registration screen: the user picks a country code from a list, enters a phone number, requests
 * an SMS code and submits a password to create an account. Clicks go to one onClick, which
 * validates input in a fixed order before calling getSms or register. Both calls POST through
 * XHttpClient and read a JSON reply whose "code" decides between showing "msg" and the success
 * handler. After a code is sent, a background CountThread disables the SMS button and counts down
 * 60 seconds on the UI thread. The chosen country Item is shared state that both requests depend
 * on.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorredor.model.Item;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Tracks whether the main password field currently shows plain text; each tap on eye_btn flips
   * it.
   */
  private boolean isShowPassword = false;
  /**
   * Stays null until a list row is tapped, and both the SMS button and the register button refuse
   * to proceed while it is null.
   */
  private Item country;
  private boolean isConfirmPWShow = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_register);
    init(getString(R.string.register));
    // Must run after setContentView, because it looks up item_list.
    initCountry();
  }

  @Override
  protected void init(String title) {
    super.init(title);
    findViewById(R.id.register_btn).setOnClickListener(this);
    findViewById(R.id.get_sms_btn).setOnClickListener(this);
    findViewById(R.id.eye_btn).setOnClickListener(this);
    findViewById(R.id.confirm_eye_btn).setOnClickListener(this);
    // 设置焦点监听器
    getTextView(R.id.phone_edt).setOnFocusChangeListener(mOnFocusChangeListener);
    getTextView(R.id.checkcode_edt).setOnFocusChangeListener(mOnFocusChangeListener);
    getTextView(R.id.password_edt).setOnFocusChangeListener(mOnFocusChangeListener);
    getTextView(R.id.confirm_password_edt).setOnFocusChangeListener(mOnFocusChangeListener);
    // country_panel has no case in onClick, so a click on it does nothing.
    findViewById(R.id.country_txt).setOnClickListener(this);
    findViewById(R.id.country_panel).setOnClickListener(this);
    findViewById(R.id.country_container).setOnClickListener(this);
  }

  private void initCountry() {
    // Each entry of the countries string array becomes an Item that holds only a name. getSms and
    // register later read the text between its parentheses.
    String[] countries = getResources().getStringArray(R.array.countries);
    //获取列表
    ListView itemList = (ListView) findViewById(R.id.item_list);
    //适配器
    final ItemAdapter adapter = new ItemAdapter(this);
    List<Item> countryList = new ArrayList<Item>();
    for (String country : countries) {
      Item item = new Item();
      item.setName(country);
      countryList.add(item);
    }
    adapter.addData(countryList);
    itemList.setAdapter(adapter);
    itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stores the tapped Item, shows its name in country_txt and closes the picker overlay.
        country = (Item) adapter.getItem(position);
        getTextView(R.id.country_txt).setText(country.getName());
        findViewById(R.id.country_container).setVisibility(View.GONE);
      }
    });
  }

  @Override
  public void onClick(View view) {
    // Read on every click, including the eye toggles. Only the SMS and register branches use it.
    String phone = getTextFromView(R.id.phone_edt);
    switch (view.getId()) {
      case R.id.eye_btn:
        // 修改显示密码的状态
        isShowPassword = !isShowPassword;
        // 修改界面显示
        if (isShowPassword) {
          // Switches to the visible-password variation and the open-eye icon. The else branch
          // restores the masked variation and the closed-eye icon.
          getTextView(R.id.password_edt).setInputType(
              InputType.TYPE_CLASS_TEXT |
                  InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          getImageView(R.id.eye_btn).setImageResource(R.drawable.ic_eye_open);
        } else {
          getTextView(R.id.password_edt).setInputType(
              InputType.TYPE_CLASS_TEXT |
                  InputType.TYPE_TEXT_VARIATION_PASSWORD);
          getImageView(R.id.eye_btn).setImageResource(R.drawable.ic_eye_close);
        }
        break;
      case R.id.confirm_eye_btn:
        // 修改显示密码的状态
        isConfirmPWShow = !isConfirmPWShow;
        // 修改界面显示
        if (isConfirmPWShow) {
          getTextView(R.id.confirm_password_edt).setInputType(
              InputType.TYPE_CLASS_TEXT |
                  InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          getImageView(R.id.confirm_eye_btn).setImageResource(R.drawable.ic_eye_open);
        } else {
          getTextView(R.id.confirm_password_edt).setInputType(
              InputType.TYPE_CLASS_TEXT |
                  InputType.TYPE_TEXT_VARIATION_PASSWORD);
          getImageView(R.id.confirm_eye_btn).setImageResource(R.drawable.ic_eye_close);
        }
        break;
      // country_txt opens the picker overlay, and a tap on the overlay container closes it again.
      case R.id.country_txt:
        findViewById(R.id.country_container).setVisibility(View.VISIBLE);
        break;
      case R.id.country_container:
        view.setVisibility(View.GONE);
        break;
      case R.id.get_sms_btn:
        // No request is sent without a chosen country and a phone number that passes
        // TextUtil.isPhone.
        if (country == null) {
          showToast(getString(R.string.global_roaming_hint));
        } else if (!TextUtil.isPhone(phone)) {
          showToast(getString(R.string.phone_format_error));
        } else {
          //执行获取验证码请求
          getSms(phone);
        }
        break;
      case R.id.register_btn:
        String password = getTextFromView(R.id.password_edt);
        // Checks run in this order: country, phone format, non-empty code, non-empty password,
        // password equal to the confirm field, then the license checkbox. Only the first failure
        // is shown.
        String checkCode = getTextFromView(R.id.checkcode_edt);
        //先判断全球通
        if (country == null) {
          showToast(getString(R.string.global_roaming_hint));
        } else if (!TextUtil.isPhone(phone)) {
          showToast(getString(R.string.phone_format_error));
        } else if (TextUtil.isEmpty(checkCode)) {
          showToast(getString(R.string.check_code_error));
        } else if (TextUtil.isEmpty(password)) {
          showToast(getString(R.string.password_error));
        } else if (!password.equals(getTextFromView(R.id.confirm_password_edt))) {
          showToast(getString(R.string.password_not_same));
        } else {
          //实现同意用户协议check
          CheckBox licenseCheck = (CheckBox) findViewById(R.id.license_check);
          // The license check comes last, so its toast appears only once every field is valid.
          if (!licenseCheck.isChecked()) {
            showToast(getString(R.string.please_allow_license));
          } else {
            register();
          }
        }
        break;
      default:
        break;
    }
  }

  //子线程
  private class CountThread extends Thread {
    /**
     * Seconds left. It is written on this worker thread and read inside the runnables posted to
     * the UI thread.
     */
    private int time = 60;

    public void run() {
      // Each pass sleeps one second, decrements and posts a label update. The loop ends when time
      // reaches 0, about 60 seconds after start.
      do {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        time--;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // At zero the button gets its white border, its original text and its enabled state
            // back. Otherwise the label shows the remaining seconds.
            if (time == 0) {
              getTextView(R.id.get_sms_btn).setBackgroundResource(R.drawable.white_border_bg);
              getTextView(R.id.get_sms_btn).setText(getString(R.string.get_checkcode));
              getTextView(R.id.get_sms_btn).setEnabled(true);
            } else {
              getTextView(R.id.get_sms_btn).setText(
                  String.format(getString(R.string.sms_getted),
                      Integer.toString(time)));
            }
          }
        });
      } while (time != 0);
    }
  }

  /**
   * 设置焦点监听器
   */
  private android.view.View.OnFocusChangeListener mOnFocusChangeListener = new android.view.View.OnFocusChangeListener() {
    // Focused fields get white text and unfocused ones shallow gray. Views without a case are left
    // unchanged.
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      switch (v.getId()) {
        case R.id.phone_edt:
          if (hasFocus) {
            getTextView(R.id.phone_edt).setTextColor(
                getResources().getColor(R.color.white));
          } else {
            getTextView(R.id.phone_edt).setTextColor(
                getResources().getColor(R.color.shallow_gray));
          }
          break;
        case R.id.checkcode_edt:
          if (hasFocus) {
            getTextView(R.id.checkcode_edt).setTextColor(
                getResources().getColor(R.color.white));
          } else {
            getTextView(R.id.checkcode_edt).setTextColor(
                getResources().getColor(R.color.shallow_gray));
          }
          break;
        case R.id.password_edt:
          if (hasFocus) {
            getTextView(R.id.password_edt).setTextColor(
                getResources().getColor(R.color.white));
          } else {
            getTextView(R.id.password_edt).setTextColor(
                getResources().getColor(R.color.shallow_gray));
          }
          break;
        case R.id.confirm_password_edt:
          if (hasFocus) {
            getTextView(R.id.confirm_password_edt).setTextColor(
                getResources().getColor(R.color.white));
          } else {
            getTextView(R.id.confirm_password_edt).setTextColor(
                getResources().getColor(R.color.shallow_gray));
          }
          break;
      }
    }
  };

  /**
   * 获取验证码
   */
  private void getSms(String phone) {
    // The country name must contain '(' before ')'; the value sent is the text between them, for
    // example "Name(86)" gives "86". Otherwise substring throws.
    String globalRoaming = this.country.getName().substring(
        this.country.getName().indexOf('(') + 1, this.country.getName().indexOf(')'));

    String url = UrlAddress.GET_SMS_URL;
    XHttpClient client = new XHttpClient(url, RegisterActivity.this);
    // smstype is always "1" here. The server's reply decides whether the countdown starts.
    client.putParam("mobile", phone);
    client.putParam("smstype", "1");
    client.putParam("globalroaming", globalRoaming);
    showProgress();
    client.request(XHttpClient.TYPE_POST, new TextCallback() {
      @Override
      public void onSuccess(String result) {
        dismissProgress();
        try {
          JSONObject dataJson = new JSONObject(result);
          // A parsed reply with any code other than RET_CODE_SUCCESS shows the server's msg.
          // Unparsable JSON or a missing key shows the generic request error.
          if (dataJson.getInt("code") != Constant.RET_CODE_SUCCESS) {
            String msg = dataJson.getString("msg");
            showToast(msg);
          } else {
            onGetSmsSucess();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          showToast(getString(R.string.request_error));
        }
      }

      @Override
      public void onError(String error) {
        dismissProgress();
        //连接无法到达服务器或者连接中断showTOast报请求错误
        showToast(getString(R.string.request_error));
      }
    });
  }

  /***
   *  获取短信成功的响应事件
   */
  private void onGetSmsSucess() {
    // 设置按钮不可点击，获取验证码按钮背景变灰
    getTextView(R.id.get_sms_btn).setBackgroundResource(R.drawable.gray_round_rect);
    // 设置按钮不可点击，背景灰色并开启子线程
    getTextView(R.id.get_sms_btn).setText(
        String.format(getString(R.string.sms_getted), "60"));
    // The button is disabled and grayed here on the UI thread before the thread starts, so it
    // cannot be tapped again during the 60 seconds.
    getTextView(R.id.get_sms_btn).setEnabled(false);
    // 获取验证码按钮调用子线程
    CountThread countThread = new CountThread();
    // A new thread starts on every successful SMS request.
    countThread.start();
  }

  /***
   *  进行注册的方法
   */
  private void register() {
    // 获取手机
    String phone = getTextFromView(R.id.phone_edt);
    // 用户输入的密码
    String password = getTextFromView(R.id.password_edt);
    // 用户输入的短信
    String checkCode = getTextFromView(R.id.checkcode_edt);
    // 得到全球通
    String globalRoaming = this.country.getName().substring(
        this.country.getName().indexOf('(') + 1, this.country.getName().indexOf(')'));

    // Re-reads the fields instead of taking them from onClick. The values match because both run
    // in the same click.
    String url = UrlAddress.REGISETR_URL;
    XHttpClient client = new XHttpClient(url, RegisterActivity.this);
    client.putParam("mobile", phone);
    client.putParam("password", password);
    client.putParam("shortmessage", checkCode);
    client.putParam("globalroaming", globalRoaming);
    showProgress();
    client.request(XHttpClient.TYPE_POST, new TextCallback() {
      @Override
      public void onSuccess(String result) {
        dismissProgress();
        try {
          JSONObject dataJson = new JSONObject(result);
          // The progress dialog is dismissed before the reply is parsed, so it closes on success,
          // server error and parse failure alike.
          if (dataJson.getInt("code") != Constant.RET_CODE_SUCCESS) {//这里写注册不成功的方法
            String msg = dataJson.getString("msg");
            showToast(msg);
          } else {
            onRegisterSuccess();
          }
        } catch (JSONException e) {
          e.printStackTrace();
          showToast(getString(R.string.request_error));
        }
      }

      @Override
      public void onError(String error) {
        dismissProgress();
        //连接无法到达服务器或者连接中断showTOast报请求错误
        showToast(getString(R.string.request_error));
      }
    });
  }

  /***
   *  注册成功
   */
  private void onRegisterSuccess() {
    showToast(getString(R.string.register_success));
    // Closing the activity after the toast returns the user to the previous screen.
    finish();
  }

}
