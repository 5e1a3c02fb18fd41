/*
 * Lets a logged-in user edit the profile held in MainActivity.userInfo and save it. init wires the
 * views, and setUserInfo fills them from that shared object. The head picture comes from the
 * gallery or the camera and then goes through a 1:1 crop whose bitmap lands in bitmapUserHead.
 * Birthdays come from a date dialog that refuses future dates. On confirm, changeUserInfo builds a
 * copy, checkInfo validates it field by field, and a worker thread renames the head file, saves
 * the picture, updates the database and replaces the global user. mHandler reports progress and
 * the result back on the UI thread.
 */
package com.fennolor.CMIHealth;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.ImageHelper;
import com.fennolor.user.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

public class UserInfomationChange extends BaseActivity {

	private ProgressDialog progess;

	private String userBirthday;
	/**
	 * Starts as true, so a user whose stored sex is null and who never touches the radio group is
	 * saved as "M".
	 */
	private boolean sexIsMan = true;

	private TextView tvAllergyCnt, tvBrithday;

	private Button btCancel, btConfirm;
	private EditText editName, editPwd, editEmail, editPhone, editWeight,
			editHeight, editAllergy;
	private RadioButton rbM, rbW;
	private RadioGroup radioGroup;
	private ImageView imgUserHead;

	private DatePickerDialog datePicker;
	/**
	 * Despite its name, checkInfo applies this pattern to the password: 4 to 20 ASCII letters or
	 * digits.
	 */
	private String nameExpression = "[a-zA-Z0-9]{4,20}";
	/**
	 * A non-empty phone number must be exactly 11 digits, for example "13800000000".
	 */
	private String phoneExpression = "[0-9]{11}";

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Shows how many of the 400 allowed allergy characters remain. For example, 395 typed
			// characters show 5.
			tvAllergyCnt.setText(new StringBuilder().append(
					getResources().getString(R.string.user_change_allergycnt))
					.append(":").append(400 - s.length()).toString());

			// When the text goes over 400 characters, for example after a paste of 405, it is cut
			// back to the first 400 and the cursor moves to the end. setText fires this watcher
			// again, which then shows 0.
			if (s.length() > 400) {
				String string = s.toString().substring(0, 400);
				editAllergy.setText(string);
				editAllergy.setSelection(string.length());
			}
		}
	};

	private View.OnClickListener MyOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The title back arrow and the cancel button both close the screen without saving.
			switch (v.getId()) {
			case R.id.title_back:
			case R.id.user_reg_bt_cancel:
				UserInfomationChange.this.finish();
				break;
			case R.id.user_reg_bt_confirm:
				changeUserInfo();
				break;
			case R.id.user_info_head:
				showDialog();
				break;
			case R.id.user_info_brithday:
				showDatePack();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Request codes separate the three results handled in onActivityResult: gallery pick, camera
	 * capture and crop.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;

	private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(view.getCalendarView().getDate());
		}
	};

	private String[] items = null;

	/**
	 * The camera writes its capture to "<username>.png" in the user's otherPath. onActivityResult
	 * later hands this same URI to the cropper. It is set in init, once the user is known.
	 */
	private Uri imgURI;

	private Bitmap bitmapUserHead = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfomation);

		// Without a logged-in user there is nothing to edit, so the screen shows a toast and
		// closes before init touches userInfo.
		if (MainActivity.userInfo == null) {
			Toast.makeText(this, R.string.user_login_othermode,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			init();
		}
	}

	private void init() {
		imgURI = Uri.fromFile(new File(MainActivity.userInfo.otherPath,
				MainActivity.getUsername() + ".png"));
		sqlManager = SQLManager.getSQLManger(this);
		progess = new ProgressDialog(this);
		progess.setCanceledOnTouchOutside(false);
		progess.setMessage(getResources().getString(R.string.updata_opering));
		// The order of these labels matches the which index in showDialog: 0 opens the gallery and
		// 1 opens the camera.
		items = new String[] {
				getResources().getString(R.string.user_reg_head_1),
				getResources().getString(R.string.user_reg_head_2) };

		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		findViewById(R.id.title_back).setOnClickListener(MyOnClickListener);
		findViewById(R.id.title_more).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_title))
				.setText(R.string.usercentre_oper_change);

		btCancel = (Button) findViewById(R.id.user_reg_bt_cancel);
		btConfirm = (Button) findViewById(R.id.user_reg_bt_confirm);
		btConfirm.setOnClickListener(MyOnClickListener);
		btCancel.setOnClickListener(MyOnClickListener);

		editName = (EditText) findViewById(R.id.user_info_name);
		editPwd = (EditText) findViewById(R.id.user_info_pwd);
		editEmail = (EditText) findViewById(R.id.user_info_email);
		editPhone = (EditText) findViewById(R.id.user_info_phone);
		editHeight = (EditText) findViewById(R.id.user_info_height);
		editWeight = (EditText) findViewById(R.id.user_info_weight);
		editAllergy = (EditText) findViewById(R.id.user_info_allergy);
		imgUserHead = (ImageView) findViewById(R.id.user_info_head);
		tvAllergyCnt = (TextView) findViewById(R.id.user_info_allergy_cnt);

		tvBrithday = (TextView) findViewById(R.id.user_info_brithday);
		tvBrithday.setOnClickListener(MyOnClickListener);

		imgUserHead.setOnClickListener(MyOnClickListener);

		rbM = (RadioButton) findViewById(R.id.user_info_sex_m);
		rbW = (RadioButton) findViewById(R.id.user_info_sex_f);
		radioGroup = (RadioGroup) findViewById(R.id.user_info_sex);
		// Keeps sexIsMan in step with the radio buttons. changeUserInfo reads the flag, not the
		// buttons.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.user_info_sex_m) {
					sexIsMan = true;
				} else if (checkedId == R.id.user_info_sex_f) {
					sexIsMan = false;
				}
			}
		});

		editAllergy.addTextChangedListener(watcher);

		setUserInfo();
	}

	private void setUserInfo() {
		editName.setText(MainActivity.userInfo.username);
		editPwd.setText(MainActivity.userInfo.password);
		editEmail.setText(MainActivity.userInfo.email);
		editPhone.setText(MainActivity.userInfo.Mobile_Phone);
		editHeight.setText(MainActivity.userInfo.height);
		editWeight.setText(MainActivity.userInfo.weight);
		editAllergy.setText(MainActivity.userInfo.Allergy);

		// "M" checks the male button. Any other non-null value checks the female one. With null,
		// neither button is checked.
		if (MainActivity.userInfo.sex != null) {
			if (MainActivity.userInfo.sex.equals("M")) {
				rbM.setChecked(true);
			} else {
				rbW.setChecked(true);
			}
		}

		tvBrithday.setText(MainActivity.userInfo.Birthday);

		Bitmap bit = MainActivity.userInfo.getUserHead();
		if (bit != null) {
			imgUserHead.setImageBitmap(bit);
		}
	}

	private void showDatePack() {
		int year, month, day;
		// With no stored birthday the dialog opens on today. Otherwise it parses "yyyy-MM-dd ..."
		// from the text before the first space. For example, "1990-05-12 00:00" gives year 1990,
		// month 4 (Calendar months start at 0) and day 12.
		if (MainActivity.userInfo.Birthday == null
				|| MainActivity.userInfo.Birthday.length() <= 0) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DATE);
		} else {
			year = Integer.valueOf(MainActivity.userInfo.Birthday.split(" ")[0]
					.split("-")[0]);
			month = Integer.valueOf(MainActivity.userInfo.Birthday.split(" ")[0]
					.split("-")[1]) - 1;
			day = Integer.valueOf(MainActivity.userInfo.Birthday.split(" ")[0]
					.split("-")[2]);
		}

		// The dialog is built once and reused, so the start date above only applies the first
		// time. Later calls reopen it showing whatever it last held.
		if (datePicker == null) {
			datePicker = new DatePickerDialog(this, R.style.datepickerdialog,
					onDateSetListener, year, month, day);
			datePicker.setCanceledOnTouchOutside(false);
			// The negative button carries the submit label and does the real work. The positive
			// button, labelled cancel, does nothing.
			datePicker.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
					.getString(R.string.const_submit),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing focus commits any value still being typed into the picker
							// before its year, month and day are read.
							datePicker.getDatePicker().clearFocus();
							Calendar c = Calendar.getInstance();
							int year = c.get(Calendar.YEAR);
							int month = c.get(Calendar.MONTH);
							int day = c.get(Calendar.DATE);
							// a birthday in the future is rejected
							if (BaseData.compare_date(new StringBuilder()
									.append(datePicker.getDatePicker()
											.getYear()).append("-")
									.append(datePicker.getDatePicker().getMonth())
									.append("-")
									.append(datePicker.getDatePicker()
											.getDayOfMonth()).toString(),
									new StringBuilder().append(year).append("-")
											.append(month).append("-")
											.append(day).toString()) <= 0) {
								// The comparison above uses zero-based months on both sides, so
								// they match. The stored text adds 1. For example, picker month 4
								// of 2001 becomes "2001-5-12".
								userBirthday = new StringBuilder().append(
										datePicker.getDatePicker().getYear())
										.append("-")
										.append(datePicker.getDatePicker()
												.getMonth() + 1).append("-")
										.append(datePicker.getDatePicker()
												.getDayOfMonth()).toString();
								tvBrithday.setText(userBirthday);
							} else {
								Toast.makeText(UserInfomationChange.this,
										R.string.user_change_err_brithday,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			datePicker.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
					.getString(R.string.const_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		datePicker.show();
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.user_reg_head_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The which value indexes the items array built in init.
						switch (which) {
						case 0:
							Intent intentFromGallery = new Intent(
									Intent.ACTION_PICK, null);
							intentFromGallery
									.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/*");
							startActivityForResult(intentFromGallery,
									IMAGE_REQUEST_CODE);
							break;
						case 1:
							Intent intentFromCapture = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The output location is only set when external storage is mounted.
							// Without it, the camera result is not written to imgURI.
							if (hasSdcard()) {
								intentFromCapture.putExtra(
										MediaStore.EXTRA_OUTPUT, imgURI);
							}
							startActivityForResult(intentFromCapture,
									CAMERA_REQUEST_CODE);
							break;
						default:
							break;
						}
					}
				})
				.setNegativeButton(R.string.const_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. The gallery and crop cases only go on when an Intent came
		// back, while the camera case always tries to crop imgURI when storage is mounted.
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			if (data != null)
				startPhotoZoom(data.getData());
			break;
		case CAMERA_REQUEST_CODE:
			if (hasSdcard()) {
				startPhotoZoom(imgURI);
			} else {
				Toast.makeText(this, R.string.user_reg_err_img_nosdcard, Toast.LENGTH_LONG)
						.show();
			}
			break;
		case RESULT_REQUEST_CODE:
			if (data != null) {
				// The cropper returns the bitmap itself in the "data" extra because startPhotoZoom
				// sets "return-data".
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) {
					getImageToView(photo);
				}
			}
			break;
		}
	}

	public void startPhotoZoom(Uri uri) {
		if (uri != null) {
			// Asks the crop activity for a square (1:1) crop scaled to 350x350 pixels, returned
			// through RESULT_REQUEST_CODE.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 350);
			intent.putExtra("outputY", 350);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			startActivityForResult(intent, RESULT_REQUEST_CODE);
		}
	}

	private void getImageToView(Bitmap photo) {
		if (photo != null) {
			// The unrounded bitmap is kept for saving, and only the on-screen copy is made round.
			bitmapUserHead = photo;
			imgUserHead.setImageBitmap(ImageHelper.toRoundBitmap(
					bitmapUserHead));
		}
	}

	/**
	 * Reads the image behind a content URI. It returns null when the stream cannot be opened or
	 * the data does not decode.
	 */
	public Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * True only when external storage is in the MEDIA_MOUNTED state.
	 */
	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private void changeUserInfo() {
		// The copy starts from the current user. The username comes from that user, not from
		// editName, and the sex comes from the radio-group flag.
		UserInfo info = new UserInfo(MainActivity.userInfo);
		info.username = MainActivity.userInfo.username.trim();
		info.password = editPwd.getText().toString().trim();
		info.email = editEmail.getText().toString().trim();
		info.Mobile_Phone = editPhone.getText().toString().trim();
		info.Birthday = tvBrithday.getText().toString().trim();
		info.Allergy = editAllergy.getText().toString().trim();
		info.height = editHeight.getText().toString().trim();
		info.weight = editWeight.getText().toString().trim();
		info.register_Time = MainActivity.userInfo.register_Time;
		info.isLastLogin = MainActivity.userInfo.isLastLogin;
		info.isLogined = MainActivity.userInfo.isLogined;
		info.sex = sexIsMan ? "M" : "F";
		// Nothing is saved unless every check passes. On a failure, checkInfo has already shown
		// the toast and shaken the field.
		if (checkInfo(info)) {
			new Thread() {
				public void run() {
					super.run();
					// Shows the progress dialog through the handler, because this code runs off
					// the UI thread.
					mHandler.sendEmptyMessage(1);

					// Renames "<otherPath>/<old username>.png" to the name of the edited user
					// before the new head picture is saved under it.
					FileHelper.changeFileName(
							new StringBuilder()
									.append(MainActivity.userInfo.otherPath)
									.append("/")
									.append(MainActivity.userInfo.username)
									.append(".png").toString(),
							new StringBuilder().append(
									MainActivity.userInfo.otherPath)
									.append("/").append(info.username)
									.append(".png").toString());
					info.saveUserHead(bitmapUserHead);
					// updateUser receives the new record and the old one. MainActivity.userInfo is
					// only replaced once this call returns.
					sqlManager.updateUser(info, MainActivity.userInfo);
					MainActivity.userInfo = info;

					// arg1 is always 1 here, so the handler dismisses the progress dialog and
					// shows the success toast.
					mHandler.obtainMessage(0, 1, 0, info).sendToTarget();
					finish();
				};
			}.start();
		}
	}

	private Animation shake;

	private SQLManager sqlManager;

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 1 shows the progress dialog. what 0 hides it and picks a toast from arg1: 1 for
			// success, 0 for network off, anything else for a change error.
			switch (msg.what) {
			case 0:
				if (progess.isShowing()) {
					progess.dismiss();
				}
				if (msg.arg1 == 1) {
					Toast.makeText(UserInfomationChange.this,
							R.string.user_reg_change_s, Toast.LENGTH_SHORT)
							.show();
				} else if (msg.arg1 == 0) {
					Toast.makeText(UserInfomationChange.this,
							R.string.network_network_off, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(UserInfomationChange.this,
							R.string.user_reg_change_e, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 1:
				progess.show();
				break;

			default:
				break;
			}
		}
	};

	private boolean checkInfo(UserInfo info) {
		boolean ret = false;
		// The checks run in order, and only the first failing field gets a toast and a shake.
		if (info != null) {
			if (info.username == null || info.username.length() < 4
					|| info.username.length() > 20) {
				Toast.makeText(UserInfomationChange.this,
						R.string.user_change_err_name, Toast.LENGTH_SHORT)
						.show();
				editName.startAnimation(shake);
			} else if (!info.password.matches(nameExpression)) {
				Toast.makeText(UserInfomationChange.this,
						R.string.user_change_err_pwd, Toast.LENGTH_SHORT)
						.show();
				editPwd.startAnimation(shake);
			} else if (!UserInfo.checkEmail(info.email)) {
				Toast.makeText(UserInfomationChange.this,
						R.string.user_change_err_email, Toast.LENGTH_SHORT)
						.show();
				editEmail.startAnimation(shake);
			} else if (info.Mobile_Phone != null
					&& info.Mobile_Phone.length() > 0
					&& !info.Mobile_Phone.matches(phoneExpression)) {
				Toast.makeText(UserInfomationChange.this,
						R.string.user_change_err_phone, Toast.LENGTH_SHORT)
						.show();
				editPhone.startAnimation(shake);
			} else if (info.height != null && info.height.length() > 0
					&& (Integer.valueOf(info.height) > 300 || Integer
							.valueOf(info.height) < 20)) {
				Toast.makeText(UserInfomationChange.this,
						R.string.user_change_err_height, Toast.LENGTH_SHORT)
						.show();
				editHeight.startAnimation(shake);
			} else if (info.weight != null && info.weight.length() > 0) {
				// a valid weight accepts the input without the allergy check
				if (!info.weight.endsWith(".")
						&& Float.valueOf(info.weight) <= 500f
						&& Float.valueOf(info.weight) >= 10f) {
					ret = true;
				} else {
					Toast.makeText(UserInfomationChange.this,
							R.string.user_change_err_weight, Toast.LENGTH_SHORT)
							.show();
					editWeight.startAnimation(shake);
				}
			} else if (info.Allergy != null && info.Allergy.length() > 400) {
				Toast.makeText(UserInfomationChange.this,
						R.string.user_change_err_allergy, Toast.LENGTH_SHORT)
						.show();
				editAllergy.startAnimation(shake);
			} else {
				ret = true;
			}
		}
		return ret;
	}
}
