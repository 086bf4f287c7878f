/*
 * Stores theme records in a single SQLite table named theme, in the file theme.db3 at schema
 * version 1. The constructor opens the database once and keeps it in db, which every query and
 * write below uses; the first open runs onCreate. Rows are matched by url, which has no unique
 * constraint, so inserting one URL twice yields two rows. Queries rebuild ThemeItem objects column
 * by column and mark them item type 3, which ThemeAdapter renders as a theme card.
 */
package flashlight.led.call.theme.ringstone.lightalk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;

import java.util.ArrayList;
import java.util.List;

public class ThemeDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Comes from getReadableDatabase, which on Android gives a writable handle unless the database
     * can only be opened read-only, so the writes below use it too.
     */
    private SQLiteDatabase db;

    public ThemeDatabaseHelper(Context context) {
        super(context, "theme.db3", null, 1);
        db = this.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Flags are INTEGER columns; locktime is text that ThemeAdapter parses as a number of
        // milliseconds.
        db.execSQL("create table theme(_id integer PRIMARY KEY AUTOINCREMENT,url text,name text," +
                "fine INTEGER,image text,newfile INTEGER,locktime text,deblocking INTEGER,filetype text,download INTEGER,downloadpath text,headicon text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<ThemeItem> queryThemes(boolean isVideo) {
        List<ThemeItem> themeList = new ArrayList<>();
        Cursor cursor;
        // Video themes cover both gif and video file types, and the other branch selects only img,
        // so rows with any other file type are returned by neither.
        if (isVideo) {
            cursor = db.rawQuery("select * from theme where filetype = 'gif' or filetype = 'video'", new String[]{});
        } else {
            cursor = db.rawQuery("select * from theme where filetype = 'img'", new String[]{});
        }
        // An empty table or no matching rows yields an empty list, never null.
        while (cursor.moveToNext()) {
            ThemeItem info = new ThemeItem();
            info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));//主题名
            info.setFine(cursor.getInt(cursor.getColumnIndex("fine")));//精品
            info.setImage(cursor.getString(cursor.getColumnIndex("image")));//封面图
            info.setNewFile(cursor.getInt(cursor.getColumnIndex("newfile")));//最新
            info.setLockTime(cursor.getString(cursor.getColumnIndex("locktime")));//解锁时间
            info.setFileType(cursor.getString(cursor.getColumnIndex("filetype")));//主题类型
            info.setDeblocking(cursor.getInt(cursor.getColumnIndex("deblocking")));//主题解锁
            info.setDownload(cursor.getInt(cursor.getColumnIndex("download")));//下载
            info.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadpath")));//下载路径
            info.setHeadIcon(cursor.getString(cursor.getColumnIndex("headicon")));//头像
            // Type 3 makes ThemeAdapter inflate the theme card for these rows.
            info.setItemType(3);
            themeList.add(info);
        }
        cursor.close();
        return themeList;
    }

    public void insertTheme(ThemeItem item) {
        // Integer fields are bound as strings; SQLite's INTEGER column affinity stores such
        // numeric text as integers.
        db.execSQL("insert into theme(url,name,fine,image,newfile,locktime,deblocking,filetype,download,downloadpath,headicon) values(?,?,?,?,?,?,?,?,?,?,?)", new String[]{item.getUrl(), item.getName(), "" + item.getFine(), item.getImage(), "" + item.getNewFile(), item.getLockTime(), "" + item.getDeblocking(), item.getFileType(), "" + item.getDownload(), item.getDownloadPath(), item.getHeadIcon()});
    }

    public void updateTheme(ThemeItem item) {
        // Only these five fields change; name, image, fine, filetype and headicon keep their
        // inserted values. String.valueOf turns a null path, lock time or URL into the four-letter
        // text null rather than SQL NULL.
        db.execSQL("UPDATE theme SET newfile = ?,deblocking = ?,download = ?,downloadpath = ?,locktime = ? WHERE url = ?",
                new Object[]{item.getNewFile(), item.getDeblocking(), item.getDownload(), String.valueOf(item.getDownloadPath()), String.valueOf(item.getLockTime()), String.valueOf(item.getUrl())});
    }

    /**
     * Returns the first row found for the URL, or null when none matches; any further duplicate
     * rows are read and discarded.
     */
    public ThemeItem queryThemeByUrl(String url) {
        List<ThemeItem> themeList = new ArrayList<>();
        Cursor cursor = db.rawQuery("select *from theme WHERE url = ?", new String[]{String.valueOf(url)});
        while (cursor.moveToNext()) {
            ThemeItem info = new ThemeItem();
            info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));//主题名
            info.setFine(cursor.getInt(cursor.getColumnIndex("fine")));//精品
            info.setImage(cursor.getString(cursor.getColumnIndex("image")));//封面图
            info.setNewFile(cursor.getInt(cursor.getColumnIndex("newfile")));//最新
            info.setLockTime(cursor.getString(cursor.getColumnIndex("locktime")));//解锁时间
            info.setFileType(cursor.getString(cursor.getColumnIndex("filetype")));//主题类型
            info.setDeblocking(cursor.getInt(cursor.getColumnIndex("deblocking")));//主题解锁
            info.setDownload(cursor.getInt(cursor.getColumnIndex("download")));//下载
            info.setDownloadPath(cursor.getString(cursor.getColumnIndex("downloadpath")));//下载路径
            info.setHeadIcon(cursor.getString(cursor.getColumnIndex("headicon")));//头像
            info.setItemType(3);
            themeList.add(info);
        }
        cursor.close();
        return (themeList.isEmpty() ? null : themeList.get(0));
    }

    public void deleteTheme(ThemeItem item) {
        // Removes every row with that URL, duplicates included.
        db.execSQL("delete from theme where url = ?", new Object[]{String.valueOf(item.getUrl())});
    }
}
