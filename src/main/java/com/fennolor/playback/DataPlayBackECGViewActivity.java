/*
 * Plays back the ECG files in the directory named by the intent extra "filePath", one file at a
 * time, oldest first by modification time. readFile loads a file as unsigned bytes and parses it
 * with FileOperation.AnalyseECGFile. It then hands the samples to both the content view and the
 * thumbnail and runs the content view on a new thread. Both views report back through mHandler:
 * the end of drawing advances to the next file or shows the result, screen updates move the
 * thumbnail frame, and thumbnail touches pause and seek. readFilePost is the shared index of the
 * current file in drawFile. Lifecycle callbacks start, pause and stop playback.
 */
package com.fennolor.playback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.R;
import com.fennolor.draw.BackGround;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.tools.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * 
 * @ClassName: DataPlayBackECGViewActivity
 * @Description: 回放界面
 */
public class DataPlayBackECGViewActivity extends BaseActivity {

	/**
	 * Only DRAWOVER, DRAWSTOP, SCREEN and TH_DOWN are acted on in mHandler. The thumbnail sends
	 * TH_DOWN for both presses and drags; TH_MOVE and CO_MOVE do nothing.
	 */
	public static final int PLAYBACK_MSG_DRAWOVER = 0x01;
	public static final int PLAYBACK_MSG_DRAWSTOP = 0x02;
	public static final int PLAYBACK_MSG_SCREEN = 0x03;
	public static final int PLAYBACK_MSG_TH_DOWN = 0x04;
	public static final int PLAYBACK_MSG_TH_MOVE = 0x05;
	public static final int PLAYBACK_MSG_CO_MOVE = 0x06;

	private BackGround backGroundView;// 背景面板
	private String[] ecgResult; // 心电测量结果

	private Button btFileList;// 文件列表
	private TextView tvFileInfoTime;// 文件记录时间
	private TextView tvFileInfoGain;// 文件增益
	private TextView tvFileInfoHR;// 文件HR
	private TextView tvContextPause; // 检测结果内容
	private ImageView imgSmooth;// 信号平滑
	private Button btContextPlay; // 内容播放/暂停

	private File[] drawFile; // 回放的文件
	private ECGFile ecgFile; // 回放的一个文件数据
	private String contextFilePath; // 回放文件的位置
	/**
	 * Index into drawFile of the file being played, also the initial selection in the file dialog.
	 */
	private int readFilePost = 0; // 文件读入的位置

	private DataPlayBackECGThumbnail thumbnailView; // 缩图
	private DataPlayBackECGContentViewThread playBackRunnable;// 内容绘制
	private Thread drawThread; // 画图程序

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for the whole playback.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.playback_ecgview);

		initWidget();
		// Nothing is read yet: the first onResume finds drawThread null, so continuePlay loads
		// drawFile[readFilePost], which is the oldest file.
		initFiles(this.getIntent().getExtras().get("filePath").toString());
	}

	/**
	 * 
	 * @Description: 初始化回放文件列表
	 */
	private void initFiles(String path) {
		File dir = new File(path);
		if (dir != null && dir.exists() && dir.isDirectory()) {
			this.drawFile = dir.listFiles();
			if (drawFile != null && drawFile.length > 0) {
				// Sorted oldest first, so index 0 is the file modified earliest.
				Arrays.sort(drawFile, new LastModifiedFileComparator());
				return;
			}
		}
		// Reached when the path is missing, is not a directory or lists no files; the screen
		// closes.
		Toast.makeText(this, R.string.data_noexist, Toast.LENGTH_SHORT).show();
		DataPlayBackECGViewActivity.this.finish();
	}

	/**
	 * 
	 * @Description: 初始化控件
	 */
	private void initWidget() {

		ecgResult = getResources().getStringArray(R.array.ecg_measureres);

		btFileList = (Button) findViewById(R.id.playback_info_page);
		tvFileInfoTime = (TextView) findViewById(R.id.playback_info_time);
		tvFileInfoGain = (TextView) findViewById(R.id.playback_info_gain);
		tvFileInfoHR = (TextView) findViewById(R.id.playback_info_hr);
		tvContextPause = (TextView) findViewById(R.id.playback_context_text);
		imgSmooth = (ImageView) findViewById(R.id.playback_info_smooth);
		btContextPlay = (Button) findViewById(R.id.playback_context_play);

		findViewById(R.id.playback_title_back).setOnClickListener(myPageOnClickListener);

		playBackRunnable = (DataPlayBackECGContentViewThread) findViewById(R.id.playback_context_draw);
		thumbnailView = (DataPlayBackECGThumbnail) findViewById(R.id.playback_context_thum);
		backGroundView = (BackGround) findViewById(R.id.playback_context_background);
		// Both views start in 80B mode; readFile resets the mode from each file's unitType.
		playBackRunnable.setIs80BMode(true);
		thumbnailView.setIs80BMode(true);

		// mHandler is created with the activity on the main thread, so messages posted from the
		// drawing thread are handled there.
		playBackRunnable.setmHandler(mHandler);
		thumbnailView.setmHandler(mHandler);

		btContextPlay.setOnClickListener(myPageOnClickListener);
		btFileList.setOnClickListener(myPageOnClickListener);
	}

	/**
	 * 
	 * @Description: 文件按时间顺序排列
	 */
	static class LastModifiedFileComparator implements Comparator<Object> {
		public int compare(Object object1, Object object2) {

			File file1 = (File) object1;
			File file2 = (File) object2;
			// The sign of the long difference is mapped to -1, 0 or 1 rather than cast to int,
			// which could flip the sign for large gaps.
			long result = file1.lastModified() - file2.lastModified();

			return (result < 0) ? -1 : ((result > 0) ? 1 : 0);

		}
	}

	/**
	 * 
	 * @Description: 文件列表框
	 */
	private void showDataList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.data_selectdata);
		builder.setIcon(R.drawable.savepower_help_press_icon);

		final String[] listFile = new String[drawFile.length];
		for (int i = 0; i < listFile.length; i++) {
			// The label uses the file name up to its first dot as an integer, so "12.dat" shows
			// 12; a non-numeric name throws NumberFormatException here.
			listFile[i] = getResources().getString(R.string.playback_page_page_1)
					+ Integer.valueOf(drawFile[i].getName().split("\\.")[0])
					+ getResources().getString(R.string.playback_page_page_2);
		}

		// The ticked entry becomes the current file only on submit.
		final int[] choice = { readFilePost };
		// choice is a one-element array because the anonymous listener can only capture final
		// locals; Cancel leaves readFilePost unchanged.
		builder.setSingleChoiceItems(listFile, readFilePost, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				choice[0] = which;
			}
		});
		builder.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				readFilePost = choice[0];
				// readFile returns without doing anything if the chosen file is the one already
				// loaded.
				readFile(drawFile[readFilePost].getAbsolutePath());
			}
		});
		builder.setNegativeButton(R.string.const_cancel, null);
		builder.show();
	}

	/**
	 * 
	 * @Description: 读取心电文件
	 */
	private void readFile(String filename) {
		// contextFilePath holds the last file read, so asking for the same path again is a no-op.
		if (!filename.equals(contextFilePath)) {
			File f = new File(filename);
			try {
				if (f != null && f.exists()) {
					contextFilePath = filename;
					Vector<Integer> d = new Vector<Integer>();
					FileInputStream is = new FileInputStream(f);
					int len = -1;
					byte[] b = new byte[1024];
					while ((len = is.read(b)) != -1) {
						for (int i = 0; i < len; i++) {
							// Masking with 0xFF stores each byte as 0–255 instead of a signed
							// value.
							d.add(b[i] & 0xFF);
						}
					}
					is.close();

					ecgFile = FileOperation.AnalyseECGFile(d);

					if (ecgFile != null) {
						// 数据
						playBackRunnable.setData(ecgFile.ecgData);
						thumbnailView.setData(ecgFile.ecgData);

						// unitType 4 plays in non-80B mode; every other type plays in 80B mode.
						if (ecgFile.unitType == 4) {
							playBackRunnable.setIs80BMode(false);
							thumbnailView.setIs80BMode(false);
						} else {
							playBackRunnable.setIs80BMode(true);
							thumbnailView.setIs80BMode(true);
						}

						// A running draw thread is stopped and given 20 ms before a new thread is
						// started on the same runnable; goOn is called before start.
						if ((drawThread != null) || playBackRunnable.isRuning()) {
							playBackRunnable.Stop();
							Thread.sleep(20);
							drawThread = null;
						}
						playBackRunnable.goOn();
						drawThread = new Thread(playBackRunnable, "playBackRunnable");
						drawThread.start();
						setDataInfo();
						btContextPlay.setBackgroundResource(R.drawable.playback_pause);
					}
				}
			} catch (Exception e) {

				// I/O and parse failures, and an interrupted sleep, are only printed; the current
				// display stays as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @Description: 回放控制程序
	 */
	private View.OnClickListener myPageOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.playback_title_back:
				DataPlayBackECGViewActivity.this.finish();
				break;
			case R.id.playback_info_page:
				if (drawFile != null && drawFile.length > 1) {
					showDataList();
				}
				break;
			case R.id.playback_context_play:

				// Once drawing has ended, the play button no longer toggles anything.
				if (!isDrawEnd) {
					if (!playBackRunnable.isPause()) {
						pausePlay();
					} else {
						// 如果是绿框移动状态
						if (isMoving) {
							// After a thumbnail seek, the frame is moved to the content view's
							// current position before playback resumes.
							thumbnailView.setRectStart(playBackRunnable.getDrawPost());
						}
						isMoving = false;
						continuePlay();
					}
				}
				break;
			}
		}
	};

	/**
	 * 
	 * @Description: 设置数据信息
	 */
	private void setDataInfo() {

		// The counter is 1-based, so the second of five files shows "2/5".
		btFileList.setText((readFilePost + 1) + "/" + drawFile.length);
		// 设置放大倍率
		tvFileInfoGain.setText("X" + (ecgFile.nGain == 0 ? "1/2" : ecgFile.nGain));
		playBackRunnable.setGain(ecgFile.nGain);
		thumbnailView.setGain(ecgFile.nGain);
		backGroundView.setGain(ecgFile.nGain);
		// 设置心率
		if (ecgFile.nAverageHR == 0) {
			tvFileInfoHR.setText("HR=" + getResources().getString(R.string.const_data_nodata));
		} else {
			tvFileInfoHR.setText("HR=" + ecgFile.nAverageHR);
		}
		// 设置时间
		tvFileInfoTime.setText(ecgFile.time.replace("_", ":"));
		// 设置信号平滑
		if (ecgFile.nSmoothingMode == 1) {
			imgSmooth.setVisibility(View.VISIBLE);
		} else if (ecgFile.nSmoothingMode == 0) {
			imgSmooth.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Set by a thumbnail seek and cleared when playback resumes.
	 */
	private boolean isMoving = false; // 是否更新了绿色框的位置
	/**
	 * Set when the last file finishes or on DRAWSTOP.
	 */
	private boolean isDrawEnd = false; // 检测动画是否结束

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// With one file, the result text indexed by nAnalysis is shown. With several, playback
			// moves to the next file, and after the last one only the pause text is shown.
			case PLAYBACK_MSG_DRAWOVER:
				playBackRunnable.cleanWaveData();
				if (drawFile.length == 1) {
					if (!tvContextPause.isShown()) {
						tvContextPause.setVisibility(View.VISIBLE);
					}
					tvContextPause.setText(ecgResult[ecgFile.nAnalysis]);
					btContextPlay.setVisibility(View.INVISIBLE);
					isDrawEnd = true;
				} else if (drawFile.length > 1 && readFilePost < drawFile.length - 1) {
					readFilePost++;
					readFile(drawFile[readFilePost].getAbsolutePath());
				} else if (drawFile.length > 1 && readFilePost == drawFile.length - 1) {
					if (!tvContextPause.isShown()) {
						tvContextPause.setVisibility(View.VISIBLE);
					}
					btContextPlay.setVisibility(View.INVISIBLE);
					isDrawEnd = true;
				}
				break;
			case PLAYBACK_MSG_DRAWSTOP:
				isDrawEnd = true;
				break;
			case PLAYBACK_MSG_SCREEN:
				// 设置缩图的矩形位置
				thumbnailView.setRectStart(msg.arg1);
				break;
			case PLAYBACK_MSG_TH_DOWN:
				// Pauses if needed, shows the paused state and scrolls the content view to the
				// sample in arg1.
				if (!playBackRunnable.isPause()) {
					playBackRunnable.Pause();
				}
				tvContextPause.setVisibility(View.VISIBLE);
				btContextPlay.setBackgroundResource(R.drawable.playback_play);
				playBackRunnable.moveCanvas(msg.arg1);
				isMoving = true;
				break;
			case PLAYBACK_MSG_TH_MOVE:
			case PLAYBACK_MSG_CO_MOVE:
			default:
				break;
			}
		}
	};

	/**
	 * 
	 * @Description: 暂停播放
	 */
	private void pausePlay() {
		if (!playBackRunnable.isPause()) {
			tvContextPause.setText(R.string.playback_ecg_pause);
			btContextPlay.setBackgroundResource(R.drawable.playback_play);
			playBackRunnable.Pause();
			tvContextPause.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 
	 * @Description: 继续播放
	 */
	private void continuePlay() {
		// A null drawThread means nothing has played yet or playback was stopped, so the current
		// file is loaded, which starts a new thread. Otherwise playback resumes only if paused.
		if (drawThread != null) {
			if (playBackRunnable.isPause()) {
				btContextPlay.setBackgroundResource(R.drawable.playback_pause);
				playBackRunnable.Continue();
				tvContextPause.setVisibility(View.INVISIBLE);
			}
		} else {
			readFile(drawFile[readFilePost].getAbsolutePath());
		}
	}

	/**
	 * 
	 * @Description: 停止播放
	 */
	private void stopPlay() {
		if (drawThread != null) {
			playBackRunnable.Stop();
			drawThread = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is also what starts the first playback after onCreate.
		continuePlay();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses when the screen leaves the foreground; onResume resumes it.
		pausePlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The drawing thread is told to stop before the references to it are dropped.
		stopPlay();
		playBackRunnable = null;
		drawThread = null;
	}
}
