package com.fennolor.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennolor.tools.FileHelper;
import com.fennolor.tools.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user: the tb_user row, and the user's folders under the storage root
 * (<root>/<username>/other, SPO and ECG).
 */
public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	//server text form: the field names, in the order of the fields below
	private static final String[] KEYS = {"userID", "username", "password", "email", "Mobile_Phone",
			"sex", "Birthday", "height", "weight", "Allergy", "register_Time"};

	public String userID;
	public String username;
	public String password;
	public String email;
	public String Mobile_Phone;
	public String sex;
	public String Birthday;
	public String height;
	public String weight;
	public String Allergy;
	public String register_Time;
	public String isLastLogin = "N";
	public String isLogined = "N";

	public String otherPath;
	public String spoPath;
	public String ecgPath;

	public UserInfo() {
	}

	public UserInfo(UserInfo src) {
		setValues(src.getValues());
		isLastLogin = src.isLastLogin;
		isLogined = src.isLogined;
		otherPath = src.otherPath;
		spoPath = src.spoPath;
		ecgPath = src.ecgPath;
	}

	private String[] getValues() {
		return new String[]{userID, username, password, email, Mobile_Phone, sex, Birthday, height,
				weight, Allergy, register_Time};
	}

	private void setValues(String[] v) {
		userID = v[0];
		username = v[1];
		password = v[2];
		email = v[3];
		Mobile_Phone = v[4];
		sex = v[5];
		Birthday = v[6];
		height = v[7];
		weight = v[8];
		Allergy = v[9];
		register_Time = v[10];
	}

	/**
	 * Sets the user's folders from the stored name.
	 */
	public void initUserData() {
		String dir = FileHelper.getRootPath() + File.separator + username.trim() + File.separator;
		otherPath = dir + FileHelper.DIR_OTHER;
		spoPath = dir + FileHelper.DIR_SPO;
		ecgPath = dir + FileHelper.DIR_ECG;
	}

	/**
	 * Creates the user's folders.
	 */
	public void createUserDir() {
		if (otherPath == null)
			initUserData();
		FileHelper.createDir(otherPath);
		FileHelper.createDir(spoPath);
		FileHelper.createDir(ecgPath);
	}

	private File headFile() {
		return new File(otherPath, username + ".png");
	}

	/**
	 * @return the head picture, round, as the screens show it; null when there is none
	 */
	public Bitmap getUserHead() {
		if (otherPath == null || !headFile().exists())
			return null;
		Bitmap head = BitmapFactory.decodeFile(headFile().getPath());
		return head == null ? null : ImageHelper.toRoundBitmap(head);
	}

	/**
	 * Saves the head picture; null keeps the picture there is.
	 */
	public void saveUserHead(Bitmap bitmap) {
		if (bitmap == null || otherPath == null)
			return;
		FileHelper.createDir(otherPath);
		try {
			FileOutputStream out = new FileOutputStream(headFile());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean checkEmail(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * @param str the server text form, as toString writes it
	 * @return the user, or null when str is not of that form
	 */
	public static UserInfo getUserFormString(String str) {
		try {
			JSONObject json = new JSONObject(str);
			String[] v = new String[KEYS.length];
			for (int i = 0; i < KEYS.length; i++)
				v[i] = json.has(KEYS[i]) ? json.getString(KEYS[i]) : null;
			UserInfo info = new UserInfo();
			info.setValues(v);
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * @return the fields the server registers a user with
	 */
	public List<NameValuePair> getRegisterList() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("isPhone", "true"));
		String[] v = getValues();
		for (int i = 0; i < KEYS.length; i++)
			if (v[i] != null)
				list.add(new BasicNameValuePair(KEYS[i], v[i]));
		return list;
	}

	/**
	 * @return the server text form of the user, on one line
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		String[] v = getValues();
		try {
			for (int i = 0; i < KEYS.length; i++)
				if (v[i] != null)
					json.put(KEYS[i], v[i]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
