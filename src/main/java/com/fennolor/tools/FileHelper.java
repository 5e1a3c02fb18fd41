/*
 * Static helpers for files on external storage: a free-space check, paths under a fixed main
 * folder, and creating, deleting, renaming, copying, listing, reading and writing files. SDCARDDIM
 * is shared mutable state. isCanSave refreshes it, or sets it to null when no card is mounted, and
 * getRootPath builds on whatever it holds at the time. Most methods treat a null or empty path as
 * doing nothing, and report failure by return value (null, false, 0 or -1) plus a printed stack
 * trace rather than by throwing. createDir and delDir recurse through parent and child folders.
 */
package com.fennolor.tools;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 *  the file oper, file manager
 * 
 *
 */
public class FileHelper
{
	///SD卡的目录
	public static String SDCARDDIM=Environment.getExternalStorageDirectory().toString();
	
	//主目录
	public final static String PROMAINDIR= "creative";
	
	//心电保存路径
	public final static String DIR_ECG     = "ECG";
	//血氧保存的路径
	public final static String DIR_SPO      = "SPO";
	//其他文件的保存路径
	public final static String DIR_OTHER = "other";
	
	
	/**
	 * sd卡是否可系用，
	 * 判断是否可用
	 * @return
	 */
	public static boolean isCanSave()
	{
		boolean flag = false;
		
		//1.先判断是否加载sd卡
		String state = Environment.getExternalStorageState();
		
		// Only a mounted card counts; any other state clears SDCARDDIM and returns false.
		if(state.equals(Environment.MEDIA_MOUNTED))
		{
			//得到存储卡路径
			SDCARDDIM=Environment.getExternalStorageDirectory().toString();
			
			//如果已经加载,判断sd卡是否还有空间
			StatFs fs=new StatFs(SDCARDDIM);
			//单个数据块的大小
			long pertysize=fs.getBlockSize();
			//可用的数据块的个数
			long usecounts=fs.getAvailableBlocks();
			//sd卡剩余空间大小
			float sdfs=(float)(pertysize*usecounts/1024/1024);
	    	// Free space is block size times free blocks, divided down to whole megabytes in long
	    	// arithmetic before the float cast, so fractions are dropped: 4096-byte blocks times
	    	// 12800 give exactly 50 and pass, while 12799 blocks give 49 and fail.
	    	if(sdfs>=50)
	    	{
	    		//sd卡剩余空间大于50M，可用
	    		flag = true;
	    	}
	    	else
	    	{
	    		//sd卡剩余空间小于50M
	    		flag = false;
	    	}
		}
		else
		{
			SDCARDDIM=null;
			flag=false;
		}
		return flag;	
	}
	
	/**
	 * 是否存在
	 * @param PathName:包含文件名的路径
	 * @return：是否存在
	 * 	true:存在
	 *  false:不存在
	 */
	public static boolean isExists(String PathName)
	{
		boolean flag = false;
		
		if(PathName == null || PathName.equals(""))
		{
			
		}
		else
		{
			File file = new File(PathName);
			if(file.exists())
			{
				flag = true;
			}
		}
		
		return flag;
	}
	
	/**
	 * 得到主目录
	 * @return：主目录的字符串
	 */
	public static String getRootPath()
	{
		// String.valueOf turns a null SDCARDDIM into the text "null", so the result is never null;
		// a card path P gives P/creative.
		return new StringBuilder(String.valueOf(SDCARDDIM)).append(File.separatorChar).append(PROMAINDIR).toString();
	}
	
	/**
	 * 创建文件夹
	 * @param DirPath:要创建的文件夹路径
	 * @return ：文件的File类
	 */
	public static File createDir(String DirPath)
	{
		File file = null;
		if(DirPath == null || DirPath.equals(""))
		{
			
		}
		else
		{
			file = new File(DirPath);
			// An existing path is returned as is, whether it is a folder or a file.
			if (!file.exists())
			{
				File p = file.getParentFile();
				// Missing ancestors are made first by recursion, so that the single-level mkdir
				// below can succeed; null tells the caller the folder was not made.
				if(!p.exists())
				{
					createDir(p.getPath());
				}
				if(!file.mkdir() )
				{
					file = null;
				}
			}
		}
		return file;
	}
	
	/**
	 * 创建文件,根据文件路径创建文件
	 * @param FilePath:文件的名称带路径字符串
	 * @return：File类
	 */
	public static File createFile(String FilePath)
	{
		File file = null;
		if(FilePath == null || FilePath.equals(""))
		{
			
		}
		else
		{
			file = new File(FilePath);
			// An existing file is returned unchanged; otherwise the parent folder is created if
			// needed before createNewFile.
			if(!file.exists())
			{
				try 
				{
					File p = file.getParentFile();
					if(!p.exists())
					{
						if(createDir(p.getPath()) != null)
							file.createNewFile();
					}
					else
						file.createNewFile();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					// An I/O failure while creating gives null.
					file = null;
				}
			}
		}
		return file;
	}
	
	/**
	 * 创建文件,根据文件所在的路径和文件名的名称创建文件
	 * @param dir:文件所在的路径
	 * @param filename：文件的名称（可带格式）
	 * @return：File类
	 */
	public static File createFile(String dir,String filename)
	{
		File file = null;
		if(dir == null || dir.equals("") ||filename == null || filename.equals(""))
		{
			
		}
		else
		{
			file = new File(dir, filename);
			// Unlike the one-argument overload, an existing file gives null here, and dir is not
			// created, so a missing folder makes createNewFile throw and also gives null.
			if(file.exists())
			{
				file = null;
			}
			else
			{
				try 
				{
					file.createNewFile();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
					file = null;
				}
			}
		}
		return file;
	}
	
	/**
	 * 根据文件路径删除文件
	 * @param path:文件的路径(可带文件名称)
	 * @return:删除文件是否成功
	 * 	true:成功
	 * 	false:失败
	 */
	public static boolean delFile(String path)
	{
		boolean flag = false;
		
		if(path == null || path.equals(""))
		{
			
		}
		else
		{
			// Only regular files are handled; a folder path returns false.
			File delFile = new File(path);
			//所删除文件已存在且为文件
			if(delFile.exists() && delFile.isFile())
			{
				delFile.delete();
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * 根据文件的File类删除文件
	 * @param delFile:文件的File类
	 * @return
	 * 	true:成功
	 * 	false:失败
	 */
	public static boolean delFile(File delFile)
	{
		boolean flag = false;
		
		if(delFile == null || !delFile.exists())
		{
			
		}
		else
		{
			// Returns the delete result; for a folder this succeeds only when it is empty, which
			// is why delDir removes the children first.
			flag = delFile.delete();
		}
		return flag;
	}
	
	/**
	 * 根据文件夹名称删除文件夹,逐级文件夹，逐级文件
	 * @param dirname:文件夹路径
	 * @return
	 */
	public static boolean delDir(String dirname)
	{
		boolean flag = false;
		
		if(dirname == null || dirname.equals(""))
		{
			
		}
		else
		{
			File dirfile = new File(dirname);
			//所删除文件夹已存在且为文件夹
			if(dirfile.exists() && dirfile.isDirectory())
			{
				// listFiles gives null when the folder cannot be listed, and then nothing is
				// deleted and false is returned.
				File[] allfile = dirfile.listFiles();
				if(allfile != null)
				{
					if(allfile.length > 0)
					{
						//逐级删除文件
						for (File file : allfile)
						{
							// Depth-first: files are deleted and subfolders emptied by recursion
							// before the folder itself; the returned flag reflects only that final
							// delete, which fails if any child is left.
							if(file.isFile())
							{
								delFile(file);
							}
							else if(file.isDirectory())
							{
								delDir(file.getPath());
							}
						}
					}
					//删除该目录
					flag = dirfile.delete();
				}
			}
		}
		return flag;
	}
	
	/**
	 * 改变文件的名称（包括文件路径）
	 * @param oldname：文件原来的名称（包括文件路径）
	 * @param newname：文件新的名称（包括文件路径）
	 * @return：文件改名是否成功
	 * 	true:成功
	 * 	false:失败
	 */
	public static boolean changeFileName(String oldname,String newname)
	{
		boolean flag = false;

		if(oldname == null || oldname.equals("") || newname == null || newname.equals(""))
		{
			
		}
		else
		{
			//原文件须存在，新文件须不存在
			File oldfile = new File(oldname);
			if(oldfile.exists())
			{
				File newfile = new File(newname);
				// Renaming is refused when the target already exists, so nothing is overwritten;
				// the result is that of renameTo.
				if(!newfile.exists())
				{
					flag = oldfile.renameTo(newfile);	
				}	
			}				
		}
		return flag;
	}
	
	/**
	 * copy file
	 * @param srcfilename:the filename source
	 * @param disfilename:the filename desc
	 * @param isiterative:can overwrite an existing desc file
	 * 						true:can overwrite
	 * 						false:not
	 * @return
	 * 		0:failing
	 * 		1:success
	 */
	public static int copyFile(String srcfilename,String disfilename,boolean isiterative)
	{
		int flag = 0;
		
		if(srcfilename == null || srcfilename.equals("") || disfilename == null || disfilename.equals(""))
		{
			
		}
		else
		{
			File srcFile = new File(srcfilename);
			if(srcFile.exists())
			{
				File disFile = new File(disfilename);
				// With an existing target, isiterative false returns 0 and leaves it untouched,
				// while true deletes it and recreates it empty before copying.
				if(disFile.exists())
				{
					if(isiterative)
					{
						disFile.delete();
						try {
							disFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							return flag;
						}
					}
					else
						return flag;
				}
				try {
					FileInputStream fis = new FileInputStream(srcFile);
					FileOutputStream fos = new FileOutputStream(disFile);

					// Copies in 1024-byte chunks until read returns -1; flag becomes 1 only after
					// both streams close without error.
					byte buff[] = new byte[1024];
				    int len = 0;
				    try {
						while((len =fis.read(buff))!=-1)
						{  
						   fos.write(buff, 0, len);  
						}  
						fis.close();
						fos.close();
						flag = 1;
					} catch (IOException e) {
						e.printStackTrace();
					}  
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		return flag;
	}
	
	/**
	 * 根据文件夹路径得到 此文件夹下的所有文件
	 * @param dir:文件夹路径（带文件名称）
	 * @return：文件夹下的所有文件（包括文件夹）
	 */
	public static File[] getFileS(String dir)
	{
		File[] allfile = null;
		
		if(dir == null || dir.equals(""))
		{
			
		}
		else
		{
			File file = new File(dir);
			if(file.exists())
			{
				// Null, empty, missing or regular-file paths give null; a folder gives its entries
				// from listFiles, subfolders included.
				if(!file.isFile())
				{
					allfile = file.listFiles();
				}
			}
		}
		return allfile;
	}
	
	/**
	 * 根据文件夹路径得到 此文件夹下的所有文件
	 * @param dir:文件夹路径（带文件名称）
	 * @param fileFilter:文件过滤类
	 * @return：文件夹下的所有文件（包括文件夹）
	 */
	public static File[] getFileS(String dir,FileFilter fileFilter)
	{
		File[] allfile = null;
		
		if(dir == null || dir.equals(""))
		{
			
		}
		else
		{
			File file = new File(dir);
			if(file.exists())
			{
				if(!file.isFile())
				{
					// Same rules as the overload above, keeping only the entries that fileFilter
					// accepts.
					allfile = file.listFiles(fileFilter);
				}
				
			}
		}
		return allfile;	
	}
	
	/**
	 * 根据文件夹路径得到 此文件夹下的所有文件
	 * @param dir:文件夹路径（带文件名称）
	 * @return：文件夹下的所有文件（包括文件夹）
	 */
	public static File[] getFileS(File dir)
	{
		File[] allfile = null;
		
		if(dir == null || !dir.exists())
		{
			
		}
		else
		{
			if(!dir.isFile())
			{
				allfile = dir.listFiles();
			}
		}
		return allfile;
	}
	
	/**
	 * 根据路径判断是文件还是文件夹
	 * @param path
	 * @return
	 * 	1：是文件夹
	 * 	2：为文件
	 * 	-1:不存在
	 */
	public static int fileIsDirOrFile(String path)
	{
		int isdirorfile = -1;
		
		if(path == null || path.equals(""))
		{
			
		}
		else
		{
			File file = new File(path);
			if(file.exists())
			{
				// Codes are 1 for a folder, 2 for anything else that exists, and -1 for a missing,
				// null or empty path.
				if(file.isDirectory())
				{
					isdirorfile = 1;
				}
				else
				{
					isdirorfile = 2;
				}
			}
		}
		return isdirorfile;
	}
	
	/**
	 * 根据路径判断是文件还是文件夹
	 * @param file:文件的File
	 * @return
	 * 	1：是文件夹
	 * 	2：为文件
	 * 	-1:不存在
	 */
	public static int fileIsDirOrFile(File file)
	{
		int isdirorfile = -1;
		
		if(file == null || !file.exists())
		{
			
		}
		else
		{
			if(file.isDirectory())
			{
				isdirorfile = 1;
			}
			else
			{
				isdirorfile = 2;
			}
		}
		return isdirorfile;
	}
	
	/**
	 * 读取文件信息为字符串
	 * @param file:要读取的文件路径
	 * @return:返回读取的字符串
	 */
	public static String readFile2String(String file)
	{
		String filemsg = null;
		if(file == null || file.equals(""))
		{
		
		}
		else
		{
			File filetoread = new File(file);
			if(filetoread.exists() && !filetoread.isDirectory())
			{
				// An empty file gives null, not an empty string.
				if(filetoread.length() == 0)
				{
					
				}
				else
				{
					FileReader fr = null;
					try 
					{
						fr = new FileReader(filetoread);
						BufferedReader br = new BufferedReader(fr);  
						 
						StringBuffer sb = new StringBuffer(); 
						String buf = null;
						try 
						{
							// readLine drops line endings and the lines are joined with no
							// separator, then the whole text is trimmed: "a\nb \n" reads as "ab".
							while ((buf = br.readLine())!= null) 
							{
								sb.append(buf);
							}
							filemsg = sb.toString().trim();  
							br.close();
						} 
						catch (IOException e)
						{
							e.printStackTrace();
						}
					} 
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return filemsg;
	}
	
	/**
	 * 将字符串写进文件中
	 * @param writefile：要写进的文件的名称（含路径）
	 * @param filemsg：文件的内容
	 * @return 将字符串写进文件
	 * 			0：失败
	 * 			1：成功
	 */
	public static int writeFileFromString(File writefile,String filemsg)
	{
		int isok = 0;
		// A null or empty message returns 0 without touching the file.
		if(writefile == null || filemsg == null || filemsg.equals(""))
		{
			
		}
		else
		{
			try 
			{
				if(!writefile.exists())
				{
					if(!writefile.createNewFile())
					{
						return isok;
					}
				}
				else
				{
					// An existing file is deleted and recreated, so its content is replaced, not
					// appended to.
					writefile.delete();
					if(!writefile.createNewFile())
					{
						return isok;
					}
				}
				FileOutputStream fos = new FileOutputStream(writefile);
				// getBytes without a charset encodes with the platform default charset.
				byte[] buffer = filemsg.getBytes();
				fos.write(buffer);
				fos.flush();
				fos.close();
				isok = 1;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isok;
	}
	
	/**
	 * 将字符串写进文件中
	 * @param writefilename：要写进的文件的名称（含路径）
	 * @param filemsg：文件的内容
	 * @return 将字符串写进文件
	 * 			0：失败
	 * 			1：成功
	 */
	public static int writeFileFromString(String writefilename,String filemsg)
	{
		int isok = 0;

		if(writefilename == null || filemsg == null || filemsg.equals(""))
		{
			
		}
		else
		{
			File writefile = new File(writefilename);
			// Delegates to the File overload after the same null and empty checks.
			isok = FileHelper.writeFileFromString(writefile , filemsg);
		}
		return isok;
	}
}
