/*
 * Caches contacts keyed by normalised phone number, so an incoming number can be matched without
 * querying the provider at call time. reloadContacts empties the map and starts a background
 * thread that walks every contact and each of its phone numbers. The thread stores one shared
 * ContactInfo under each of that contact's numbers. getContact reads the map from any thread and,
 * on a hit, fetches that contact's photo into the cached object before returning it. Until a
 * reload finishes, lookups can miss numbers that are not loaded yet.
 */
package flashlight.led.call.theme.ringstone.lightalk.download;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.lightalk.bean.ContactInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存所有联系人信息，包括头像。由于照片加载比较费时间，所以照片采用实时加载
 */
public class ContactCache {
    /**
     * Keys have spaces, '+' and '-' removed; for example, "+1 555-0100" becomes "15550100".
     * Lookups are exact, so callers must pass numbers normalised the same way.
     */
    private Map<String,ContactInfo> contactMap; // 联系人按手机号分别存放
    private ContentResolver resolver;

    private static ContactCache instance = null;

    /**
     * The first call creates the cache. MainApplication must already exist by then, because the
     * constructor takes its resolver from it.
     */
    public static ContactCache getInstance(){
        if(instance==null){
            synchronized (ContactCache.class){
                if(instance==null){
                    instance = new ContactCache();
                }
            }
        }
        return instance;
    }

    private ContactCache(){
        // The loader thread fills it while calls read it, and reloadContacts clears it.
        contactMap = new ConcurrentHashMap<>();
        // The resolver comes from the application context, so the singleton holds no Activity.
        resolver = MainApplication.getInstance().getApplicationContext().getContentResolver();
    }

    public void reloadContacts(){
        // The map is emptied before the loader starts, so every lookup misses until the loader
        // puts numbers back.
        contactMap.clear();
        new Thread(new ContactLoader()).start();
    }

    private class ContactLoader implements Runnable{
        @Override
        public void run() {
            Cursor cursor = null;
            Cursor numberCursor = null;
            try{
                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                // A null projection returns every column. If the query returns null, the
                // NullPointerException on moveToNext is caught below and the map stays as filled
                // so far.
                cursor = resolver.query(uri,null,null,null,null);
                while(cursor.moveToNext()){
                    ContactInfo contactInfo = new ContactInfo();
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    contactInfo.setId(contactId);
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    contactInfo.setName(name);
                    // Phone rows are filtered by concatenating the contact's _ID into the
                    // selection.
                    numberCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = "+contactId,null,null);
                    while (numberCursor.moveToNext()){
                        String number = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ","").replaceAll("\\+","").replaceAll("-","");
                        contactInfo.addPhoneNumber(number);
                        // Every number of a contact maps to the same ContactInfo object. If two
                        // contacts share a number, the one read later replaces the earlier one.
                        contactMap.put(number,contactInfo);
                    }

                    numberCursor.close();
                }

                cursor.close();

            }catch (Exception e){
                e.printStackTrace();
            } finally {
                // An exception above skips the closes; closing a cursor again does nothing.
                if (numberCursor != null) {
                    numberCursor.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The logged size counts distinct numbers, not contacts.
            Log.d("LJW","联系人获取完成"+contactMap.size());
        }

    }

    private Bitmap loadPhoto(String id){
        Bitmap photo = null;
        // The query selects rows of this contact whose MIME type is the photo type, with the id
        // bound as an argument. Only the first row is read.
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" +
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(id)}, null);
        if (cursor != null) {
            if(cursor.getCount()>0){
               cursor.moveToFirst();
                // A photo row with a null blob leaves the result null, as does having no row.
                final byte[] data = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                if(data != null)
                    photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            cursor.close();
        }
        return photo;
    }

    public ContactInfo getContact(String number){
        try{
            // If a reload clears the map between containsKey and get, get returns null. The
            // resulting NullPointerException is caught, and the method returns null.
            if(contactMap.containsKey(number)){
                ContactInfo contactInfo = contactMap.get(number);
                // The photo is queried on every hit and stored on the shared cached object,
                // replacing any photo set by an earlier lookup.
                contactInfo.setPhoto(loadPhoto(contactInfo.getId()));
                return contactInfo;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
