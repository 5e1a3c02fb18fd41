/*
 * Keeps user accounts, login flags and per-user health readings (ECG files, SpO2 samples and
 * waveform files, blood pressure, temperature, glucose, weight) in a local SQLite database opened
 * through MySQLiteOpenHelper. One shared instance, created lazily by getSQLManger, holds a
 * writable and a readable handle, and many methods return early or return null when those handles
 * are closed. The login methods sit on top of the user methods: they change the isLastLogin and
 * islogin flags by loading a row with getUserInfo and writing it back with updateUser. Most
 * measurement inserts follow one pattern: skip a duplicate, drop one row when the user's count
 * passes DATA_RECORD_MAX, then insert with bound arguments.
 */
package com.fennolor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennolor.constant.BaseData;
import com.fennolor.constant.BaseData.ECG;
import com.fennolor.constant.BaseData.GLU;
import com.fennolor.constant.BaseData.NIBP;
import com.fennolor.constant.BaseData.SPO2_C;
import com.fennolor.constant.BaseData.SPO2_S;
import com.fennolor.constant.BaseData.TMP;
import com.fennolor.constant.BaseData.WEIGHT;
import com.fennolor.tools.FileHelper;
import com.fennolor.user.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SQLManager {

	/**
	 * Shared instance handed out by getSQLManger; it stays null until a call supplies a non-null
	 * Context.
	 */
	public static SQLManager mySQLManger = null;

	/**
	 * Creates the instance on the first call that has a context, and after that ignores the
	 * argument. A null context yields null only while no instance exists. SDBClose does not clear
	 * this field, so later calls keep returning the same object with its handles nulled.
	 */
	public static SQLManager getSQLManger(Context context){
		if(mySQLManger==null){
			if(context==null)
				return null;
			else
				mySQLManger = new SQLManager(context);
		}
		return mySQLManger;
	}
	
	/**
	 * Only used to obtain the two handles below; SDBClose sets it to null.
	 */
	private MySQLiteOpenHelper sqliteOpenHelper;
	private SQLiteDatabase sdbWrite,sdbRead;
	
	/**
	 * Both handles are opened right away, so building the manager does disk I/O, and any schema
	 * creation or upgrade in the helper runs here.
	 */
	public SQLManager(Context context) {
		sqliteOpenHelper = new MySQLiteOpenHelper(context);
		sdbWrite = sqliteOpenHelper.getWritableDatabase();
		sdbRead = sqliteOpenHelper.getReadableDatabase();
	}
	
	/**
	 * Setting the field to null lets the null/isOpen guards in the query methods return early
	 * after a close.
	 */
	public void closeReadSDB(){
		if (sdbRead != null) {
			sdbRead.close();
			sdbRead = null;
		}
	}
	/**
	 * Same as closeReadSDB for the writable handle.
	 */
	public void closeWriteSDB(){
		if (sdbWrite != null) {
			sdbWrite.close();
			sdbWrite = null;
		}
	}
	
	/**
	 * Closes both handles and drops the helper, but the object stays cached in mySQLManger;
	 * guarded methods then return their early value.
	 */
	public void SDBClose(){
		closeReadSDB();
		closeWriteSDB();
		sqliteOpenHelper = null;
	}
	

	/**
	 * Per-user row cap for each measurement table. An insert deletes one row once the count is
	 * above 999, so a user with 1000 rows goes to 999, and the insert brings the count back to
	 * 1000, which is where each table settles.
	 */
	public  static  final int DATA_RECORD_MAX = 999;
	
/***************************************************** 用户登录信息*************************************************************/	

	public void insertLoginUser(UserInfo user){
		// Keeps at most five logged-in users. getLoginUsers lists rows in reverse cursor order, so
		// entries from index 4 onward are logged out; with 7 logged-in users, indices 4, 5 and 6
		// are cleared, leaving 4 plus the incoming user.
		if(user==null||sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		List<UserInfo> list = getLoginUsers();
		if(list!=null&&list.size()>4){
			for(int i=4;i<list.size();i++)
				delLoginUser(list.get(i).username);
		}
		// Re-read after the deletions, because delLoginUser changed flags and those users must no
		// longer appear here.
		list = getLoginUsers();
		if(list!=null)
			for(UserInfo info:list){
				// Clears the previous last-login flag so that, once this method finishes, only the
				// incoming user carries "Y".
				if(info.isLastLogin.equals("Y")){
					info.isLastLogin = "N";
					// The same object is passed as new and old values because the username is
					// unchanged and serves as the row key.
					updateUser(info, info);
				}
			}
		// The flags are set on the caller's object, so the caller sees them changed after the
		// call.
		user.isLastLogin = "Y";
		user.isLogined = "Y";
		// Inserts a new row or overwrites the existing one, chosen by whether a row with this
		// username exists.
		UserInfo info = getUserInfo(user.username);
		if(info==null){
			insertUser(user);
		}
		else {
			updateUser(user, user);
		}
	}

	/**
	 * Loads the first row flagged as last login and returns the full record through getUserInfo.
	 * Returns null when the handle is closed or no row is flagged.
	 */
	public UserInfo getLoginUserLast(){
		if(sdbRead==null||sdbRead.isOpen()==false)
			return null;
		// SQLite treats a double-quoted token that names no column as a string literal, so this
		// compares against the text Y.
		String sql = "select * from tb_user where isLastLogin = \"Y\"";	
		Cursor cursor = sdbRead.rawQuery(sql, null);
		UserInfo userInfo = null;
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			String username = cursor.getString(cursor.getColumnIndex("username"));
			userInfo  = getUserInfo(username);
			cursor.close();
		}
		return userInfo;
	}

	/**
	 * Returns null rather than an empty list when no user is logged in, so callers must
	 * null-check. The cursor is walked from last to first, so the list is in reverse cursor order,
	 * and each entry costs one extra getUserInfo query.
	 */
	public List<UserInfo> getLoginUsers(){
		if(sdbRead==null||sdbRead.isOpen()==false)
			return null;
		String sql = "select * from tb_user where islogin = 'Y'";	
		Cursor cursor = sdbRead.rawQuery(sql, null);
		List<UserInfo> userlist = null;
		if(cursor!=null&&cursor.getCount()>0){
			userlist = new ArrayList<UserInfo>();
			cursor.moveToLast();
			do{
				String username = cursor.getString(cursor.getColumnIndex("username"));
				UserInfo userInfo  = getUserInfo(username);
				userlist.add(userInfo);
			}while(cursor.moveToPrevious());
			cursor.close();
		}
		return userlist;
	}
	
	/**
	 * Exact, case-sensitive match against the usernames of the logged-in rows; a null or empty
	 * name is rejected before any query.
	 */
	public boolean isLoginUser(String username){
		if(username==null||username.equals(""))
			return false;
		List<UserInfo> list = getLoginUsers();
		if(list!=null&&list.size()>0){
			for(UserInfo info:list){
				if(info.username.equals(username))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * No empty check here: a null username matches nothing, because equals(null) is false, so the
	 * result is null.
	 */
	public UserInfo getLoginUser(String username){
		List<UserInfo> list = getLoginUsers();
		if(list!=null&&list.size()>0){
			for(UserInfo info:list){
				if(info.username.equals(username))
					return info;
			}
		}
		return null;
	}

	/**
	 * Logs a user out by clearing both flags. The account row and its measurement rows remain.
	 */
	public void delLoginUser(String username){
		if(username==null||username.equals(""))
			return;
		UserInfo info = getUserInfo(username);
		if(info!=null){
			info.isLastLogin = "N";
			info.isLogined = "N";
			updateUser(info, info);
		}
	}

/**************************************************用户登录信息结束****************************************************************/

	
/**************************************************用户信息************************************************************/
	
	public boolean insertUser(UserInfo user){
		// Returns false when the handle is closed or the username already exists, and true once
		// the insert has run.
		if(user==null||sdbWrite==null||sdbWrite.isOpen()==false)
			return false;
		UserInfo u = getUserInfo(user.username);
		if(u!=null)
			return false;
		// Caps tb_user at 100 rows: when more than 99 exist, the row the cursor reaches last is
		// deleted first, so 100 rows become 99 and the insert brings the count back to 100.
		String sql = "select * from tb_user";
		Cursor cursor = sdbWrite.rawQuery(sql, null);
		if(cursor.getCount()>99){
			cursor.moveToLast();
			String username = cursor.getString(cursor.getColumnIndex("username"));
			sdbWrite.delete("tb_user", "username=?", new String[]{username});
		}
		String sql2 = 
				"insert into tb_user( "+
						"id , username , userpwd , sex , email , phoneNumber , birthday , height , weight , time , "
						+ "isLastLogin , islogin , allergy ) VALUES (?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The time column is filled with the current BaseData.getTime() value, not with
		// user.register_Time, which only updateUser writes.
		String[] Args= {user.userID,user.username,user.password,user.sex,user.email,user.Mobile_Phone,user.Birthday
				,user.height,user.weight,BaseData.getTime(),user.isLastLogin,user.isLogined,user.Allergy};
		sdbWrite.execSQL(sql2,Args);
		cursor.close();
		return true;
	}
	
	/**
	 * old only identifies the row, by its trimmed username; user supplies every written value,
	 * including a possibly new username. The id column is not written. The result is true once the
	 * update is issued, whatever the number of rows changed.
	 */
	public boolean updateUser(UserInfo user,UserInfo old){
		if(user==null||old==null||sdbWrite==null||sdbWrite.isOpen()==false)
			return false;
		UserInfo info = getUserInfo(old.username);
		if(info==null)
			return false;
		ContentValues values = new ContentValues();
		values.put("username", user.username);
		values.put("userpwd", user.password);
		values.put("sex", user.sex);
		values.put("email", user.email);
		values.put("phoneNumber", user.Mobile_Phone);
		values.put("birthday", user.Birthday);
		values.put("height", user.height);
		values.put("weight", user.weight);
		values.put("time", user.register_Time);
		values.put("allergy", user.Allergy);
		values.put("isLastLogin", user.isLastLogin);
		values.put("islogin", user.isLogined);
		sdbWrite.update("tb_user", values, "username=?", new String[]{old.username.trim()});
		return true;
	}

	/**
	 * Looks up by the trimmed name but stores the name exactly as passed, so " bob " can find the
	 * row "bob" yet return username " bob ". Returns null for null, empty or unknown names;
	 * initUserData runs after all fields are filled.
	 */
	public UserInfo getUserInfo(String name){
		if(name==null||name.equals(""))
			return null;
		String sql = "select * from tb_user where username = ?";
		Cursor c = sdbWrite.rawQuery(sql, new String[]{name.trim()});
		UserInfo info = null;
		if(c.getCount()==0){
			c.close();
			return null;
		}
		else{
			c.moveToFirst();
			info = new UserInfo();
			info.userID = c.getString(c.getColumnIndex("id"));
			info.username = name;
			info.password = c.getString(c.getColumnIndex("userpwd"));
			info.Allergy = c.getString(c.getColumnIndex("allergy"));
			info.Birthday= c.getString(c.getColumnIndex("birthday"));
			info.email = c.getString(c.getColumnIndex("email"));
			info.height = c.getString(c.getColumnIndex("height"));
			info.weight = c.getString(c.getColumnIndex("weight"));
			info.Mobile_Phone = c.getString(c.getColumnIndex("phoneNumber"));
			info.sex = c.getString(c.getColumnIndex("sex"));
			info.register_Time = c.getString(c.getColumnIndex("time"));
			info.isLastLogin = c.getString(c.getColumnIndex("isLastLogin"));
			info.isLogined = c.getString(c.getColumnIndex("islogin"));
			info.initUserData();
		}
		return info;
	}

	/**
	 * Returns null, not an empty list, when the table is empty; each row is loaded again through
	 * getUserInfo, and rows for which that returns null are skipped.
	 */
	protected List<UserInfo> getUserList(){
		String sql = "select * from tb_user";
		Cursor c = sdbRead.rawQuery(sql, null);
		List<UserInfo> userList = null;
		if(c.getCount()>0){
			c.moveToFirst();
			userList = new ArrayList<UserInfo>();
			do{
				String name = c.getString(c.getColumnIndex("username"));
				UserInfo info = getUserInfo(name);
				if(info!=null)
					userList.add(info);
			}while(c.moveToNext());
		}
		return userList;
	}
	
	/**
	 * Removes only the tb_user row; readings stored under the same username in the measurement
	 * tables are not touched here.
	 */
	protected boolean delUser(String username){
		if(username==null||username.equals(""))
			return false;
		String sql = "select * from tb_user where username = ?";
		Cursor c = sdbWrite.rawQuery(sql, new String[]{username.trim()});
		if(c.getCount()==0){
			c.close();
			return false;
		}
		else{
			int res = sdbWrite.delete("tb_user", "username=?", new String[]{username});
			if(res>0)
				return true;
			else
				return false;
		}
	}
	
/*****************************************************心电*********************************************************************/	

	public void insertECGRecord(ECG ecg,String username){
		// A row that already uses this path is removed through delECGRecord before the new one is
		// added.
		if(ecg==null||username==null||username.equals(""))
			return;
    	String sql = "select * from tb_ECG where path = ?";
    	Cursor c = sdbWrite.rawQuery(sql, new String[]{String.valueOf(ecg.path)});
    	if(c.getCount()>0){
    		delECGRecord(ecg.path);
    	}
    	// Counts this user's rows to enforce DATA_RECORD_MAX.
    	sql = "select * from tb_ECG where username = ?";
    	c = sdbWrite.rawQuery(sql, new String[]{username});
    	if(c.getCount()>DATA_RECORD_MAX){
    		// Once over the cap, the first row the cursor returns is dropped together with the
    		// file or directory at its path.
    		c.moveToFirst();
    		// remove the file of the record that is dropped
    		FileHelper.delDir(c.getString(c.getColumnIndex("path")));
			sdbWrite.execSQL("delete from tb_ECG where id ='"+c.getInt(c.getColumnIndex("id"))+"'");
    	}
    	c.close();
    	String sql2 = "insert into tb_ECG( username , path , rank ,origin ) VALUES (?, ?, ?, ?)";
    	// rank is stored as text and parsed back with Integer.valueOf in getECGRecord.
    	String[] Args= {username,ecg.path,ecg.RANK+"",ecg.from};
    	sdbWrite.execSQL(sql2,Args);
	}
	
	/**
	 * Returns null when the name is empty or the user has no rows. TIME is the last component of
	 * the stored path, so "/data/ecg/rec1" gives "rec1". A rank that is not numeric would throw
	 * NumberFormatException.
	 */
	public List<ECG> getECGRecord(String username){
		if(username==null||username.equals(""))
			return null;
		List<ECG> dataList = null;
		String sql = "select * from tb_ECG where username = ?";
    	Cursor c = sdbWrite.rawQuery(sql, new String[]{username});
    	if(c.getCount()>0){
    		dataList = new ArrayList<ECG>();
    		c.moveToFirst();
    		do{
    			ECG data = new ECG();
    			data.path = c.getString(c.getColumnIndex("path"));
    			data.RANK = Integer.valueOf(c.getString(c.getColumnIndex("rank")));
    			data.from = c.getString(c.getColumnIndex("origin"));
    			File file = new File(data.path);
    			data.TIME = file.getName();
    			dataList.add(data);
    		}while(c.moveToNext());
    	}
    	return dataList;
	}
	
	/**
	 * Deletes the file or directory first and then the row; the result only reports whether a row
	 * was removed.
	 */
	public boolean delECGRecord(String path){
    	FileHelper.delDir(path);
    	int res = sdbWrite.delete("tb_ECG", "path=?", new String[]{path});
    	if(res>0)
    		return true;
    	else
    		return false;
	}
	
/***************************************************血氧*************************************************************************/	
	public List<SPO2_S> getSPOData(String username){
		// Unlike the blood pressure, glucose and weight readers, this returns an empty list, not
		// null, for an empty name or when nothing is found. The cursor is walked from last to
		// first, and spo and pr are parsed from text.
		List<SPO2_S>data = new ArrayList<SPO2_S>();
		if(username==null||username.equals(""))
			return data;
		String sql = "select * from tb_SpO2_sampling where username = ?";
		Cursor cursor = sdbRead.rawQuery(sql, new String[]{username});
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToLast();
			do{
				SPO2_S item = new SPO2_S();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.SPO2 = Integer.valueOf(cursor.getString(cursor.getColumnIndex("spo")));
				item.PR = Integer.valueOf(cursor.getString(cursor.getColumnIndex("pr")));
        		item.PI = cursor.getString(cursor.getColumnIndex("pi"));
        		item.TIME = cursor.getString(cursor.getColumnIndex("time"));
        		item.from = cursor.getString(cursor.getColumnIndex("origin"));
        		data.add(item);
			}while(cursor.moveToPrevious());
        	cursor.close();
		}
		return data;
	}
	
	public void insertSPOData(SPO2_S data,String username){
		if(username==null||username.equals(""))
			return ;
		if(data==null||sdbWrite==null||sdbWrite.isOpen()==false)
			return ;
		// Duplicates are detected by time alone, across all users, so a sample whose TIME matches
		// any stored row is skipped.
		String sql = "select * from tb_SpO2_sampling where time= ?";
		Cursor c = sdbWrite.rawQuery(sql, new String[]{String.valueOf(data.TIME)});
		if(c.getCount()>0)
			return;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_SpO2_sampling where username= ?", new String[]{username});
		if(cursor!=null){
			// The row the cursor reaches first is the oldest, as in the ECG and wave tables.
			if(cursor.getCount()>DATA_RECORD_MAX){
				cursor.moveToFirst();
				sdbWrite.execSQL("delete from tb_SpO2_sampling where id="+cursor.getInt(cursor.getColumnIndex("id")));
			}
			cursor.close();
			String sql2 = "insert into tb_SpO2_sampling( username , spo , pr , pi , time , origin ) VALUES (?, ?, ?, ?, ?,?)";
	        // SPO2 and PR are stored as text through string concatenation.
	        String[] Args= {username,data.SPO2+"",data.PR+"",data.PI,data.TIME,data.from};
	        sdbWrite.execSQL(sql2,Args);
		}
	}

	/**
	 * The guard checks the read handle but the query uses the write handle. String.valueOf(null)
	 * is the text "null", so a null username counts rows stored under that text. The count loads
	 * every matching row.
	 */
	public int getSPOCount(String username){
		if(sdbRead==null||sdbRead.isOpen()==false)
			return 0 ;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_SpO2_sampling where username= ?", new String[]{String.valueOf(username)});
		if(cursor!=null)
			return cursor.getCount();
		else
			return 0;
	}

	/**
	 * Removes every SpO2 sample of the user; the name is bound as an argument.
	 */
	public void delSPObyUser(String username){
		if(username==null||username.equals(""))
			return ;
		
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_SpO2_sampling where username= ?", new Object[]{username});
	}

	/**
	 * Removes a single sample by its integer id.
	 */
	public void delSPObyID(int id){
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_SpO2_sampling where id="+id);
	}
	
	/**
	 * No duplicate check here, unlike the ECG path, and origin is always stored as null.
	 */
	public void insertSPORecord(String path,String username){
		if(path==null||path.equals(""))
			return;
		if(username==null||username.equals(""))
			return;
		String sql = "select * from tb_SpO2_wave where username = ?";
    	Cursor c = sdbWrite.rawQuery(sql, new String[]{username});
    	if(c.getCount()>DATA_RECORD_MAX){
    		c.moveToFirst();
			sdbWrite.execSQL("delete from tb_SpO2_wave where id ='"+c.getInt(c.getColumnIndex("id"))+"'");
    	}
    	c.close();
    	String sql2 = "insert into tb_SpO2_wave( username , path , origin ) VALUES (?, ?, ?)";
    	String[] Args= {username,path,null};
    	sdbWrite.execSQL(sql2,Args);
	}
	
	/**
	 * Returns null when there is nothing to return. TIME is the text after the last slash in the
	 * path with underscores turned into colons, so "/a/b/10_30_05" gives "10:30:05".
	 */
	public List<SPO2_C> getSPORecord(String username){
		if(username==null||username.equals(""))
			return null;
		List<SPO2_C> dataList = null;
		String sql = "select * from tb_SpO2_wave where username = ?";
    	Cursor c = sdbWrite.rawQuery(sql, new String[]{username});
    	if(c.getCount()>0){
    		dataList = new ArrayList<SPO2_C>();
    		c.moveToFirst();
    		do{
    			SPO2_C data = new SPO2_C();
    			data.path = c.getString(c.getColumnIndex("path"));
    			data.from = c.getString(c.getColumnIndex("origin"));
    			data.TIME = data.path.substring(data.path.lastIndexOf("/")+1).replace("_", ":");
    			dataList.add(data);
    		}while(c.moveToNext());
    	}
    	return dataList;
	}
	
	/**
	 * Removes only the row; the file at path is left in place, unlike delECGRecord.
	 */
	public boolean delSPORecord(String path){
    	int res = sdbWrite.delete("tb_SpO2_wave", "path=?", new String[]{path});
    	if(res>0)
    		return true;
    	else
    		return false;
	}
	
/***************************************************血压*************************************************************************/	
	public List<NIBP> getNIBPData(String username) {
		// Returns null when the name is empty or no rows exist; otherwise the rows come in reverse
		// cursor order, with the numbers read as ints.
		List<NIBP> data = null;
		if (username == null || username.equals(""))
			return data;
		String sql = "select * from tb_NIBP where username = ?";
		Cursor cursor = sdbRead.rawQuery(sql, new String[] { username });
		if (cursor != null && cursor.getCount() > 0) {
			data = new ArrayList<NIBP>();
			cursor.moveToLast();
			do {
				NIBP item = new NIBP();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.SYS = cursor.getInt(cursor.getColumnIndex("sys"));
				item.DIA = cursor.getInt(cursor.getColumnIndex("dia"));
				item.PR = cursor.getInt(cursor.getColumnIndex("pr"));
				item.RANK = cursor.getInt(cursor.getColumnIndex("rank"));
				item.TIME = cursor.getString(cursor.getColumnIndex("time"));
				item.from = cursor.getString(cursor.getColumnIndex("origin"));
				data.add(item);
			} while (cursor.moveToPrevious());
			cursor.close();
		}
		return data;
	}

	public void insertNIBPData(NIBP data, String username) {
		if (username == null || username.equals(""))
			return;
		if (data == null || sdbWrite == null || sdbWrite.isOpen() == false)
			return;
		// Same pattern as insertSPOData: skip when a row with the same time exists in any user's
		// data, enforce the cap, then insert.
		String sql = "select * from tb_NIBP where time= ?";
		Cursor c = sdbWrite.rawQuery(sql, new String[] { String.valueOf(data.TIME) });
		if (c.getCount() > 0)
			return;
		Cursor cursor = sdbWrite
				.rawQuery("select * from tb_NIBP where username= ?", new String[] { username });
		if (cursor != null) {
			if (cursor.getCount() > DATA_RECORD_MAX) {
				cursor.moveToFirst();
				sdbWrite.execSQL("delete from tb_NIBP where id=" + cursor.getInt(cursor.getColumnIndex("id")));
			}
			cursor.close();
			String sql2 = "insert into tb_NIBP( username , sys , dia , pr , rank , time , origin ) VALUES (?, ?, ?, ?, ?, ?, ?)";
			String[] Args = { username, data.SYS + "", data.DIA + "", data.PR + "", data.RANK + "", data.TIME, data.from };
			sdbWrite.execSQL(sql2, Args);
		}
	}

	/**
	 * Checks the read handle but queries through the write handle; a null username is counted as
	 * the text "null".
	 */
	public int getNIBPCount(String username) {
		if (sdbRead == null || sdbRead.isOpen() == false)
			return 0;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_NIBP where username= ?", new String[] { String.valueOf(username) });
		if (cursor != null)
			return cursor.getCount();
		else
			return 0;
	}

	/**
	 * Removes every blood pressure row of the user.
	 */
	public void delNIBPbyUser(String username) {
		if (username == null || username.equals(""))
			return;

		if (sdbWrite == null || sdbWrite.isOpen() == false)
			return;
		sdbWrite.execSQL("delete from tb_NIBP where username= ?", new Object[] { username });
	}

	/**
	 * Removes one row by id.
	 */
	public void delNIBPbyID(int id) {
		if (sdbWrite == null || sdbWrite.isOpen() == false)
			return;
		sdbWrite.execSQL("delete from tb_NIBP where id=" + id);
	}

/***********************************************温度*********************************************************************/	
	public List<TMP> getTEMPData(String username){
		// Returns an empty list, like getSPOData, when the name is empty or no rows match; rows
		// come in reverse cursor order.
		List<TMP>data = new ArrayList<TMP>();
		if(username==null||username.equals(""))
			return data;
		String sql = "select * from tb_temperature where username = ?";
		Cursor cursor = sdbRead.rawQuery(sql, new String[]{username});
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToLast();
			do{
				TMP item = new TMP();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.TMP1 = cursor.getString(cursor.getColumnIndex("temp1"));
				item.TMP2 = cursor.getString(cursor.getColumnIndex("temp2"));
        		item.TIME = cursor.getString(cursor.getColumnIndex("time"));
        		item.from = cursor.getString(cursor.getColumnIndex("origin"));
        		data.add(item);
			}while(cursor.moveToPrevious());
        	cursor.close();
		}
		return data;
	}
	
	public void insertTEMPData(TMP data,String username){
		if(username==null||username.equals(""))
			return ;
		if(data==null||sdbWrite==null||sdbWrite.isOpen()==false)
			return ;
		// Skipped when a temperature row with the same time already exists for any user.
		String sql = "select * from tb_temperature where time= ?";
		Cursor c = sdbWrite.rawQuery(sql, new String[]{String.valueOf(data.TIME)});
		if(c.getCount()>0)
			return;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_temperature where username= ?", new String[]{username});
		if(cursor!=null){
			if(cursor.getCount()>DATA_RECORD_MAX){
				cursor.moveToFirst();
				sdbWrite.execSQL("delete from tb_temperature where id="+cursor.getInt(cursor.getColumnIndex("id")));
			}
			cursor.close();
			String sql2 = "insert into tb_temperature( username , temp1 , temp2 , time , origin ) VALUES (?, ?, ?, ?, ?)";
	        // Concatenating with "" turns a null TMP1 or TMP2 into the text "null" in the table.
	        String[] Args= {username,data.TMP1+"",data.TMP2+"",data.TIME,data.from};
	        sdbWrite.execSQL(sql2,Args);
		}
	}

	/**
	 * Row count for the user, read through the write handle after the read-handle guard.
	 */
	public int getTEMPCount(String username){
		if(sdbRead==null||sdbRead.isOpen()==false)
			return 0 ;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_temperature where username= ?", new String[]{String.valueOf(username)});
		if(cursor!=null)
			return cursor.getCount();
		else
			return 0;
	}

	/**
	 * Removes every temperature row of the user.
	 */
	public void delTEMPbyUser(String username){
		if(username==null||username.equals(""))
			return ;
		
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_temperature where username= ?", new Object[]{username});
	}

	/**
	 * Removes one temperature row by id.
	 */
	public void delTEMPbyID(int id){
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_temperature where id="+id);
	}
	
/***************************************************血糖*****************************************************************/		
	
	public List<GLU> getGLUData(String username){
		// Returns null rather than an empty list when the name is empty or nothing is stored.
		List<GLU> 	data = null;
		if(username==null||username.equals(""))
			return data;
		String sql = "select * from tb_glucose where username = ?";
		Cursor cursor = sdbRead.rawQuery(sql, new String[]{username});
		if(cursor!=null&&cursor.getCount()>0){
			data = new ArrayList<GLU>();
			cursor.moveToLast();
			do{
				GLU item = new GLU();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.GLU = cursor.getString(cursor.getColumnIndex("glu"));
        		item.TIME = cursor.getString(cursor.getColumnIndex("time"));
        		item.from = cursor.getString(cursor.getColumnIndex("origin"));
        		data.add(item);
			}while(cursor.moveToPrevious());
        	cursor.close();
		}
		return data;
	}
	
	public void insertGLUData(GLU data,String username){
		if(username==null||username.equals(""))
			return ;
		if(data==null||sdbWrite==null||sdbWrite.isOpen()==false)
			return ;
		// Duplicate check by time over the whole table, then the per-user cap, then the insert.
		String sql = "select * from tb_glucose where time= ?";
		Cursor c = sdbWrite.rawQuery(sql, new String[]{String.valueOf(data.TIME)});
		if(c.getCount()>0)
			return;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_glucose where username= ?", new String[]{username});
		if(cursor!=null){
			if(cursor.getCount()>DATA_RECORD_MAX){
				cursor.moveToFirst();
				sdbWrite.execSQL("delete from tb_glucose where id="+cursor.getInt(cursor.getColumnIndex("id")));
			}
			cursor.close();
			String sql2 = "insert into tb_glucose( username , glu , time , origin ) VALUES (?, ?, ?, ?)";
	        // A null GLU is stored as the text "null" because of the concatenation.
	        String[] Args= {username,data.GLU+"",data.TIME,data.from};
	        sdbWrite.execSQL(sql2,Args);
		}
	}

	/**
	 * Row count for the user; a null name is counted as the text "null".
	 */
	public int getGLUCount(String username){
		if(sdbRead==null||sdbRead.isOpen()==false)
			return 0 ;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_glucose where username= ?", new String[]{String.valueOf(username)});
		if(cursor!=null)
			return cursor.getCount();
		else
			return 0;
	}

	/**
	 * Removes every glucose row of the user.
	 */
	public void delGLUbyUser(String username){
		if(username==null||username.equals(""))
			return ;
		
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_glucose where username= ?", new Object[]{username});
	}

	/**
	 * Removes one glucose row by id.
	 */
	public void delGLUbyID(int id){
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_glucose where id="+id);
	}

/***************************************************体脂*****************************************************************/
	public List<WEIGHT> getWeightData(String username){
		// Returns null when the name is empty or nothing is stored; rows come in reverse cursor
		// order.
		List<WEIGHT> data = null;
		if(username==null||username.equals(""))
			return data;
		String sql = "select * from tb_WEIGHT where username = ?";
		Cursor cursor = sdbRead.rawQuery(sql, new String[]{username});
		if(cursor!=null&&cursor.getCount()>0){
			data = new ArrayList<WEIGHT>();
			cursor.moveToLast();
			do{
				WEIGHT item = new WEIGHT();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.WEIGHT = cursor.getString(cursor.getColumnIndex("weight"));
				item.BMI = cursor.getString(cursor.getColumnIndex("bmi"));
        		item.TIME = cursor.getString(cursor.getColumnIndex("time"));
        		item.from = cursor.getString(cursor.getColumnIndex("origin"));
        		data.add(item);
			}while(cursor.moveToPrevious());
        	cursor.close();
		}
		return data;
	}
	
	public void insertWEIGHTData(WEIGHT data,String username){
		if(username==null||username.equals(""))
			return ;
		if(data==null||sdbWrite==null||sdbWrite.isOpen()==false)
			return ;
		// Duplicate check by time over the whole table, then the per-user cap, then the insert.
		String sql = "select * from tb_WEIGHT where time= ?";
		Cursor c = sdbWrite.rawQuery(sql, new String[]{String.valueOf(data.TIME)});
		if(c.getCount()>0)
			return;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_WEIGHT where username= ?", new String[]{username});
		if(cursor!=null){
			if(cursor.getCount()>DATA_RECORD_MAX){
				cursor.moveToFirst();
				sdbWrite.execSQL("delete from tb_WEIGHT where id="+cursor.getInt(cursor.getColumnIndex("id")));
			}
			cursor.close();
			String sql2 = "insert into tb_WEIGHT( username , weight , bmi , time , origin ) VALUES (?, ?, ?, ?, ?)";
	        // WEIGHT and BMI are passed unchanged, so a null value stays SQL NULL instead of
	        // becoming the text "null".
	        String[] Args= {username,data.WEIGHT,data.BMI,data.TIME,data.from};
	        sdbWrite.execSQL(sql2,Args);
		}
	}

	/**
	 * Row count for the user; a null name is counted as the text "null".
	 */
	public int getWEIGHTCount(String username){
		if(sdbRead==null||sdbRead.isOpen()==false)
			return 0 ;
		Cursor cursor = sdbWrite.rawQuery("select * from tb_WEIGHT where username= ?", new String[]{String.valueOf(username)});
		if(cursor!=null)
			return cursor.getCount();
		else
			return 0;
	}

	/**
	 * Removes every weight row of the user.
	 */
	public void delWEIGHTbyUser(String username){
		if(username==null||username.equals(""))
			return ;
		
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_WEIGHT where username= ?", new Object[]{username});
	}

	/**
	 * Removes one weight row by id.
	 */
	public void delWEIGHTbyID(int id){
		if(sdbWrite==null||sdbWrite.isOpen()==false)
			return;
		sdbWrite.execSQL("delete from tb_WEIGHT where id="+id);
	}


}
