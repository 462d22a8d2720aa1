/*
 * Builds the header list for a GalHttpRequest from the current user. A fixed loginType header is
 * always included, and accessToken and userId are added once a user id is present. setHeaders then
 * receives the whole list.
 */
package com.lorredor.utils;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.user.UserManager;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * 参数工具类，用于网关访问配置参数的构建，同时绑定用户信息
 *
 */
public class ParamUtils {
    private UserManager mUserManager;

    public ParamUtils(UserManager userManager) {
        this.mUserManager = userManager;
    }

    public void constructHeader(GalHttpRequest galHttpRequest) {
        ArrayList<Header> headers = new ArrayList<>();
        HttpHeader loginHeader = new HttpHeader();
        loginHeader.setName("loginType");
        loginHeader.setValue("parentApp");
        headers.add(loginHeader);
        // The user id alone gates both auth headers; the token is sent as read, with no emptiness
        // check of its own.
        if (!TextUtil.isEmpty(mUserManager.getUserData().getId())) {
            HttpHeader authHeader = new HttpHeader();
            authHeader.setName("accessToken");
            authHeader.setValue(mUserManager.getUserData().getToken());
            headers.add(authHeader);
            HttpHeader userIdHeader = new HttpHeader();
            userIdHeader.setName("userId");
            userIdHeader.setValue(mUserManager.getUserData().getId());
            headers.add(userIdHeader);
        }
        galHttpRequest.setHeaders(headers);
    }
}
