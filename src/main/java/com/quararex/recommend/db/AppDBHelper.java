/*
 * Stores recommended-app metadata, cached image bytes and download records in a local SQLite
 * database with three tables, and maps rows to and from AppInfo and DownloadInfo objects. The
 * constructor opens one writable connection through the nested DBOpenHelper, which creates the
 * tables on first use and drops and recreates them on a version change. Every later call uses that
 * shared connection until close. Each add method looks up a key column and then calls the matching
 * update or insert method. Reading an app row also reads its icon from the image table, so icons
 * must be stored under the prefixed URL that getAppInfoFromCursor builds.
 */
package com.quararex.recommend.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 应用推荐数据库处理类
 */
public class AppDBHelper {
	// Constants & Data
	//////////////////////////////////////////////////////////////////////
	public static final int DATABASE_VERSION = 2;					// 数据库版本	
	/**
	 * Both the file name and the version above are passed to DBOpenHelper. Raising the version
	 * makes the next open run onUpgrade, which drops all three tables, so every stored app, image
	 * and download row is lost.
	 */
	public static final String DATABASE_NAME = "sn_rmd.db";			// 数据库名称	
	
	/**
	 * App rows are keyed by appid in code only: the table has no primary key or unique index, so
	 * addAppInfo's lookup is what keeps one row per id.
	 */
	public static final String TABLE_APPINFO = "r_appinfo";			// 应用信息表
	public static final String APPINFO_KEY_ID = "appid";			// 应用id
	/**
	 * Declared VARCHAR in the create statement but written and read as an int.
	 */
	public static final String APPINFO_KEY_PKGVERCODE = "pkgversioncode";  // app version
	public static final String APPINFO_KEY_PKGNAME = "pkgname";		// 包名
	public static final String APPINFO_KEY_SIZE = "size";			// 应用大小
	public static final String APPINFO_KEY_SORTNO = "sortno";		// 排序号
	public static final String APPINFO_KEY_LANGUAGE = "language";	// 语言
	public static final String APPINFO_KEY_PKGVERSIONNAME = "pkgversionname";		// 包版本号
	public static final String APPINFO_KEY_AUTHOR = "author";		// 作者
	public static final String APPINFO_KEY_NAME = "name";			// 应用名称
	public static final String APPINFO_KEY_DESC = "desc";			// 应用介绍
	public static final String APPINFO_KEY_DOWNLOADURL = "downurl";	// 应用下载网络地址
	/**
	 * Every insert and update writes a constant 0 here.
	 */
	public static final String APPINFO_KEY_VERSION = "version";		// 应用版本
	public static final String APPINFO_KEY_CREATETIME = "createtime";	// 创建时间
	public static final String APPINFO_KEY_ICONURL = "iconurl";		// 应用图标网络地址
	public static final String APPINFO_KEY_SCREENSHOTURL = "screenshoturl";	// 应用截图网络地址
	public static final String APPINFO_KEY_DOWNLOADNUM = "downnum";	// 应用下载次数
	
	/**
	 * Image rows are matched by their full URL string. Nothing in the schema stops duplicates;
	 * only addImageInfo's lookup prevents them.
	 */
	public static final String TABLE_IMAGE = "r_image";			// 图片表		
	public static final String IMAGE_KEY_URL = "imageurl";			// 图片地址				
	public static final String IMAGE_KEY_IMAGEBLOB = "imageblob";	// 图片的内容	
	/**
	 * Holds the byte count of the compressed PNG, not the picture's width or height.
	 */
	public static final String IMAGE_KEY_SIZE = "imagesize";		// 图片大小
	
	/**
	 * Download rows are upserted by file name but trimmed to a new size and deleted by app key, so
	 * these two columns act as separate lookup keys.
	 */
	public static final String TABLE_DOWNLOAD = "r_downloaded";				// 下载表			
	public static final String DOWNLOAD_KEY_ID = "id";						// id
	public static final String DOWNLOAD_KEY_APPKEY = "appkey";				// app key
	public static final String DOWNLOAD_KEY_APPTITLE = "apptitle";			// app title
	public static final String DOWNLOAD_KEY_FILENAME = "filename";			// 文件名称
	public static final String DOWNLOAD_KEY_FILESIZE = "filesize";			// 文件大小
	public static final String DOWNLOAD_KEY_DOWNLOADED_SIZE = "downloadedsize";     // 已经下载的文件大小
	/**
	 * Filled with System.currentTimeMillis() on every insert and full update, so it records the
	 * last write, not the first download.
	 */
	public static final String DOWNLOAD_KEY_DOWNDATE = "downloaddate";		// 下载日期
	public static final String DOWNLOAD_KEY_FILEURL = "fileurl";			// 文件的url路径
	public static final String DOWNLOAD_KEY_FILEPATH = "filepath";			// 文件路径
	/**
	 * A stored 0 is reported as 1 by getAllDownloadList.
	 */
	public static final String DOWNLOAD_KEY_STATUS = "status";				// 下载状态

	/**
	 * Clears rows but keeps the tables. deleteTables runs these in download, image, app order.
	 */
	private static final String DELETE_TABLE_DOWNLOAD = "DELETE FROM " + TABLE_DOWNLOAD;
	private static final String DELETE_TABLE_IMAGE = "DELETE FROM " + TABLE_IMAGE;
	private static final String DELETE_TABLE_APPINFO = "DELETE FROM " + TABLE_APPINFO;
	/**
	 * Projections for the queries below. The cursor readers look up columns by name, so a column
	 * read in getAppInfoFromCursor or getAllDownloadList but missing here makes getColumnIndex
	 * return -1 and the read fail.
	 */
	private static final String[] DOWNLOAD_COLS = {DOWNLOAD_KEY_ID, DOWNLOAD_KEY_APPKEY, DOWNLOAD_KEY_APPTITLE, DOWNLOAD_KEY_FILENAME, DOWNLOAD_KEY_FILESIZE, DOWNLOAD_KEY_DOWNDATE, DOWNLOAD_KEY_DOWNLOADED_SIZE, DOWNLOAD_KEY_FILEURL, DOWNLOAD_KEY_FILEPATH, DOWNLOAD_KEY_STATUS};
	private static final String[] IMAGE_COLS = {IMAGE_KEY_URL, IMAGE_KEY_IMAGEBLOB, IMAGE_KEY_SIZE};
	/**
	 * The size column is not listed, so it is written but never read back into AppInfo.
	 */
	private static final String[] APPINFO_COLS = {APPINFO_KEY_ID, APPINFO_KEY_PKGVERCODE, APPINFO_KEY_PKGNAME, APPINFO_KEY_SORTNO, APPINFO_KEY_LANGUAGE, APPINFO_KEY_PKGVERSIONNAME, APPINFO_KEY_AUTHOR, APPINFO_KEY_NAME, APPINFO_KEY_DESC, APPINFO_KEY_DOWNLOADURL, APPINFO_KEY_VERSION, APPINFO_KEY_CREATETIME, APPINFO_KEY_ICONURL, APPINFO_KEY_SCREENSHOTURL, APPINFO_KEY_DOWNLOADNUM};
	/**
	 * Single-column projections used by the name and id list readers, so those scans skip the wide
	 * text columns.
	 */
	private static final String[] APPINFO_NAME_COLS = {APPINFO_KEY_PKGNAME};
    private static final String[] APPINFO_ID_COLS = {APPINFO_KEY_ID};
	
	/**
	 * The shared connection that every query and write uses. It is set once by open in the
	 * constructor and released only by close; calls made after close fail on the closed database.
	 */
	private SQLiteDatabase db;

	/**
	 * Owns the database file and schema lifecycle; db is obtained from it.
	 */
	private final DBOpenHelper dbOpenHelper;
	
	/*
	 * 构造方法
	 */
	public AppDBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		// Opening here runs DBOpenHelper.onCreate or onUpgrade if needed, so the tables exist
		// before any public method runs.
		open();
	}
	
	/**
	 * 获取AppInfo
	 * 
	 * @param cursor
	 *            查询结果记录
	 * @return AppInfo
	 */
	private AppInfo getAppInfoFromCursor(Cursor cursor) {
		// Maps the cursor's current row without moving it; callers must have positioned it, for
		// example with moveToFirst.
		AppInfo info = new AppInfo();
		info.appId = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_ID));
		info.pkgVersionCode = cursor.getInt(cursor.getColumnIndex(APPINFO_KEY_PKGVERCODE));
		info.pkgName = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_PKGNAME));
		info.sortNo = cursor.getInt(cursor.getColumnIndex(APPINFO_KEY_SORTNO));
		info.language = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_LANGUAGE));
		info.pkgVersionName = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_PKGVERSIONNAME));
		info.author = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_AUTHOR));
		info.name = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_NAME));
		info.desc = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_DESC));
		info.createTime = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_CREATETIME));
		info.iconUrl = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_ICONURL));
		// Runs a second query per app row. The icon key is a fixed host prefix plus the stored
		// icon path; for example, the path "/a.png" becomes the prefix followed by "/a.png". A
		// null path yields the text "null" after the prefix. When no image row matches, iconBitmap
		// stays null.
		info.iconBitmap = getImageInfo("http://res.example" + info.iconUrl);
		info.screenShotUrl = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_SCREENSHOTURL));
		info.downloadUrl = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_DOWNLOADURL));
		// getInt returns 0 for a NULL column, so apps without a count read back as 0.
		info.downloadNum = cursor.getInt(cursor.getColumnIndex(APPINFO_KEY_DOWNLOADNUM));
		return info;
	}
	
	/*
	 * 打开数据库
	 */
	private void open() {
		this.db = null;
		// getWritableDatabase creates or upgrades the file on first call; if it throws, the
		// constructor fails and no helper is returned.
		this.db = this.dbOpenHelper.getWritableDatabase();
	}

	/**
	 * 添加应用信息 如果表中存在对应记录，则更新，否则插入
	 * 
	 * @param info
	 *            应用信息
	 * @return 成功与否
	 */
	public boolean addAppInfo(AppInfo info) {
		// Any Throwable other than SQLException, including a NullPointerException from a null
		// info, is swallowed without trace and the result stays false.
		boolean result = false;
		Cursor cursor = null;
		try {
			// String.valueOf on a null appId produces the text "null", which is then matched as an
			// ordinary id.
			cursor = db.query(TABLE_APPINFO, APPINFO_COLS, APPINFO_KEY_ID +
					"=?", new String[] { String.valueOf(info.appId) }, null, null, null, null);
			// Only the row count matters here, so this cursor is just an existence test before
			// choosing update or insert.
			if (cursor.getCount() > 0) {
				result = updateAppInfo(info);
			} else {
				result = insertAppInfo(info);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// 其他异常忽略
		} finally {
			// Runs on every path, including caught failures, so the lookup cursor is always
			// released.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 添加下载应用信息 如果表中存在对应记录，则更新，否则插入
	 * 
	 * @param DownloadInfo
	 *            数据实体
	 * @return 成功与否
	 */
	public boolean addDownloadInfo(DownloadInfo DownloadInfo) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// Keyed by file name: two downloads with the same file name share one row, and the
			// later call overwrites the earlier one's app key, title and status.
			cursor = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS, DOWNLOAD_KEY_FILENAME +
					"=?", new String[] { String.valueOf(DownloadInfo.strFileName) }, null, null, null, null);
			if (cursor.getCount() > 0) {
				result = updateDownloadInfo(DownloadInfo.strAppKey, DownloadInfo.strFileTitle, DownloadInfo.strFileName, DownloadInfo.nFileSize, DownloadInfo.nFileDownloadedSize, DownloadInfo.strFileUrl, DownloadInfo.strLocalPath, DownloadInfo.nStatus);
			} else {
				result = insertDownloadInfo(DownloadInfo.strAppKey, DownloadInfo.strFileTitle, DownloadInfo.strFileName, DownloadInfo.nFileSize, DownloadInfo.nFileDownloadedSize, DownloadInfo.strFileUrl, DownloadInfo.strLocalPath, DownloadInfo.nStatus);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// 其他异常忽略
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 添加下载应用信息 如果表中存在对应记录，则更新，否则插入
	 * 
	 * @param strFileTitle
	 *            应用标题
	 * @param strAppKey
	 *            键（打包的KEY）
	 * @param strFileName
	 *            应用文件名
	 * @param nFileSize
	 *            应用文件大小
	 * @param nDownloadSize
	 *            应用下载的文件大小
	 * @param strFileUrl
	 *            应用网络地址
	 * @param strLocalPath
	 *            应用存在本地的地址
	 * @param strStatus
	 *            下载状态
	 */
	public boolean addDownloadInfo(String strFileTitle ,String strAppKey, String strFileName, int nFileSize, int nDownloadSize, String strFileUrl, String strLocalPath, int strStatus){
		// Same upsert as the DownloadInfo overload. The int sizes widen to long in the update and
		// insert calls, so sizes above Integer.MAX_VALUE cannot be passed through this overload.
		boolean result = false;
		Cursor cursor = null;
		try {
			// The title and key arrive in swapped order compared with the update and insert
			// signatures; the calls below reorder them by name.
			cursor = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS, DOWNLOAD_KEY_FILENAME +
					"=?", new String[] { String.valueOf(strFileName) }, null, null, null, null);
			if (cursor.getCount() > 0) {
				result = updateDownloadInfo(strAppKey, strFileTitle, strFileName, nFileSize, nDownloadSize, strFileUrl, strLocalPath, strStatus);
			} else {
				result = insertDownloadInfo(strAppKey, strFileTitle, strFileName, nFileSize, nDownloadSize, strFileUrl, strLocalPath, strStatus);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// 其他异常忽略
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 添加应用的图片 如果表中存在对应记录，则更新，否则插入
	 * 
	 * @param strImageUrl
	 *            图片存在服务器的地址
	 * @param imageBitmap
	 *            图片的Bitmap
	 * @return 成功与否
	 */
	public boolean addImageInfo(String strImageUrl, Bitmap imageBitmap) {
		// A null bitmap throws inside insertImageInfo or updateImageInfo and is swallowed by the
		// Throwable catch, leaving the table unchanged and the result false.
		boolean result = false;
		Cursor cursor = null;
		try {
			// Keyed by the exact URL text. An icon meant for getAppInfoFromCursor must be added
			// with the same prefixed URL that method builds.
			cursor = db.query(TABLE_IMAGE, IMAGE_COLS, IMAGE_KEY_URL + "=?",
					new String[] { String.valueOf(strImageUrl) }, null, null, null, null);
			if (cursor.getCount() > 0) {
				result = updateImageInfo(strImageUrl, imageBitmap);
			} else {
				result = insertImageInfo(strImageUrl, imageBitmap);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// 其他异常忽略
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * 关闭的数据库
	 */
	public void close() {
		// Releases the connection. The field keeps its reference, so isOpen reports false
		// afterwards instead of failing.
		if (null != this.db) {
			this.db.close();
		}
	}

	/**
	 * 删除应用信息表中的全部数据
	 * 
	 * @return 成功与否
	 */
	public boolean deleteAllAppInfo() {
		boolean result = false;
		try {
			// With a null where clause, delete removes every row and returns the count removed.
			int nAffectedRows = db.delete(TABLE_APPINFO, null, null);
			// An already empty table gives 0 rows and so false, the same result as a failure. For
			// example, deleting from an empty app table returns false.
			if (nAffectedRows > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 删除下载信息表中的全部数据
	 * 
	 * @return 成功与否
	 */
	public boolean deleteAllDownloadInfo() {
		boolean result = false;
		try {
			// Returns false for an empty table as well as on error, so false does not prove the
			// delete failed.
			int nAffectedRows = db.delete(TABLE_DOWNLOAD, null, null);
			if (nAffectedRows > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 根据应用ID删除应用信息
	 * 
	 * @param appId
	 *            应用ID
	 * @return 成功与否
	 */
	public boolean deleteAppInfoById(String appId) {
		boolean result = false;
		try {
			// Removes every row with this id. Several rows could exist only if added outside
			// addAppInfo, and the result is true if at least one was removed.
			int nAffectedRows = db.delete(TABLE_APPINFO, APPINFO_KEY_ID +
					"=?", new String[] { String.valueOf(appId) });
			if (nAffectedRows > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 根据应用名称删除应用信息
	 * 
	 * @param appName
	 *            应用名称
	 * @return 成功与否
	 */
	public boolean deleteAppInfoByName(String appName) {
		boolean result = false;
		try {
			// Matches the display name exactly and case-sensitively as SQLite compares text, so
			// every app sharing that name is removed.
			int nAffectedRows = db.delete(TABLE_APPINFO, APPINFO_KEY_NAME
					+ "=?", new String[] { String.valueOf(appName) });
			if (nAffectedRows > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 根据应用包名删除应用信息
	 * 
	 * @param pkgName
	 *            应用包名
	 * @return 成功与否
	 */
	public boolean deleteAppInfoByPkgName(String pkgName) {
		boolean result = false;
		try {
			// Removes all rows for the package regardless of version code.
			int nAffectedRows = db.delete(TABLE_APPINFO, APPINFO_KEY_PKGNAME
					+ "=?", new String[] { String.valueOf(pkgName) });
			if (nAffectedRows > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 根据应用的Key删除下载信息
	 * 
	 * @param strAppKey
	 *            应用的Key
	 * @return 成功与否
	 */
	public boolean deleteDownloadInfo(String strAppKey) {
		boolean result = false;
		try {
			// Deletes by app key, not by file name, so every download row carrying this key goes,
			// even one written under a different file name.
			int nAffectedRows = db.delete(TABLE_DOWNLOAD, DOWNLOAD_KEY_APPKEY
					+ "=?", new String[] { String.valueOf(strAppKey) });
			if (nAffectedRows > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 根据图片地址删除应用的图片
	 * 
	 * @param strImageUrl
	 *            图片地址
	 * @return 成功与否
	 */
	public boolean deleteImageInfo(String strImageUrl) {
		boolean result = false;
		try {
			// Only an exact URL match is removed. For app icons this is the prefixed form built in
			// getAppInfoFromCursor.
			int nAffectedRows = db.delete(TABLE_IMAGE, IMAGE_KEY_URL + "=?",
					new String[] { String.valueOf(strImageUrl) });
			if (nAffectedRows > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 删除全部推荐的表中的数据
	 */
	public void deleteTables() {
		// All three statements share one try, so if one throws, the ones after it are skipped and
		// the remaining tables keep their rows.
		try {
			db.execSQL(DELETE_TABLE_DOWNLOAD);
			db.execSQL(DELETE_TABLE_IMAGE);
			db.execSQL(DELETE_TABLE_APPINFO);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取全部的下载信息
	 * 
	 * @return 全部的下载信息
	 */
	public DownloadInfoList getAllDownloadList() {
		DownloadInfoList appDownloadInfoList = null;
		// The query runs outside any try, so an SQLException here reaches the caller, unlike in
		// the add methods.
		Cursor cursor = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS, null, null, null, null, null);
		if (null != cursor) {
			// A list object is created even when no rows match, so an empty table gives an empty
			// list rather than null.
			appDownloadInfoList = new DownloadInfoList();
			if (cursor.moveToFirst()) {
				do {
					DownloadInfo info = new DownloadInfo();
					info.strAppKey = cursor.getString(cursor.getColumnIndex(DOWNLOAD_KEY_APPKEY));
					// Null text columns are replaced with "" so callers can use the strings
					// without null checks.
					if(info.strAppKey == null)
						info.strAppKey = "";
					info.strFileTitle = cursor.getString(cursor.getColumnIndex(DOWNLOAD_KEY_APPTITLE));
					if(info.strFileTitle == null)
						info.strFileTitle = "";
					info.strFileName = cursor.getString(cursor.getColumnIndex(DOWNLOAD_KEY_FILENAME));
					if(info.strFileName == null)
						info.strFileName = "";
					info.nFileSize = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_KEY_FILESIZE));
					info.nFileDownloadedSize = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_KEY_DOWNLOADED_SIZE));
					info.strFileUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_KEY_FILEURL));
					if(info.strFileUrl == null)
						info.strFileUrl = "";
					info.strLocalPath = cursor.getString(cursor.getColumnIndex(DOWNLOAD_KEY_FILEPATH));
					if(info.strLocalPath == null)
						info.strLocalPath = "";
					// Milliseconds since the epoch as written by insertDownloadInfo and the full
					// updateDownloadInfo.
					info.nDownloadTime = cursor.getLong(cursor.getColumnIndex(DOWNLOAD_KEY_DOWNDATE));
					info.nStatus = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_KEY_STATUS));
					// Both a stored 0 and a NULL status, which getInt also reads as 0, come back
					// as 1.
					if(info.nStatus == 0)
						info.nStatus = 1;
					appDownloadInfoList.addDownloadInfo(info);
				} while (cursor.moveToNext());
			}
			// Reached after the loop whether or not any row was read, so the cursor is closed in
			// both cases.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return appDownloadInfoList;
	}
	
	/**
	 * 根据应用ID获取应用信息
	 * 
	 * @param appId
	 *            应用ID
	 * @return 应用信息
	 */
	public AppInfo getAppInfo(String appId) {
		AppInfo info = null;
		// A thrown query error propagates. When several rows share the id, only the first returned
		// row is mapped.
		Cursor cursor = db.query(TABLE_APPINFO, APPINFO_COLS, APPINFO_KEY_ID +
				"=?", new String[] { String.valueOf(appId) }, null, null, null);
		if (null != cursor) {
			// Both branches close the cursor; the result is the mapped row or null when nothing
			// matched.
			if (cursor.moveToFirst()) {
				info = getAppInfoFromCursor(cursor);
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			} else {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
				return info;
			}
		}
		return info;
	}
	
	/**
     * 获取全部应用的ID
     * 
     * @return 全部应用ID
     */
    public ArrayList getAppInfoIdList() {
        ArrayList appInfoIdList = null;
        // Reads only the id column, in the table's natural order.
        Cursor cursor = db.query(TABLE_APPINFO, APPINFO_ID_COLS, null,
                null, null, null, null);
        if (null != cursor) {
        	appInfoIdList = new ArrayList();
            if (cursor.moveToFirst()) {
                do {
                	String strAppId = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_ID));
                	// trim then a compare with "" drops blank ids such as "  " as well as null
                	// ones, so the list can be shorter than the row count.
                	if(strAppId != null && !strAppId.trim().equalsIgnoreCase(""))
                		appInfoIdList.add(strAppId);
                } while (cursor.moveToNext());
            }
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
       return appInfoIdList;
    }
	
	/**
	 * 获取全部的应用信息
	 * 
	 * @return 全部的应用信息
	 */
	public AppInfoList getAppInfoList() {
		AppInfoList appInfoList = null;
		Cursor cursor = db.query(TABLE_APPINFO, APPINFO_COLS, null, null, null, null, null);
		if (null != cursor) {
			appInfoList = new AppInfoList();
			// The context comes from a shared weak reference that may already be cleared. The
			// package manager is fetched once here rather than once per row.
			Context context = null;
			PackageManager pManger = null;
			WeakReference<Context> contextWeakReference = DataCenter.getInstance().contextReference;
			if(contextWeakReference != null && contextWeakReference.get() != null) {
				context = contextWeakReference.get();
				pManger = context.getPackageManager();
				
			}
			if (cursor.moveToFirst()) {
				do {
					AppInfo info = getAppInfoFromCursor(cursor);
					// Without a live context, installStatus keeps the default value of a new
					// AppInfo.
					if(context != null && pManger != null) {
						// Passes the stored package name and version code, so the install state
						// reflects the device at read time, not anything stored in the table.
						info.installStatus = AppManager.getAppInstallStatus(context, pManger, info.pkgName, info.pkgVersionCode);
					}
					appInfoList.addAppInfo(info);
				} while (cursor.moveToNext());
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return appInfoList;
	}
	
	/**
	 * 获取全部应用的包名
	 * 
	 * @return 全部应用包名
	 */
	public ArrayList getAppInfoNameList() {
		ArrayList appInfoNameList = null;
		// Same scan as getAppInfoIdList but over package names; blank and null names are skipped.
		Cursor cursor = db.query(TABLE_APPINFO, APPINFO_NAME_COLS, null,
				null, null, null, null);
		if (null != cursor) {
			appInfoNameList = new ArrayList();
			if (cursor.moveToFirst()) {
				do {
                	String strPkgName = cursor.getString(cursor.getColumnIndex(APPINFO_KEY_PKGNAME));
                	if(strPkgName != null && !strPkgName.trim().equalsIgnoreCase(""))
                		appInfoNameList.add(strPkgName);
				} while (cursor.moveToNext());
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return appInfoNameList;
	}

	/**
	 * 根据图片地址获取应用图片的Bitmap
	 * 
	 * @param strImageUrl
	 *            图片地址
	 * @return 图片的Bitmap
	 */
	public Bitmap getImageInfo(String strImageUrl) {
		Bitmap imageBitmap = null;
		// Returns null when no row matches. If the table holds duplicate URLs, only the first
		// row's bytes are decoded.
		Cursor cursor = db.query(TABLE_IMAGE, IMAGE_COLS, IMAGE_KEY_URL +
				"=?", new String[] { String.valueOf(strImageUrl) }, null, null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				byte[] byteArray = cursor.getBlob(cursor.getColumnIndex(IMAGE_KEY_IMAGEBLOB));
	            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so a
	            // corrupt blob also yields null.
	            imageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return imageBitmap;
	}
	
    /**
     * 插入应用信息
     * 
     * @param info
     *            应用信息
     * @return 成功与否
     */
	public boolean insertAppInfo(AppInfo info) {
		boolean result = false;
		// A null info makes this return false without touching the database.
		if (null != info) {
			ContentValues initialValues = new ContentValues();
			initialValues.put(APPINFO_KEY_ID, info.appId);
			// pkgSize goes into the size column, which the read path never loads back.
			initialValues.put(APPINFO_KEY_SIZE, info.pkgSize);
			initialValues.put(APPINFO_KEY_PKGVERCODE, info.pkgVersionCode);
			initialValues.put(APPINFO_KEY_PKGNAME, info.pkgName);
			initialValues.put(APPINFO_KEY_SORTNO, info.sortNo);
			initialValues.put(APPINFO_KEY_LANGUAGE, info.language);
			initialValues.put(APPINFO_KEY_PKGVERSIONNAME, info.pkgVersionName);
			initialValues.put(APPINFO_KEY_AUTHOR, info.author);
			initialValues.put(APPINFO_KEY_NAME, info.name);
			initialValues.put(APPINFO_KEY_DESC, info.desc);
			initialValues.put(APPINFO_KEY_DOWNLOADURL, info.downloadUrl);
			initialValues.put(APPINFO_KEY_VERSION, 0);
			initialValues.put(APPINFO_KEY_CREATETIME, info.createTime);
			initialValues.put(APPINFO_KEY_ICONURL, info.iconUrl);
			initialValues.put(APPINFO_KEY_SCREENSHOTURL, info.screenShotUrl);
			initialValues.put(APPINFO_KEY_DOWNLOADNUM, info.downloadNum);

			try {
				// SQLiteDatabase.insert reports failure by returning -1, so a positive row id is
				// the success test.
				result = db.insert(TABLE_APPINFO, null, initialValues) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
     * 插入下载信息
     * 
     * @return 成功与否
     */
	public boolean insertDownloadInfo(String strAppKey, String strFileTitle, String strFileName, long nFileSize, long nDownloadSize, String strFileUrl, String strLocalPath, int nStatus) {
		boolean result = false;
		
		ContentValues initialValues = new ContentValues();
		// The app key, title and file name columns are NOT NULL; a null in any of them makes
		// insert return -1 and this method return false.
		initialValues.put(DOWNLOAD_KEY_APPKEY, strAppKey);
		initialValues.put(DOWNLOAD_KEY_APPTITLE, strFileTitle);
		initialValues.put(DOWNLOAD_KEY_FILENAME, strFileName);
		initialValues.put(DOWNLOAD_KEY_FILESIZE, nFileSize);
		initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownloadSize);
		// Stamped with the current time on every insert.
		initialValues.put(DOWNLOAD_KEY_DOWNDATE, System.currentTimeMillis());
		initialValues.put(DOWNLOAD_KEY_FILEURL, strFileUrl);
		initialValues.put(DOWNLOAD_KEY_FILEPATH, strLocalPath);
		initialValues.put(DOWNLOAD_KEY_STATUS, nStatus);

		try {
			// The id column is left out so SQLite assigns it through AUTOINCREMENT.
			result = db.insert(TABLE_DOWNLOAD, null, initialValues) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
     * 插入应用的图片
     * 
     * @param strImageUrl
     *            图片地址
     * @param imageBitmap
     *            图片的Bitmap
     * @return 成功与否
     */
	public boolean insertImageInfo(String strImageUrl, Bitmap imageBitmap) {
		boolean result = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // PNG is lossless, so the quality value 100 has no effect; the stored bytes are a full
        // re-encode of the bitmap, and a null bitmap throws before any database call.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  			
		ContentValues initialValues = new ContentValues();
		initialValues.put(IMAGE_KEY_URL, strImageUrl);
		initialValues.put(IMAGE_KEY_IMAGEBLOB, baos.toByteArray());

		// Records the compressed byte count; for example, a PNG that compresses to 4,096 bytes
		// stores 4096.
		initialValues.put(IMAGE_KEY_SIZE, baos.size());
		try {
			result = db.insert(TABLE_IMAGE, null, initialValues) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/*
	 * 检查数据库是否开开
	 */
	public boolean isOpen() {
		// db is non-null after construction, so this reflects whether close has been called.
		return this.db.isOpen();
	}

	/**
	 * 更新应用信息
	 * 
	 * @param info
	 *            应用信息
	 * @return 成功与否
	 */
	public boolean updateAppInfo(AppInfo info) {
		boolean result = false;
		ContentValues updateValues = new ContentValues();
		// Rewrites every column, including the id used to match, and resets version to 0. A null
		// info throws here because nothing checks it.
		updateValues.put(APPINFO_KEY_ID, info.appId);
		updateValues.put(APPINFO_KEY_SIZE, info.pkgSize);
		updateValues.put(APPINFO_KEY_PKGVERCODE, info.pkgVersionCode);
		updateValues.put(APPINFO_KEY_PKGNAME, info.pkgName);
		updateValues.put(APPINFO_KEY_SORTNO, info.sortNo);
		updateValues.put(APPINFO_KEY_LANGUAGE, info.language);
		updateValues.put(APPINFO_KEY_PKGVERSIONNAME, info.pkgVersionName);
		updateValues.put(APPINFO_KEY_AUTHOR, info.author);
		updateValues.put(APPINFO_KEY_NAME, info.name);
		updateValues.put(APPINFO_KEY_DESC, info.desc);
		updateValues.put(APPINFO_KEY_DOWNLOADURL, info.downloadUrl);
		updateValues.put(APPINFO_KEY_VERSION, 0);
		updateValues.put(APPINFO_KEY_CREATETIME, info.createTime);
		updateValues.put(APPINFO_KEY_ICONURL, info.iconUrl);
		updateValues.put(APPINFO_KEY_SCREENSHOTURL, info.screenShotUrl);
		updateValues.put(APPINFO_KEY_DOWNLOADNUM, info.downloadNum);
		try {
			// Every row with this id is rewritten; true means at least one matched.
			result = db.update(TABLE_APPINFO, updateValues, APPINFO_KEY_ID
					+ "=?", new String[] { String.valueOf(info.appId) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 更新已下载的文件大小
	 * 
	 * @param strAppKey
	 *            应用的Key
	 * @param nSize
	 *            已下载的文件大小
	 * @return 成功与否
	 */
	public boolean updateDownloadInfo(String strAppKey, long nSize) {
		boolean result = false;
		ContentValues updateValues = new ContentValues();
		// Touches only the downloaded-size column and leaves the date unchanged, unlike the full
		// update.
		updateValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nSize);
		try {
			// Matched by app key, so every row with that key gets the same size.
			result = db.update(TABLE_DOWNLOAD, updateValues, DOWNLOAD_KEY_APPKEY
					+ "=?", new String[] { String.valueOf(strAppKey) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * 按文件名更新应用下载数据
	 * 
	 * @return 成功与否
	 */
	public boolean updateDownloadInfo(String strAppKey, String strFileTitle, String strFileName, long nFileSize, long nFileDownloadedSize, String strFileUrl, String strLocalPath, int nStatus) {
		boolean result = false;
		ContentValues updateValues = new ContentValues();
		// Overwrites every column of the matched row, including the NOT NULL ones, so passing null
		// for those makes the update fail.
		updateValues.put(DOWNLOAD_KEY_APPKEY, strAppKey);
		updateValues.put(DOWNLOAD_KEY_APPTITLE, strFileTitle);
		updateValues.put(DOWNLOAD_KEY_FILENAME, strFileName);
		updateValues.put(DOWNLOAD_KEY_FILESIZE, nFileSize);
		updateValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nFileDownloadedSize);
		// Refreshes the date on each full update.
		updateValues.put(DOWNLOAD_KEY_DOWNDATE, System.currentTimeMillis());
		updateValues.put(DOWNLOAD_KEY_FILEURL, strFileUrl);
		updateValues.put(DOWNLOAD_KEY_FILEPATH, strLocalPath);
		updateValues.put(DOWNLOAD_KEY_STATUS, nStatus);
		try {
			// The file name is both written and used as the match key, so a row keeps its key.
			result = db.update(TABLE_DOWNLOAD, updateValues, DOWNLOAD_KEY_FILENAME
					+ "=?", new String[] { String.valueOf(strFileName) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 更新应用图片
	 * 
	 * @param strImageUrl
	 *            图片地址
	 * @param imageBitmap
	 *            图片的Bitmap
	 * @return 成功与否
	 */
	public boolean updateImageInfo(String strImageUrl, Bitmap imageBitmap) {
		boolean result = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // Re-encodes the bitmap exactly as insertImageInfo does, so the blob and size stay
        // consistent with inserted rows.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
		ContentValues updateValues = new ContentValues();
		updateValues.put(IMAGE_KEY_URL, strImageUrl);
		updateValues.put(IMAGE_KEY_IMAGEBLOB, baos.toByteArray());
		updateValues.put(IMAGE_KEY_SIZE, baos.size());
		try {
			// Every row with this URL receives the new bytes.
			result = db.update(TABLE_IMAGE, updateValues, IMAGE_KEY_URL + "=?",
					new String[] { String.valueOf(strImageUrl) }) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// Helper
	//////////////////////////////////////////////////////////////////////
	private static final String TABLE_IMAGE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS  "
	        + AppDBHelper.TABLE_IMAGE
	        + "( "
	        + AppDBHelper.IMAGE_KEY_URL + " VARCHAR(1024) NOT NULL, "
	        + AppDBHelper.IMAGE_KEY_IMAGEBLOB + " BLOB , "
	        + AppDBHelper.IMAGE_KEY_SIZE + " INTEGER "
	        + ")";

	/**
	 * Column widths are not enforced by SQLite, and pkgversioncode is declared as text although it
	 * is stored from an int.
	 */
	private static final String TABLE_APPINFO_CREATE_SQL = "CREATE TABLE IF NOT EXISTS  "
	        + AppDBHelper.TABLE_APPINFO
	        + "( "
	        + AppDBHelper.APPINFO_KEY_ID + " VARCHAR(64) NOT NULL, "
	        + AppDBHelper.APPINFO_KEY_SIZE + " VARCHAR(64) , "
	        + AppDBHelper.APPINFO_KEY_PKGVERCODE + " VARCHAR(64) , "    // app version
	        + AppDBHelper.APPINFO_KEY_PKGNAME + " VARCHAR(128) , "
	        + AppDBHelper.APPINFO_KEY_SORTNO + " INTEGER, "
	        + AppDBHelper.APPINFO_KEY_LANGUAGE + " VARCHAR(64) , "
	        + AppDBHelper.APPINFO_KEY_PKGVERSIONNAME + " VARCHAR(64)  , "
	        + AppDBHelper.APPINFO_KEY_AUTHOR + " VARCHAR(256)  , "
	        + AppDBHelper.APPINFO_KEY_NAME + " VARCHAR(256)  , "
	        + AppDBHelper.APPINFO_KEY_DESC + " VARCHAR(2048)  , "
	        + AppDBHelper.APPINFO_KEY_DOWNLOADURL + " VARCHAR(256)  , "
	        + AppDBHelper.APPINFO_KEY_VERSION + " INTEGER, "
	        + AppDBHelper.APPINFO_KEY_CREATETIME + " VARCHAR(64)  , "
	        + AppDBHelper.APPINFO_KEY_ICONURL + " VARCHAR(256)  , "
	        + AppDBHelper.APPINFO_KEY_SCREENSHOTURL + " VARCHAR(2048)  , "
	        + AppDBHelper.APPINFO_KEY_DOWNLOADNUM + " INTEGER "
	        + ")";
	
	/**
	 * The only table with a primary key. The NOT NULL columns mean writes must supply the app key,
	 * title and file name.
	 */
	private static final String TABLE_DOWNLOAD_CREATE_SQL = "CREATE TABLE IF NOT EXISTS  "
		+ AppDBHelper.TABLE_DOWNLOAD
		+ "( "
		+ AppDBHelper.DOWNLOAD_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ AppDBHelper.DOWNLOAD_KEY_APPKEY + " VARCHAR(256) NOT NULL, "
		+ AppDBHelper.DOWNLOAD_KEY_APPTITLE + " VARCHAR(256) NOT NULL, "
		+ AppDBHelper.DOWNLOAD_KEY_FILENAME + " VARCHAR(256) NOT NULL, "
		+ AppDBHelper.DOWNLOAD_KEY_FILESIZE + " INTEGER, "
		+ AppDBHelper.DOWNLOAD_KEY_DOWNLOADED_SIZE + " INTEGER, "
		+ AppDBHelper.DOWNLOAD_KEY_DOWNDATE + " INTEGER, "
		+ AppDBHelper.DOWNLOAD_KEY_FILEURL + " VARCHAR(256), "
		+ AppDBHelper.DOWNLOAD_KEY_FILEPATH + " VARCHAR(256),"	
		+ AppDBHelper.DOWNLOAD_KEY_STATUS + " INTEGER"		
		+ ")";

	/**
	 * Bridges the platform open helper to this schema and is used only through getWritableDatabase
	 * in open.
	 */
	static class DBOpenHelper extends SQLiteOpenHelper {
		/*
		 * 构造DBOpenHelper
		 */
		public DBOpenHelper(Context context) {
			// A null cursor factory gives the default cursors. SQLiteOpenHelper compares the
			// version with the one stored in the file to decide between onCreate and onUpgrade.
			super(context, AppDBHelper.DATABASE_NAME, null, AppDBHelper.DATABASE_VERSION);
		}

		/*
		 * 创建数据库
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Uses IF NOT EXISTS, so running this again after onUpgrade or on a partly built file
			// skips tables that already exist. A failure is only printed, leaving the tables
			// created so far in place.
			try {
				db.execSQL(AppDBHelper.TABLE_DOWNLOAD_CREATE_SQL);
				db.execSQL(AppDBHelper.TABLE_IMAGE_CREATE_SQL);
				db.execSQL(AppDBHelper.TABLE_APPINFO_CREATE_SQL);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		/*
		 * 打开数据库
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			// Adds nothing beyond the base behaviour.
			super.onOpen(db);
		}

		/*
		 * 升级数据库
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Ignores both version numbers: any upgrade discards all stored rows and rebuilds the
			// schema through onCreate.
			try {
				db.execSQL("DROP TABLE IF EXISTS " + AppDBHelper.TABLE_DOWNLOAD);
				db.execSQL("DROP TABLE IF EXISTS " + AppDBHelper.TABLE_IMAGE);
				db.execSQL("DROP TABLE IF EXISTS " + AppDBHelper.TABLE_APPINFO);
				
				// Called after the drops so the fresh tables use the current create statements.
				onCreate(db);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
