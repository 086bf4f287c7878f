package flashlight.led.call.theme.ringstone.lightalk.download;

import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;
import flashlight.led.call.theme.ringstone.lightalk.db.ThemeDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton over ThemeDatabaseHelper that keeps themes in two lists, call themes and wallpapers.
 */
public class CallRecordManager {
    private static ThemeDatabaseHelper callStore;
    private static CallRecordManager instance = null;
    private List<ThemeItem> callThemeRecords,wallpaperRecords;

    public static  CallRecordManager getInstance(){
        if(instance==null){
            synchronized (CallRecordManager.class){
                if(instance==null){
                    instance = new CallRecordManager();
                }
            }
        }
        return instance;
    }

    private CallRecordManager(){
        // callStore is static but only assigned here, so it is set only after the first
        // getInstance call.
        callStore = new ThemeDatabaseHelper(MainApplication.getInstance().getApplicationContext());
        callThemeRecords = new ArrayList<>();
        wallpaperRecords = new ArrayList<>();
        callThemeRecords.addAll(callStore.queryThemes(true));
        wallpaperRecords.addAll(callStore.queryThemes(false));
    }

    /**
     * Each call reloads from the database into the same list instance and returns a copy of it, so
     * a list one thread walks is not refilled by a call on another (ThemeLoader's thread and a
     * theme screen).
     */
    public synchronized List<ThemeItem> getRecords(boolean callThemes){
        if(callThemes){
            callThemeRecords.clear();
            callThemeRecords.addAll(callStore.queryThemes(true));
            return new ArrayList<>(callThemeRecords);
        } else {
            wallpaperRecords.clear();
            wallpaperRecords.addAll(callStore.queryThemes(false));
            return new ArrayList<>(wallpaperRecords);
        }

    }

    public void addRecord(ThemeItem record){
        callStore.insertTheme(record);
    }

    public void removeRecord(ThemeItem record){
        callStore.deleteTheme(record);
    }

    public void updateRecord(ThemeItem record){
        callStore.updateTheme(record);
    }

    public ThemeItem findRecord(String url){
        return callStore.queryThemeByUrl(url);
    }

}
