/*
 * Loads every file in the directory named by the intent's "filePath" extra, oldest first, merges
 * their samples into one series and hands it to the drawing view. onCreate wires the widgets, then
 * initFiles sorts the files and calls readFile. readFile's worker thread parses each file with
 * FileOperation.AnalyseSPOFile and reports back through mHandler. Message 0 opens the progress
 * dialog, 4 fills the time, spo and PR texts for a sample index, and 1 either draws or shows an
 * error, then closes the dialog. The spoFile field holds the merged result that setDataInfo reads,
 * and modeIndex, set by the dialogs, picks the page button's label.
 */
package com.fennolor.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.draw.BackGround;
import com.fennolor.draw.PlaybackSpo2DoubleAxis;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.filemanage.SPOFile;
import com.fennolor.tools.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class DataPlayBackSpoCDrawActivity extends BaseActivity
{
	/**
	 * Files of the playback directory, sorted in initFiles by last-modified time, ascending;
	 * readFile and showDataList index into it.
	 */
	private File[] drawFile;
	/**
	 * Passed to readFile as 0, and used as the preselected row in showModeList.
	 */
	private int readFilePost = 0;// 当前文件的总序号
	/**
	 * After a load, the first parsed file with its data replaced by the samples of every file;
	 * null until the worker thread sets it.
	 */
	private SPOFile spoFile;
	/**
	 * Index into modeString shown on the page button; the starting value 4 selects "60min".
	 */
	private int modeIndex = 4;//读取数据时钟
	private String[] modeString = new String[] { "1min", "5min", "10min", "30min", "60min" };

	private BackGround backGroundView;//背景图
	private PlaybackSpo2DoubleAxis playBackRunnable;//绘图容器
	private Button btFileList;
	private TextView tvInfoTime, tvInfoSpo, tvInfoPR;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_spocview);
		initWidget();
		// The "filePath" extra is required: if getExtras() or get returns null, toString throws
		// before any file is read.
		initFiles(getIntent().getExtras().get("filePath").toString());
	}

	private void initWidget()
	{
		// Built once here; mHandler shows and dismisses it for each load.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.playback_oper_start));

		btFileList = (Button) findViewById(R.id.playback_info_page);
		tvInfoTime = (TextView) findViewById(R.id.playback_info1);
		tvInfoSpo = (TextView) findViewById(R.id.playback_info2);
		tvInfoPR = (TextView) findViewById(R.id.playback_info3);

		findViewById(R.id.playback_title_back).setOnClickListener(myPageOnClickListener);
		findViewById(R.id.playback_spo_ampli).setOnClickListener(myPageOnClickListener);// 排除放大
		findViewById(R.id.playback_spo_shrink).setOnClickListener(myPageOnClickListener);// 排除缩小
		findViewById(R.id.playback_spo_page_left).setOnClickListener(myPageOnClickListener);// 排除向左
		findViewById(R.id.playback_spo_page_right).setOnClickListener(myPageOnClickListener);// 排除向右

		playBackRunnable = (PlaybackSpo2DoubleAxis) findViewById(R.id.playback_context_draw);
		backGroundView = (BackGround) findViewById(R.id.playback_context_background);
		backGroundView.setDrawScale(false);
		// The drawing view gets the same handler that receives the loader thread's messages.
		playBackRunnable.setmHandler(mHandler);
		playBackRunnable.setMaxY(150.0F, 50.0F, 5);
		btFileList.setOnClickListener(myPageOnClickListener);
	}

	private void initFiles(String path)
	{
		File drawFIlePatch = new File(path);
		// A missing path and a plain file both end the screen with the same toast.
		if (drawFIlePatch.exists() && drawFIlePatch.isDirectory())
		{
			drawFile = drawFIlePatch.listFiles();
			// listFiles() returns null on an I/O error, so that case and an empty directory are
			// handled alike.
			if (drawFile != null && drawFile.length > 0)
			{
				// Oldest first makes drawFile[0] the earliest recording, so its start time becomes
				// the start of the merged series.
				Arrays.sort(drawFile, new LastModifiedFileComparator());
				readFile(readFilePost);

			} else
			{
				Toast.makeText(this, R.string.data_noexist, Toast.LENGTH_SHORT).show();
				finish();
			}
		} else
		{
			Toast.makeText(this, R.string.data_noexist, Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	private void showModeList()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.data_selectdata);
		builder.setIcon(R.drawable.savepower_help_press_icon);

		// Tapping a row stores its index in modeIndex at once; the positive listener is empty, so
		// both buttons only close the dialog, and the new label appears at the next setDataInfo
		// call.
		builder.setSingleChoiceItems(modeString, readFilePost, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				modeIndex = which;
			}
		});

		builder.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.setNegativeButton(R.string.const_cancel, null);
		builder.show();
	}

	public void showDataList()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.data_selectdata);
		builder.setIcon(R.drawable.savepower_help_press_icon);
		String[] listFile = new String[drawFile.length];
		for (int i = 0; i < listFile.length; i++)
		{
			// The label is the file name up to its first dot, parsed as an integer, so "007.dat"
			// shows as 7 between the two page strings; a non-numeric first part throws
			// NumberFormatException.
			listFile[i] = getResources().getString(R.string.playback_page_page_1)
					+ Integer.valueOf((drawFile[i].getName().split("\\."))[0])
					+ getResources().getString(R.string.playback_page_page_2);
		}

		builder.setSingleChoiceItems(listFile, modeIndex, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				modeIndex = which;
			}
		});

		builder.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.setNegativeButton(R.string.const_cancel, null);
		builder.show();
	}

	private View.OnClickListener myPageOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The zoom and paging buttons registered in initWidget also arrive here, but they fall
			// into the default branch, so only back and the page button act.
			switch (v.getId())
			{

				case R.id.playback_title_back:
					finish();
					break;

				case R.id.playback_info_page:
					showModeList();
					break;

				default:
					break;
			}
		}
	};

	private void readFile(final int post)
	{
		// An out-of-range index starts no thread. Otherwise the index only gates the load, since
		// the loop reads every file.
		if ((post >= 0) && (post < drawFile.length))
		{
			new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					mHandler.sendEmptyMessage(0);
					try
					{
						SPOFile tfile = null;
						Vector<Integer> filesData;// 临时性文件
						List<HashMap<String, Integer>> srcData = new ArrayList<HashMap<String, Integer>>();// 源数据
						for (int i = 0; i < drawFile.length; i++)
						{
							File f = drawFile[i];
							// Files removed since the listing are skipped rather than failing the
							// load.
							if (f.exists())
							{
								filesData = new Vector<Integer>();
								FileInputStream fis = new FileInputStream(f);
								byte buffer[] = new byte[1024];
								int bytes;
								while ((bytes = fis.read(buffer)) != -1)
								{
									for (int j = 0; j < bytes; j++)
									{
										// Masking with 0xff turns each signed byte into 0..255, so
										// a byte of -1 is stored as 255 for the parser.
										filesData.add(buffer[j] & 0xff);
									}
								}
								fis.close();
								spoFile = FileOperation.AnalyseSPOFile(filesData);
								// One unparsable file aborts the whole load with the error toast,
								// and the samples gathered so far are dropped.
								if (spoFile == null)
								{
									mHandler.obtainMessage(1, 0, 0).sendToTarget();
									return;
								}
								if (tfile == null)
								{
									// Only the first file that parses keeps its header and start
									// time; later files add only their samples, appended in sorted
									// order.
									tfile = spoFile;
								}
								srcData.addAll(spoFile.data);
							}
						}
						// x-axis labels: one time label per data point, starting at the first file's time
						String[] xString = new String[srcData.size()];
						for (int i = 0; i < xString.length; i++)
						{
							// Each label shifts the first loaded file's start time by i, then
							// keeps the part after the space, minus its first three characters.
							xString[i] = (BaseData.addTime(tfile.time, i).split(" "))[1].substring(3);
						}
						// spoFile becomes the first file with the samples of every file, as xString.
						tfile.data = srcData;
						spoFile = tfile;
						playBackRunnable.setSrcData(spoFile.data, xString);
						// Message 4 with arg1 0 fills the info texts for the first sample before
						// message 1 draws the chart; both queue on the main thread in that order.
						mHandler.obtainMessage(4, 0, 0).sendToTarget();
						mHandler.obtainMessage(1, 1, 0).sendToTarget();
					} catch (Exception e)
					{
						e.printStackTrace();
						mHandler.obtainMessage(1, 0, 0).sendToTarget();
					}
				}
			}.start();
		}
	}

	private void setDataInfo(int post)
	{
		// Samples beyond the loaded data are ignored, which keeps get(post) in range.
		if (post < spoFile.data.size())
		{
			btFileList.setText(modeString[modeIndex]);
			// The sample's time is the series start plus post through BaseData.addTime, shown
			// without its first five characters.
			tvInfoTime.setText(BaseData.addTime(spoFile.time, post).substring(5));
			tvInfoSpo.setText(getResources().getString(R.string.const_spo2_text) + ":" + spoFile.data.get(post).get("spo")
					+ getString(R.string.const_spo2_unit_text));
			tvInfoPR.setText(getResources().getString(R.string.const_pr_text) + ":" + spoFile.data.get(post).get("PR")
					+ getString(R.string.const_pr_unit_text));
		}
	}

	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Messages of the loader thread are ignored once the screen is destroyed.
			if (playBackRunnable == null)
				return;
			switch (msg.what)
			{
				case 0:
					progressDialog.setMessage(getResources().getString(R.string.playback_oper_start));
					progressDialog.show();

					break;

				case 1:
					// arg1 0 marks a failed load and 1 a successful one; the progress dialog is
					// closed in both cases.
					if (msg.arg1 == 0)
					{
						Toast.makeText(DataPlayBackSpoCDrawActivity.this, R.string.playback_oper_err, Toast.LENGTH_SHORT)
								.show();
					} else if (msg.arg1 == 1)
					{
						playBackRunnable.drawData();
					}

					if (progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					break;

				case 4:
					// arg1 carries the sample index that setDataInfo shows.
					setDataInfo(msg.arg1);
					break;

			}
		}
	};

	class LastModifiedFileComparator implements Comparator<Object>
	{
		public int compare(Object object1, Object object2)
		{
			File f1 = (File) object1;
			File f2 = (File) object2;
			// The long difference is reduced to -1, 0 or 1 rather than cast to int, so large gaps
			// keep their sign; times 2000 and 1500 give 500 and return 1, which sorts the second
			// file first.
			long result = f1.lastModified() - f2.lastModified();
			if (result < 0)
			{
				return -1;
			} else if (result > 0)
			{
				return 1;
			}
			return 0;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The loader thread may still be running; its messages are ignored from here on, and a
		// dereference of this field on that thread ends in its catch.
		playBackRunnable = null;
	}

}
