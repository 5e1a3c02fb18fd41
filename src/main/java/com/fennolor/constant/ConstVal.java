/*
 * Central configuration: the server base address, the endpoint URLs built from it, the request
 * timeout, local setting keys, a cache size, and server and handler result codes.
 */
package com.fennolor.constant;

/**
 * 
 * @Description:配置参数类
 */
public class ConstVal {

	/**
	 * The only field that is not final, so code can change it at run time.
	 */
	public static boolean isDebug = false;

	/** 服务器参数（Java系统属性 cmihealth.server，如"http://127.0.0.1:8080"，可指向别的服务器） */
	public static final String serverAddress = System.getProperty("cmihealth.server", "http://192.168.168.233:8080");
	public static final int TIMEOUT = 8000;// 请求超时
	// 软件更新配置
	public static final String softUpdateAddress = System.getProperty("cmihealth.server", "http://203.0.113.10:8080")
			+ "/WebLogin/AndroidAPK/cmiHealth/update.xml";


	// 发布设置
	public static final int serverPort = 8080;
	public static final String serverRoot = "/WebLogin/";
	/**
	 * serverAddress is read from the system property once, when the class loads, so the property
	 * must be set before first use for these endpoint URLs to follow it.
	 */
	public static final String serverPath = serverAddress + serverRoot;

	public static final String serverLogIn = serverPath + "LoginServlet";
	public static final String serverQuery = serverPath
			+ "GetHealthParamServlet";
	public static final String serverRegister = serverPath + "RegisterServlet";
	public static final String serverModifUserInfo = serverPath
			+ "UserUpdate";
	public static final String serverBackUps = serverPath + "FileServlet";

	// 本地设置
	public static final String SETTING_SETTING = "setting";
	/**
	 * Key names for locally stored settings.
	 */
	public static final String SETTING_ONLYWIFI = "onlywifi";
	public static final String SETTING_USERID = "userid";
	public static final String SETTING_FIRSTRUN = "isfristrun";
	public static final String SETTING_SPEECH = "speech";
	public static final String SETTING_SPODATA = "spodata";

	// 血氧波形缓存数据条数
	public static final int saveSpoDataCNT = 20;

	// 返回码
	
	//登录
	public static final int SERVERCODE_USER_LOGIN_USERORPWDERR = 2;

	// 注册
	public static final int SERVERCODE_USER_REG_UEREXIT = 2;

	// 数据库错误
	public static final int SERVERCODE_ERR_DATABASEERR = 3;
	// 网络错误
	public static final int SERVERCODE_ERR_NEWWORK = 0;

	
	
	/**
	 * These values repeat others, such as OPER_START and OPER_END, and code 2 means a login error
	 * or a register error, so a code means something only together with the request it answers.
	 */
	public static final int OPER_CODE_ERR = 0;
	
	public static final int OPER_CODE_SUCCESS = 1;
	
	// Handler状态码
	public static final int OPER_START = 0;// 开始
	public static final int OPER_END = 1;// 结束
	// 广播消息
	public static final String BROADCASTMSG_LOGOUTUSER = "logoutuser";
}
