/*
 * Drives one device by posting commands to server URLs through XHttpClient, and reports each
 * outcome only through the RemoteCommandListener passed in. Each command method builds a client
 * for a fixed URL, adds the device pin, device type and a command name (some also add a command
 * value), logs the request and posts it. The response callbacks are written out again in every
 * method with the same logic: a JSON code equal to Constant.RET_CODE_SUCCESS hands the raw
 * response to onSuccess, and any other code, parse error or transport error ends in onFailed.
 * getStatus identifies the device by id and passes back only the nested devicedata value.
 */
package com.lorredor.device;

import android.content.Context;

import com.lorredor.user.UserManager;
import com.lorredor.utils.Constant;
import com.lorredor.utils.LogUtility;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDeviceController implements IDeviceController {

    /**
     * Holds the application context from the constructor, so this controller does not keep the
     * caller's Activity alive while requests are pending.
     */
    private Context mContext;
    private String mDevicePin;
    /**
     * Read only by getStatus; every command method identifies the device by mDevicePin and
     * mDeviceType instead.
     */
    private String mDeviceId;
    private String mDeviceType;
    private UserManager mUserManager;
    /**
     * Indexed directly by setSpeed, so speed must be 0 to 5: 0 sends "manulsleep" and 5 sends
     * "manulfour", and any other value throws ArrayIndexOutOfBoundsException before a request is
     * built.
     */
    private String[] speedCommand = {"manulsleep","manulmute","manulone","manultwo","manulthree","manulfour"};
    /**
     * The context must be non-null because it is dereferenced at once. The pin and type are fixed
     * for the life of the object, while the id can be replaced later through setDeviceId.
     */
    public RemoteDeviceController(Context context,String devicePin,String deviceId,String deviceType) {
        mContext = context.getApplicationContext();
        mUserManager = UserManager.getInstance(context);
        mDevicePin = devicePin;
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }
    @Override
    public void controllLight(boolean isOn,final RemoteCommandListener listener) {
        // Uses the same URL as setColor; only the command name, "lighton" or "lightoff", tells the
        // two requests apart.
        XHttpClient client = new XHttpClient(UrlAddress.SET_COLOR_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        if(isOn) {
            client.putParam("commandname","lighton");
        } else {
            client.putParam("commandname","lightoff");
        }
        LogUtility.LOGI("remote_ctrl","controllLight:"+isOn);
        // The callback defined here is repeated in each command method. The response text is
        // parsed as JSON and its code is compared with Constant.RET_CODE_SUCCESS, and every
        // listener call is guarded so a null listener is allowed. The result comes back later
        // through the listener, not as a return value.
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","controllLight返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    // A response without a numeric "code" makes getInt throw JSONException, so it
                    // is handled by the catch below rather than counted as a failure code.
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            // The listener receives the whole raw response text, not a parsed
                            // value.
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        // optString returns an empty string when the response has no "msg", so
                        // onFailed can receive "" rather than null.
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        // Malformed JSON reaches the listener as a failure carrying the parser's
                        // message, so callers see one failure path for both server errors and
                        // unreadable replies.
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Transport-level errors from XHttpClient are forwarded unchanged, the same way as
                // a failure code from the server.
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void setColor(String color,final RemoteCommandListener listener) {
        XHttpClient client = new XHttpClient(UrlAddress.SET_COLOR_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        client.putParam("commandname","lightcolor");
        // A "0" is prepended to whatever the caller passes. For example, "FF00FF" is sent as
        // "0FF00FF", so the caller supplies the colour text without that leading character.
        client.putParam("commandvalue","0"+color);
        LogUtility.LOGI("remote_ctrl","setColor:0"+color);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","setColor返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    public void setLightBrightness(int brightness,final RemoteCommandListener listener) {
        XHttpClient client = new XHttpClient(UrlAddress.SET_BRIGHTNESS_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        client.putParam("commandname","lightsetting");
        // Builds the hundreds, tens and units digits separately, so values from 0 to 999 always
        // become exactly three characters. For example, 75 gives 0, 7 and 5, which is sent as
        // "075", and 5 is sent as "005". A value of 1000 or more makes the first part longer: 1234
        // gives "12", "3" and "4", which is sent as "1234".
        StringBuffer brightnessStr = new StringBuffer();
        brightnessStr.append(Integer.toString(brightness / 100));
        brightnessStr.append(Integer.toString((brightness % 100) / 10));
        brightnessStr.append(Integer.toString((brightness % 100) % 10));
        client.putParam("commandvalue",brightnessStr.toString());
        LogUtility.LOGI("remote_ctrl","setLightBrightness:"+brightnessStr);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","setLightBrightness返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void setLocked(boolean isOn,final RemoteCommandListener listener) {
        XHttpClient client = new XHttpClient(UrlAddress.SET_LOCKED_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        if(isOn) {
            client.putParam("commandname","lockon");
        } else {
            client.putParam("commandname","lockoff");
        }
        LogUtility.LOGI("remote_ctrl","setLocked:"+isOn);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","setLocked返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void networkDiagnose(RemoteCommandListener listener) {

    }

    @Override
    public void setMode(int mode,final RemoteCommandListener listener) {
        // The mode is an index into this local table, so it must be 0, 1 or 2: 0 sends "modeauto"
        // and 2 sends "modespray". Any other value throws before a request is made.
        String[] modes = {"modeauto","modesleep","modespray"
        };
        // Mode commands are posted to the same URL as setSpeed and differ only in the command
        // name.
        XHttpClient client = new XHttpClient(UrlAddress.SET_SPEED_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        client.putParam("commandname",modes[mode]);
        LogUtility.LOGI("remote_ctrl","setMode:"+modes[mode]);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","setMode返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void setMuted(boolean isOn,final RemoteCommandListener listener) {
        XHttpClient client = new XHttpClient(UrlAddress.SET_MUTED_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        if(isOn) {
            // "manulmute" is also speedCommand[1], so setMuted(true) and setSpeed(1) send the same
            // command name, each to its own URL. Unmuting sends "cancelmute", which has no entry
            // in the speed table.
            client.putParam("commandname","manulmute");
        } else {
            client.putParam("commandname","cancelmute");
        }
        LogUtility.LOGI("remote_ctrl","setMuted:"+isOn);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","setMuted返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void setPower(boolean isOn,final RemoteCommandListener listener) {
        // isOn picks "poweron" or "poweroff", with no command value; the response handling matches
        // controllLight.
        XHttpClient client = new XHttpClient(UrlAddress.SET_POWER_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        if(isOn) {
            client.putParam("commandname","poweron");
        } else {
            client.putParam("commandname","poweroff");
        }
        LogUtility.LOGI("remote_ctrl","setPower:"+isOn);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","setPower返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void setSpeed(int speed,final RemoteCommandListener listener) {
        XHttpClient client = new XHttpClient(UrlAddress.SET_SPEED_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        client.putParam("commandname",speedCommand[speed]);
        // Logs the numeric speed, not the command name that was sent, so the log shows 1 where the
        // request carried "manulmute".
        LogUtility.LOGI("remote_ctrl","setSpeed:"+speed);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","setSpeed返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void setTimeCount(String timeCount,final RemoteCommandListener listener) {
        XHttpClient client = new XHttpClient(UrlAddress.SET_TIMECOUNT_URL,mContext);
        client.putParam("devicepin",mDevicePin);
        client.putParam("devicetype", mDeviceType);
        client.putParam("commandname","settimer");
        // timeCount is forwarded exactly as given, with no formatting or range check here, so the
        // caller must already supply the text the server expects.
        client.putParam("commandvalue",timeCount);
        LogUtility.LOGI("remote_ctrl","setTimeCount:"+timeCount);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {

                    LogUtility.LOGI("remote_ctrl","setTimeCount返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        if(listener!=null) {
                            listener.onSuccess(data);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }

    @Override
    public void getStatus(final RemoteCommandListener listener) {
        // Unlike the command methods, the status request sends only the device id and no pin or
        // type, so it depends on mDeviceId set by the constructor or setDeviceId.
        XHttpClient client = new XHttpClient(UrlAddress.GET_STATUS_URL,mContext);
        client.putParam("deviceid",mDeviceId);
        LogUtility.LOGI("remote_ctrl","getStatus:"+mDeviceId);
        client.request(XHttpClient.TYPE_POST,new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    LogUtility.LOGI("remote_ctrl","getStatus返回:"+data);
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code")==Constant.RET_CODE_SUCCESS) {
                        // The "data" field is read as text and parsed again as its own JSON
                        // object. A missing "data" or "devicedata" field throws JSONException and
                        // reaches the listener as a failure.
                        String jsonString = dataJsonObject.getString("data");
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String state = jsonObject.getString("devicedata");
                        if(listener!=null) {
                            // Only the devicedata string is passed on, not the whole response as
                            // in the command methods.
                            listener.onSuccess(state);
                        }

                    } else if(listener!=null) {
                        listener.onFailed(dataJsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(listener!=null) {
                        listener.onFailed(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(listener!=null) {
                    listener.onFailed(errorMessage);
                }
            }
        });
    }
}
