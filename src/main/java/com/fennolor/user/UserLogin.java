/*
 * Static helpers that post form parameters to the login, register and profile-update server
 * addresses and turn the plain-text reply into an integer result code. register calls login after
 * a successful registration. login hands back the parsed user through the first slot of a
 * caller-supplied array.
 */
package com.fennolor.user;

import android.content.Context;

import com.fennolor.constant.ConstVal;
import com.fennolor.net.MyHttpClient;
import com.fennolor.net.NetWork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserLogin{

	/**
	 * 用户登录
	 * @param name 登陆名称
	 * @param password 用户密码
	 * @param context 上下文
	 * @param userinfo 返回的用户信息
	 * @return 0，出错或返回格式不对;2,调试模式、网络不可用或字段有空;其他为服务器返回的结果码
	 */
	public static int login(String name,String password,Context context,UserInfo[] userinfo){
		int resultcode = 2;
		// In debug mode no request is sent, 2 is returned and userinfo is left untouched.
		if(ConstVal.isDebug){
			return resultcode;
		}
		if(name != null && password != null && NetWork.netWorkIsOK(context))
		{
			try {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("username", name));
				list.add(new BasicNameValuePair("password", password));
				//标记为手机访问，服务器端直接返回字符串
				list.add(new BasicNameValuePair("isPhone", "true") );
				String result = MyHttpClient.getRequestByPost(ConstVal.serverLogIn,list);
				// The reply must be exactly two CRLF-separated lines, or 0 is returned. Example:
				// "1\r\n<user text>" gives code 1, with userinfo[0] parsed from the second line.
				String[] msg = result.split("\r\n");
				resultcode = 0;
				//第一行为结果码，第二行为用户信息
				if(msg != null && msg.length == 2)
				{
					result = msg[0];
					// userinfo must have at least one slot; the parsed user replaces whatever that
					// slot held.
					userinfo[0] = UserInfo.getUserFormString(msg[1]);
					resultcode = Integer.valueOf(result);
				}
			} catch (IOException e) {
				resultcode = 0;//失败
				e.printStackTrace();
			}
		}
		return resultcode;
	}

	/**
	 * 注册功能
	 * @param userinfo 用户信息
	 * @param context 上下文关系
	 * @return 0，系统错误;1，成功;2,输入字段有空或网络不可用
	 */
	public static int register(UserInfo userinfo,Context context){
		int resultcode = 2;
		if(userinfo != null && NetWork.netWorkIsOK(context))
		{
			try {
				String result = MyHttpClient.getRequestByPost(ConstVal.serverRegister,userinfo.getRegisterList());
				// The whole reply is read as the code, for example "1" for success.
				resultcode = Integer.valueOf(result);
				//如果注册成功，直接让新注册的用户登录
				if(resultcode == 1){
					// A fresh one-element array holds the registered user, so login's parsed user
					// lands in that array and the caller's object is not replaced. login's own
					// code is discarded and the registration code is returned.
					UserInfo[] ui = new UserInfo[1];
					ui[0] = userinfo;
					login(userinfo.username, userinfo.password, context, ui);
				}
			} catch (IOException e) {
				resultcode = 0;//系统错误
				e.printStackTrace();
			}
		}
		return resultcode;
	}

	/**
	 *更新用户信息
	 * @param userinfo 用户信息
	 * @param context 上下文关系
	 * @return 0，出错、网络不可用或字段有空;其他为服务器返回的结果码
	 */
	public static int modifUserInfo(UserInfo userinfo,Context context){
		int resultcode = 0;
		if(userinfo != null && NetWork.netWorkIsOK(context))
		{
			try {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("isPhone", "true") );
				// The whole user is sent as a single field built from toString.
				list.add(new BasicNameValuePair("UserInfo",userinfo.toString()));
				String result = MyHttpClient.getRequestByPost(ConstVal.serverModifUserInfo,list);
				resultcode = Integer.valueOf(result);
			} catch (IOException e) {
				resultcode = 0;//未知错误
				e.printStackTrace();
			}
		}
		return resultcode;
	}
}
