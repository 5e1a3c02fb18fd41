/*
 * Defines the SQLite schema for the app's database and creates it. Each table is a public
 * column-name constant plus a create statement built from those names, so other code can refer to
 * columns by constant. The "id", "username", "time" and "origin" column names are the same strings
 * in several tables. onCreate builds all eight tables in a fresh database. onUpgrade only adds the
 * weight table, and only when going from version 1 to 2.
 */
package com.fennolor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	/**
	 * Name of the database file that SQLiteOpenHelper opens or creates.
	 */
	public static final String SQL_DATABASENAME = "CreativeDataBase";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on an
	 * existing database; onUpgrade only handles 1 to 2.
	 */
	public static final int SQL_DATABASEVERSION = 2;// 数据库版本
	/**
	 * Y and N fit the varchar(1) islogin and isLastLogin columns.
	 */
	public static final String SQL_PUBLIC_DEFAULTYES = "Y";
	public static final String SQL_PUBLIC_DEFAULTNO = "N";
	/**
	 * Sex codes, stored in the varchar(2) sex column.
	 */
	public static final String SQL_PUBLIC_USERSEXM = "M";
	public static final String SQL_PUBLIC_USERSEXW = "F";
	/**
	 * Every table has an id column, but only tb_user declares it as text with no primary key.
	 */
	public static final String SQL_PUBLIC_FILED_ID = "id";
	public static final String SQL_T_USER_TABLENAME = "tb_user";
	/**
	 * The same username column appears in every measurement table and ties a row to its owning
	 * user.
	 */
	public static final String SQL_T_USER_NAME = "username";
	public static final String SQL_T_USER_PASSWD = "userpwd";
	public static final String SQL_T_USER_EMAIL = "email";
	public static final String SQL_T_USER_PHNUM = "phoneNumber";
	public static final String SQL_T_USER_SEX = "sex";
	public static final String SQL_T_USER_BIRTHDAY = "birthday";
	public static final String SQL_T_USER_HEIGHT = "height";
	public static final String SQL_T_USER_WEIGHT = "weight";
	public static final String SQL_T_USER_TIME = "time";// 创建用户的时间
	public static final String SQL_T_USER_LOGIN_LOGIN = "islogin";// 判断是否登陆
	public static final String SQL_T_USER_LOGIN_LAST = "isLastLogin";// 判断是否为上次登陆的用户
	public static final String SQL_T_USER_ALLERGY = "allergy";// 过敏
	/**
	 * SQLite does not enforce varchar lengths, and a declared type of string gets numeric affinity
	 * rather than text, so the lengths here only document the expected size.
	 */
	public static final String SQL_CREATE_USER = "create table "
			+ SQL_T_USER_TABLENAME + "( "
			+ SQL_PUBLIC_FILED_ID + " varchar(30), "
			+ SQL_T_USER_NAME + " varchar(20), "
			+ SQL_T_USER_PASSWD + " varchar(20), "
			+ SQL_T_USER_EMAIL + " varchar(50), "
			+ SQL_T_USER_PHNUM + " varchar(15), "
			+ SQL_T_USER_SEX + " varchar(2), "
			+ SQL_T_USER_BIRTHDAY + " varchar(50), "
			+ SQL_T_USER_HEIGHT + " varchar(5), "
			+ SQL_T_USER_WEIGHT + " varchar(5), "
			+ SQL_T_USER_TIME + " varchar(50), "
			+ SQL_T_USER_LOGIN_LOGIN + " varchar(1), "
			+ SQL_T_USER_LOGIN_LAST + " varchar(1), "
			+ SQL_T_USER_ALLERGY + " string(400))";

	// ////////////////////血糖表///////////////////////////////////////
	public static final String SQL_T_GLU_TABLENAME = "tb_glucose";
	public static final String SQL_T_GLU_GLU = "glu";// 血糖值
	public static final String SQL_T_GLU_TIME = "time";
	public static final String SQL_T_GLU_FROM = "origin";// 标记数据来源
	/**
	 * An integer primary key autoincrement column gets its value from SQLite when an insert leaves
	 * it out; the glucose value itself is stored as text.
	 */
	public static final String SQL_CREATE_GUL = "create table "
			+ SQL_T_GLU_TABLENAME + "( "
			+ SQL_PUBLIC_FILED_ID + " integer primary key autoincrement, "
			+ SQL_T_USER_NAME + " varchar(30), "
			+ SQL_T_GLU_GLU + " varchar(10), "
			+ SQL_T_GLU_TIME + " varchar(50), "
			+ SQL_T_GLU_FROM + " varchar(30))";
			

	// ////////////////////血糖表///////////////////////////////////////
	// ////////////////////血压表///////////////////////////////////////
	public static final String SQL_T_NIBP_TABLENAME = "tb_NIBP";
	public static final String SQL_T_NIBP_SYST = "sys";// 收缩压
	public static final String SQL_T_NIBP_DIAS = "dia";// 舒张压
	public static final String SQL_T_NIBP_PR = "pr";// 心率
	public static final String SQL_T_NIBP_RANK = "rank";// 血压等级
	public static final String SQL_T_NIBP_TIME = "time";// 备注时间
	public static final String SQL_T_NIBP_FROM = "origin";// 标记数据来源
	/**
	 * Pressure, rate and grade are all text columns, so sorting or comparing them in SQL is done
	 * on strings unless they are cast.
	 */
	public static final String SQL_CREATE_PRE = "create table "
			+ SQL_T_NIBP_TABLENAME + "( "
			+ SQL_PUBLIC_FILED_ID + " integer primary key autoincrement, "
			+ SQL_T_USER_NAME + " varchar(20), "
			+ SQL_T_NIBP_SYST + " varchar(5), "
			+ SQL_T_NIBP_DIAS + " varchar(5), "
			+ SQL_T_NIBP_PR + " varchar(5), "
			+ SQL_T_NIBP_RANK + " varchar(5), "			
			+SQL_T_NIBP_TIME + " varchar(50), "
			+ SQL_T_NIBP_FROM + " varchar(30)) ";

	// ///////////////////血压表///////////////////////////////////////
	
	// ///////////////////spo2波形表///////////////////////////////
	public static final String SQL_T_SPO2_WAVE_TABLENAME = "tb_SpO2_wave";
	public static final String SQL_T_SPO2_WAVE_PATH = "path";//路径
	public static final String SQL_T_SPO2_WAVE_FROM = "origin";// 标记数据来源
	/**
	 * Holds only a path to wave data stored elsewhere, not the samples themselves.
	 */
	public static final String SQL_CREATE_SPO2_WAVE = "create table "
			+ SQL_T_SPO2_WAVE_TABLENAME + "( "
			+ SQL_PUBLIC_FILED_ID + " integer primary key autoincrement, "
			+ SQL_T_USER_NAME + " varchar(30), "
			+ SQL_T_SPO2_WAVE_PATH + " varchar(100), "		
			+ SQL_T_SPO2_WAVE_FROM + " varchar(30))";
	// ///////////////////spo2波形表///////////////////////////////
	
	// ///////////////////spo2采样表///////////////////////////////////////
	public static final String SQL_T_SPO2_TABLENAME="tb_SpO2_sampling";
	public static final String SQL_T_SPO2_SPO="spo";//血氧
	public static final String SQL_T_SPO2_PR="pr";//脉率
	public static final String SQL_T_SPO2_PI="pi";//灌注指数
	public static final String SQL_T_SPO2_TIME="time";
	public static final String SQL_T_SPO2_FROM = "origin";// 标记数据来源
	public static final String SQL_CREATE_SPO2="create table "
			+SQL_T_SPO2_TABLENAME+"( "
			+ SQL_PUBLIC_FILED_ID + " integer primary key autoincrement, "
			+SQL_T_USER_NAME+" varchar(30), "
			+SQL_T_SPO2_SPO+" varchar(3), "
			+SQL_T_SPO2_PR+" varchar(3), "
			+SQL_T_SPO2_PI+" varchar(5), "		
			+SQL_T_SPO2_TIME+" varchar(50), "
			+SQL_T_SPO2_FROM+" varchar(30))";
	// ///////////////////spo2采样表///////////////////////////////////////
	
//	 ///////////////////　ECG表数据///////////////////////////////////////
	public static final String SQL_T_ECG_TABLENAME ="tb_ECG";
	public static final String SQL_T_ECG_PATH="path";
	public static final String SQL_T_ECG_RANK="rank";
	public static final String SQL_T_ECG_FROM = "origin";// 标记数据来源
	/**
	 * Like the SpO2 wave table, this holds a path to stored ECG data, plus a rank.
	 */
	public static final String SQL_CREATE_ECG="create table "
			+SQL_T_ECG_TABLENAME+"( "
			+ SQL_PUBLIC_FILED_ID + " integer primary key autoincrement, "
			+SQL_T_USER_NAME+" varchar(30), "			
			+SQL_T_ECG_PATH+" varchar(100), "		
			+SQL_T_ECG_RANK+" varchar(2), "	
			+SQL_T_ECG_FROM+" varchar(30))";
	// ///////////////////ECG表数据///////////////////////////////////////
	
	// ///////////////////体温表数据///////////////////////////////////////
	public static final String SQL_T_TEMP_TABLENAME="tb_temperature";
	public static final String SQL_T_TEMP_TEMP1="temp1";//耳温
	public static final String SQL_T_TEMP_TEMP2="temp2";//皮温
	public static final String SQL_T_TEMP_TIME="time";
	public static final String SQL_T_TEMP_FROM = "origin";// 标记数据来源
	/**
	 * One row holds both temperature readings with a shared time.
	 */
	public static final String SQL_CREATE_TEMP="create table "
			+SQL_T_TEMP_TABLENAME+"( "
			+ SQL_PUBLIC_FILED_ID + " integer primary key autoincrement, "
			+SQL_T_USER_NAME+" varchar(30), "			
			+SQL_T_TEMP_TEMP1+" varchar(10), "		
			+SQL_T_TEMP_TEMP2+" varchar(10), "		
			+SQL_T_TEMP_TIME+" varchar(50), "
			+SQL_T_TEMP_FROM+" varchar(30))";
	// ///////////////////体温表数据///////////////////////////////////////
	
	// ///////////////////体重表数据///////////////////////////////////////
	public static final String SQL_T_WEIGHT_TABLENAME="tb_WEIGHT";
	public static final String SQL_T_WEIGHT_WEIGHT="weight";//体重
	public static final String SQL_T_WEIGHT_BMI="bmi";//BMI
	public static final String SQL_T_WEIGHT_TIME = "time";
	public static final String SQL_T_WEIGHT_FROM = "origin";// 标记数据来源
	/**
	 * The only table that onUpgrade adds, so version 1 databases get it on upgrade and new
	 * databases get it from onCreate.
	 */
	public static final String SQL_CREATE_WEIGHT = "create table "
			+ SQL_T_WEIGHT_TABLENAME + "( "
			+ SQL_PUBLIC_FILED_ID + " integer primary key autoincrement, "
			+ SQL_T_USER_NAME + " varchar(30), "
			+ SQL_T_WEIGHT_WEIGHT + " varchar(10), "			
			+ SQL_T_WEIGHT_BMI + " varchar(10), "
			+ SQL_T_WEIGHT_TIME + " varchar(50), "
			+ SQL_T_WEIGHT_FROM + " varchar(30))";
	// ///////////////////体重表数据///////////////////////////////////////

	public MySQLiteOpenHelper(Context context) {

		// A null cursor factory means SQLite's default cursors are used; the database file is
		// opened or created only when a readable or writable database is first requested.
		super(context, SQL_DATABASENAME, null, SQL_DATABASEVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqldb) {
		// None of these statements uses if not exists, so running onCreate against a database that
		// already has one of these tables throws and aborts the remaining creates.
		sqldb.execSQL(SQL_CREATE_USER);
		sqldb.execSQL(SQL_CREATE_GUL);
		sqldb.execSQL(SQL_CREATE_PRE);
		sqldb.execSQL(SQL_CREATE_SPO2_WAVE);
		sqldb.execSQL(SQL_CREATE_SPO2);
		sqldb.execSQL(SQL_CREATE_ECG);
		sqldb.execSQL(SQL_CREATE_TEMP);
		sqldb.execSQL(SQL_CREATE_WEIGHT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqldb, int oldVersion, int newVersion) {
		// Any other old and new version pair runs no statements and leaves the schema unchanged.
		if (oldVersion == 1 && newVersion == 2){
			sqldb.execSQL(SQL_CREATE_WEIGHT);
		}
	}

}
