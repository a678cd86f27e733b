/*
 * Hosts the Qt activity and gives native code a set of Java services: analytics events, push
 * registration and push counters, contacts, gallery and photo access, SMS, screen metrics and
 * location. Results go back to native code through three static native callbacks, called from the
 * UI thread, a background task or a location listener. Push state lives in several
 * SharedPreferences files; the setters write them, and getPushIdsList, getOpenUrl and
 * clearPushData read and then reset them. checkLocationAccess sets up the static client, listener
 * and provider list that getLocation then uses.
 */
package com.jalrodex.haha;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.yandex.metrica.YandexMetrica;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.qtproject.qt5.android.bindings.QtActivity;

import ru.solrovio.socialk12.AndroidWebBrowserK12;

/**
 * Fields declared static below belong to the class, not the instance, so a recreated activity
 * reuses the location client, request and listener built by the first one.
 */
public class ActivityK12 extends QtActivity {

    /**
     * Weak, so this static holder does not keep a destroyed activity alive; anyone reading it must
     * expect get() to return null.
     */
    public static WeakReference<Activity> mActivityRef;

    public static void updateActivity(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so it only touches SharedPreferences and system services,
        // which the activity already reaches through its base context at this point.
        readPushNotifParams();

        getMacAddress();

        // Must be set before the GCM code runs, since getRegistrationId, storeRegistrationId and
        // RegTask all use this application context rather than the activity.
        context = getApplicationContext();
        super.onCreate(savedInstanceState);
        updateActivity(this);


        final String apiKey = "YOUR_APPMETRICA_API_KEY";
        // Analytics are activated before any event is reported; onResume and onPause then mark
        // when the activity is in the foreground.
        YandexMetrica.activate(getApplicationContext(), apiKey);

        // From KitKat on, the window is drawn under the status bar. On Lollipop and later the bar
        // is fully transparent; on KitKat it is only translucent. Layouts need statusBarHeight to
        // keep content clear of the bar.
        if(availibleChangeStatusBar()) {
            // make translucent statusBar on kitkat devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        // The field is still 0 here, so getStatusBarHeight reads the system dimension; later calls
        // return this cached value.
        statusBarHeight = getStatusBarHeight();

        localNotification = new LocalNotification(this);
        // Handles the launch intent, e.g. one started by tapping a push, the same way onNewIntent
        // handles later ones.
        processIntent(this.getIntent());

        System.out.println("### smartphone manufactorer: " + Build.MANUFACTURER);
        System.out.println("### smartphone model: " + Build.MODEL);
    }


    @Override
    public void onDestroy() {
        localNotification.hide();
        // The listener is static; stop its updates so they do not outlive the activity.
        if (locationListenerNET != null) {
            locationManager.removeUpdates(locationListenerNET);
            locationUpdatesInit = false;
        }
        super.onDestroy();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    // ===================== Metrica block
    public void sendEventToMetrica(String eventName){
        YandexMetrica.reportEvent(eventName);
    }

    public void sendEventToMetricaWithBody(String eventName, String json){
        YandexMetrica.reportEvent(eventName, json);
    }

    // =================== GCM Push block
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * A preference key under which the versionCode of the stored registration is kept, not a
     * version number itself.
     */
    private static final String PROPERTY_APP_VERSION = "6.0";

    /**
     * Passed to the Play services error dialog; onActivityResult does not branch on this code.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    GoogleCloudMessaging gcm;
    Context context;

    String regid;
    SharedPreferences prefs;

    /**
     * If the stored registration ID belongs to the installed versionCode, it goes straight to
     * native code. Otherwise a background task registers and reports the new ID when done. Nothing
     * happens without Play services. Exceptions, including any thrown by the native call, are only
     * logged.
     */
    public void registerInGCM() {
        System.out.println("### begin registerGCM func");
        try {
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                System.out.println("### get registration id");

                regid = getRegistrationId(context);
                System.out.println("### regId length = " + regid.length());

                if (regid.isEmpty()) {
                    System.out.println("### call registerinbackground func");
                    registerInBackground();
                } else {
                    onGCMRegistered(regid);
                }
            }
        } catch (Exception e) {
            System.out.println("### FAIL in call onGCMRegistered func");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable problem shows the Play services dialog and
     * returns false. Any other failure finishes the activity and ends the whole process.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
                System.exit(0);
            }
            return false;
        }

        return true;
    }

    // Get uri to the gallery
    final int REQUEST_SHOW_GALLERY = 255;

    public Uri getExternalUri(){
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Declared native: each call hands its arguments to the Qt side. onLocationAccessRecieved
     * takes "lat,lng" in millionths of a degree, or "" when no location can be had.
     */
    public native static void onGCMRegistered(String regId);
    public native static void onLocationAccessRecieved(String location);
    public native static void onNewIntentFromPush(String section, String p_sender_id, String recieverId, String type, boolean isMass);

    /**
     * Request codes for results reaching this activity and its helpers; they must stay distinct
     * from REQUEST_CHECK_SETTINGS, REQUEST_START_LOCATION_FIX and each other.
     */
    public static final int SHARE_REQUEST = 256;
    public static final int REQUEST_SHOW_NATIVE_GALLERY = 257;
    public static final int REQUEST_SHOW_NATIVE_PHOTO = 258;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Share results stop here and reach neither the location code nor the gallery and browser
        // helpers.
        if (requestCode == SHARE_REQUEST) {
            System.out.println("share intent recieve");
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Both location codes retry the lookup only on RESULT_OK, using the context saved by
            // checkLocationAccess; a refusal does nothing more.
            if (requestCode == REQUEST_CHECK_SETTINGS){
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        getLocation(thisContext);
                        break;
                }
            }
            else if (requestCode == REQUEST_START_LOCATION_FIX){

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        getLocation(thisContext);
                        break;
                }
            }
            // Every non-share result also goes to both helpers, which get the request code and
            // decide for themselves what it means.
            super.onActivityResult(requestCode, resultCode, data);
            GalleryImgs.processing(this, requestCode, resultCode, data);
            AndroidWebBrowserK12.onActivityResult(this,requestCode, resultCode, data);
        }
    }

    final static int RQS_PICK_CONTACT = 100;

    /**
     * Resolves a content URI to a file path, first through the DATA column of the URI itself, then
     * through the media document ID. A null cursor returns the URI's bare path. An empty cursor or
     * any exception falls through to the document lookup, which gives "" when it cannot resolve
     * the URI.
     */
    public String getRealPath(Uri uriToResource) {
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uriToResource, projection, null, null, null);
            if (cursor == null) {
                return uriToResource.getPath();
            }
            cursor.moveToFirst();
            // No columns means the provider ignored the projection, so DATA cannot be read from
            // this cursor.
            if (cursor.getColumnCount() == 0) {
                cursor.close();
                return getStringFromURI_KitKat(uriToResource);
            }
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path;
            if(index >= 0 && index < cursor.getColumnCount()) {
                path = cursor.getString(index);
            }
            else{
                path = getStringFromURI_KitKat(uriToResource);
            }

            cursor.close();
            return path;
        }catch (Exception ex){
            ex.printStackTrace();
            if (cursor != null) cursor.close();
        }
        return getStringFromURI_KitKat(uriToResource);
    }

    /**
     * Expects a document ID of the form type:number. For example, "image:42" splits into "image"
     * and "42", and row 42 is looked up in the external images table. All of these end with "": an
     * ID without a colon, a URI that is not a document URI, or no matching row.
     */
    public String getStringFromURI_KitKat(Uri contentUri){
        try {
            String data = "";
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            String[] split = wholeID.split(":");

            // parse the document host ID to actual id

            String id = split[1];

            // Column to target
            String[] column = { MediaStore.Images.Media.DATA };

            // Where condition
            String sel = MediaStore.Images.Media._ID + "=?";

            // Get cursor from content resolver
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
                    new String[] { id }, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                data = cursor.getString(columnIndex);
            }

            cursor.close();

            return data;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Sends through the default SMS manager with no sent or delivery intents, so the caller learns
     * nothing about the outcome.
     */
    public void sendSms(String message, String phone)
    {
        SmsManager sms =  SmsManager.getDefault();
        sms.sendTextMessage(phone, null, message, null, null);
    }

    /**
     * Returns contacts as a flat array with four entries each: name, number, contact ID and photo
     * URI. The provider gives one row per phone number, and only the first row of each contact ID
     * is kept. The array is sized for every row, so slots after the last kept contact stay null.
     * For example, 3 rows where two share ID 7 give 12 slots: 8 filled, 4 null.
     */
    public String[] getContacts() {
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                }, null, null, null);

        // The activity manages this cursor's lifecycle, which is why it is not closed here.
        startManagingCursor(c);

        int nameFieldColumnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int phoneNumberFieldColumnIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int IDFieldColumnIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
        int photoFieldColumnIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
        String[] buffer = new String[c.getCount() * 4]; //потому что имя ,телефон, ID и фото
        int counter = 0;

        Map<Integer, Integer> hashmap = new HashMap<Integer,Integer>();

        if (c.moveToFirst()) {
            do {
                String name = c.getString(nameFieldColumnIndex);
                String number = c.getString(phoneNumberFieldColumnIndex);
                int id = c.getInt(IDFieldColumnIndex);
                String photo = c.getString(photoFieldColumnIndex);

                if(!hashmap.containsKey(id)) {
                    if(photo != null)
                        System.out.println(name + ", contactId: " + id + ", photoUri: " + photo);

                    hashmap.put(id, 1);

                    buffer[counter + 0] = name;
                    buffer[counter + 1] = number;
                    buffer[counter + 2] = Integer.toString(id);
                    // Null photos and display_photo URIs both become "", so only other photo URIs
                    // reach the caller; retrieveContactPhoto can fetch the image by ID instead.
                    buffer[counter + 3] = (photo == null || photo.contains("content://com.android.contacts/display_photo/")) ? "" : photo;
                    counter += 4;
                }
            } while (c.moveToNext());
        }

        return buffer;
    }

    /**
     * Returns the photo re-encoded as PNG; the quality argument has no effect on this lossless
     * format. The result is an empty array when the contact has no photo and null if reading the
     * stream fails. A non-numeric ID throws NumberFormatException to the caller.
     */
    public byte[] retrieveContactPhoto(String _contactID) {

        long contactID = Long.parseLong(_contactID);

        try {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactID));

            if (inputStream != null) {
                Bitmap photo = BitmapFactory.decodeStream(inputStream);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.PNG,100,stream);
                byte[] byteArray = stream.toByteArray();

                inputStream.close();

                if (byteArray != null)
                    return byteArray;

                return new byte[0];
            }
            return new byte[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the media scanner to index the file so gallery apps list it; fileName must be an
     * absolute path for the file URI to point at it.
     */
    public void refreshGallery(String fileName){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fileName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * KitKat (API 19) is the first level that supports a translucent status bar, so both the
     * window setup and getStatusBarHeight depend on this check.
     */
    public boolean availibleChangeStatusBar(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public int statusBarHeight = 0;
    /**
     * Returns 0 below KitKat, where content is not drawn under the bar. Otherwise it returns the
     * cached value or the system status_bar_height in pixels, or 0 if that resource is missing.
     */
    public int getStatusBarHeight() {
        if (!availibleChangeStatusBar()) {
            return 0;
        }
        if(statusBarHeight != 0) {
            return statusBarHeight;
        }

        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Height in pixels of the part of the window not covered by system bars or the keyboard; e.g.
     * frame top 72 and bottom 1920 give 1848.
     */
    public int getHeight()
    {
        
        Window window = this.getWindow();  
        View viewMain = window.getDecorView();
        Rect r = new Rect();
        viewMain.getWindowVisibleDisplayFrame(r);

        return r.bottom - r.top;
    }


    /**
     * Returns "" whenever a fresh registration is needed: nothing is stored, the stored
     * versionCode differs from the installed one, or the preferences cannot be read. A missing
     * version key reads as Integer.MIN_VALUE, which no positive versionCode equals, so it also
     * forces re-registration.
     */
    private String getRegistrationId(Context context) {
        int registeredVersion;
        String registrationId = "";

        try {
            final SharedPreferences prefs = getGCMPreferences(context);
            registrationId = prefs.getString(PROPERTY_REG_ID, "");

            if (registrationId.isEmpty()) {
                return "";
            }

            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);

            if (registeredVersion != currentVersion) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        return registrationId;
    }

    /**
     * Reading and storing share this one private file named after the class, so the ID and its
     * versionCode stay together.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(ActivityK12.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * The running app's own package must exist, so a lookup failure becomes an unchecked exception
     * rather than a default version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Runs the blocking register call off the main thread. It stores the ID with the current
     * versionCode, then passes it to native code from the background thread. On IOException
     * nothing is stored, regid keeps its old value and no callback is made, so a later
     * registerInGCM starts over.
     */
    public class RegTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {

            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                regid = gcm.register(SENDER_ID);
                storeRegistrationId(context, regid);

                emitOnGCMRegistered(regid);
            }
            catch (IOException ex) {
                System.out.println("### Reg GCM in Background Error :" + ex.getMessage());
            }
            return null;
        }
    }

    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Ends the whole process, not just this activity, so nothing after this call runs.
     */
    public void quitApplication(){
        finish();
        System.exit(0);
    }

    /**
     * Posting to the main looper means the AsyncTask is created and executed on the UI thread, as
     * older platform versions require, whichever thread calls this.
     */
    private void registerInBackground() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new RegTask().execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        YandexMetrica.onPauseActivity(this);
        super.onPause();
    }

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {

        // The saved versionCode lets getRegistrationId drop this ID after an app update. commit
        // writes synchronously, so the ID is on disk before RegTask notifies native code.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not passed to setIntent, so getIntent still returns the launch intent
        // afterwards.
        processIntent(intent);

        super.onNewIntent(intent);
    }

    public LocalNotification localNotification = null;

    /**
     * A URI intent is only logged. An extras-only intent is read as a push: its values go into the
     * public push fields. Native code is told when any of section, sender, type or receiver is
     * non-empty; isMass alone does not trigger this. An empty section becomes "Feed", e.g. extras
     * holding just pushType "talk" report section "Feed" with empty sender and receiver.
     */
    private void processIntent(Intent intent) {
        if(intent == null){
            return;
        }

        Uri data = intent.getData();

        if(data != null) {

            String scheme = data.getScheme();

            String url = data.getEncodedSchemeSpecificPart();

            System.out.println("\n\n### URL: " + scheme + "://"  + url);

        }
        else {
            System.out.println("### CALL processIntent");
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    push_expected_screen = bundle.getString("section", "");
                    String p_sender_id = bundle.getString("p_sender_id", "");
                    push_type = bundle.getString("pushType", "");
                    isMass = bundle.getBoolean("isMass", false);
                    recieverID = bundle.getString("recieverID", "");
                    push_sender_id = p_sender_id;

                    System.out.println("### section: " + push_expected_screen);
                    System.out.println("### p_sender_id: " + p_sender_id);
                    System.out.println("### pushType: " + push_type);
                    System.out.println("### isMass: " + isMass);
                    System.out.println("### recieverId: " + recieverID);

                    if (!push_expected_screen.equals("") || !push_sender_id.equals("") || !push_type.equals("") || !recieverID.equals("")) {
                        if (push_expected_screen.equals(""))
                            push_expected_screen = "Feed";

                        onNewIntentFromPush(push_expected_screen, p_sender_id, recieverID, push_type, isMass);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Set by processIntent from the last push intent and reset by clearPushData.
     */
    public String push_sender_id = "";
    public String push_expected_screen = "";
    public String push_type = "";
    public String recieverID = "";
    public boolean isMass = false;

    /**
     * Wraps the native callback so a failure there is logged instead of escaping RegTask's
     * background work.
     */
    void emitOnGCMRegistered(final String pushkey){
        try{
            onGCMRegistered(pushkey);
        } catch ( Exception ex ){
            ex.printStackTrace();
        }
    }

    public String mac_address="";
    /**
     * Stores what WifiManager reports for the current connection in mac_address; onCreate calls it
     * before super.onCreate.
     */
    void getMacAddress(){

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager .getConnectionInfo();
        mac_address = wInfo.getMacAddress();

    }
    /**
     * Keeps the user ID in its own preference file, apart from push_params, so clearPushData
     * leaves it in place.
     */
    void runNewPushSession(String UserID){
        SharedPreferences sp = getSharedPreferences("com.companyk12.ActivityK12.user_session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("UserID", UserID);
        editor.commit();
    }

    /**
     * Both overloads write playSound and vibrate to the same file. This one adds two per-kind
     * flags and the other adds a types list; neither removes the keys the other wrote.
     */
    void savePushNotifParams(boolean playSound, boolean vibration, boolean privateMessage, boolean showGifts){
        SharedPreferences sp = getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("playSound", playSound);
        editor.putBoolean("vibrate", vibration);
        editor.putBoolean("privateMessage", privateMessage);
        editor.putBoolean("showGifts", showGifts);
        editor.commit();
    }

    void savePushNotifParams(boolean playSound, boolean vibration, String pushTypes){
        SharedPreferences sp = getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("playSound", playSound);
        editor.putBoolean("vibrate", vibration);
        editor.putString("typesList", pushTypes);
        System.out.println("### pushTypes = " + pushTypes);

        editor.commit();
    }

    void readPushNotifParams(){
        SharedPreferences pp = getSharedPreferences("com.companyk12.ActivityK12.user_session", Context.MODE_PRIVATE);
        if(pp == null){
            savePushNotifParams(true, true, true, true);
            return;
        }
    }

    /**
     * Records the talk counter and sender set, and setPushGiftCount does the same for gifts. pNum
     * decides whether senderId is added or removed; senderName is not stored.
     */
    public void setPushMessagesCount(int msgsCount, int pNum, String senderName, String senderId){

        setPushCount(msgsCount, pNum, senderName, senderId, false);
    }

    public void setPushGiftCount(int giftsCount, int pNum, String senderName, String senderId){
        setPushCount(giftsCount, pNum, senderName, senderId, true);
    }


    /**
     * Read-and-clear: returns the stored set joined with commas in no fixed order, then replaces
     * it with an empty set. A second call therefore returns "" until new senders arrive. For
     * example, {"12","40"} gives "12,40" or "40,12". idsSetName is a full key such as
     * sender_ids_talk.
     */
    public String getPushIdsList(String idsSetName){

        SharedPreferences pp = getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);
        if(pp == null) {
            return "";
        }
        Set<String> set = pp.getStringSet(idsSetName, null);

        if(set == null) {
            return "";
        }

        String res = TextUtils.join(",", set.toArray());

        SharedPreferences.Editor e = pp.edit();
        e.putStringSet(idsSetName, new HashSet<String>());
        e.commit();

        return res;
    }

    private void setParameterValueInt(String paramName, int value){
        SharedPreferences pp = getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pp.edit();
        e.putInt(paramName, value);
        e.commit();
    }

    /**
     * Zeroes both counters and empties both sender sets, the same keys setPushCount writes, then
     * resets the in-memory push fields. Errors are logged, not thrown.
     */
    public void clearPushData(){
        try {
            SharedPreferences pp = getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);

            System.out.println("### CALL clearPushData");
            if (pp != null) {
                SharedPreferences.Editor e = pp.edit();

                e.putInt("countOfNewMessagesgift", 0);
                e.putInt("countOfNewMessagestalk", 0);
                e.putStringSet("sender_ids_gift", new HashSet<String>());
                e.putStringSet("sender_ids_talk", new HashSet<String>());
                e.commit();
                push_sender_id = "";
                push_expected_screen = "";
                push_type = "";
                isMass = false;
            }
        }
        catch(Exception ex){
            System.out.println("### ClearPushData Error :"+ex.getMessage());
        }
    }

    /**
     * With pushCount > 0, the sender is added when personalChatNum > 0 and removed when it is 0. A
     * count of 0 clears the set, and a negative count leaves it unchanged. isGift true selects
     * the "gift" keys, false the "talk" keys.
     */
    private void setPushCount(int pushCount, int personalChatNum, String senderName, String SenderID, boolean isGift){
        try {
            SharedPreferences pp = getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);

            if (pp != null) {
                SharedPreferences.Editor e = pp.edit();

                // The suffix selects one pair of keys; e.g. talk gives sender_ids_talk and
                // countOfNewMessagestalk.
                String postfix = isGift ? "gift" : "talk";

                Set<String> set = pp.getStringSet("sender_ids_"+postfix, null);
                if (set == null) {
                    set = new HashSet<String>();
                }
                // A copy: the set that getStringSet returns must not be changed in place, or the
                // change may never be written.
                set = new HashSet<String>(set);

                if(pushCount > 0){

                    // With pushCount > 0 and a negative personalChatNum, neither branch matches
                    // and the set stays as it is.
                    if(!set.contains(SenderID) && personalChatNum > 0)
                        set.add(SenderID);
                    else if(personalChatNum == 0 && set.contains(SenderID))
                        set.remove(SenderID);
                }
                else if(pushCount == 0){
                    set.clear();
                }

                e.putStringSet("sender_ids_" + postfix, set);

                System.out.println(">>> countOfNewMessages set to " + pushCount);

                // The count is written even when negative; then only the set is left alone, e.g.
                // -1 stores -1 with the senders unchanged.
                e.putInt("countOfNewMessages" + postfix, pushCount);
                e.commit();

            }
        }
        catch(Exception ex){
            System.out.println("### SetPushCount Error :"+ex.getMessage());
        }
    }

    /**
     * Stores gender as given in push_params; nothing in this class reads it back.
     */
    public void setPushGender(String gender){
        try {
            SharedPreferences pp = getSharedPreferences("com.companyk12.ActivityK12.push_params", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = pp.edit();
            e.putString("gender",gender);
            e.commit();
        }
        catch(Exception ex){
            System.out.println("### SetPushGender Error :"+ex.getMessage());
        }

    }

    /**
     * Pixels per millimetre: applyDimension converts 1 mm using the display's xdpi, e.g. 320 dpi
     * gives 320 / 25.4 ≈ 12.6.
     */
    float pixelDencity() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
    }

    /**
     * Returns the EXIF orientation code: 1 (normal) when the tag is absent and -1 when the file
     * cannot be read. For example, 6 means the image must turn 90° clockwise to show upright.
     */
    public static int getExifTotationTag(String filePath){
        int rotationTag = -1;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            rotationTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotationTag;
    }

    /**
     * Only builds the intent; the caller starts it. The URI points at internal, not external,
     * media images.
     */
    public Intent getIntentForGallery(){
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://media/internal/images/media"));
    }

    /**
     * Reads one referral value by key from the REF file, "" when absent; it also reassigns the
     * context field.
     */
    public String getUtmString(String tag){
        context = getApplicationContext();

        SharedPreferences pp = context.getSharedPreferences("com.companyk12.ActivityK12.REF", Context.MODE_PRIVATE);
        if(pp != null){
            return pp.getString(tag, "");
        }
        return "";
    }

    /**
     * Read-and-clear: returns the stored url and blanks it, so each URL is handed out once; ""
     * when none is stored.
     */
    public String getOpenUrl(){
        System.out.println("### call getOpenUrl (java)");

        context = getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences("com.companyk12.ActivityK12.openUrlPath",  Context.MODE_PRIVATE);
        String res;
        if(pref != null) {
            System.out.println("### pref not null");

            res = pref.getString("url","");
        }else{
            System.out.println("### pref IS null!!!");

            res = "";
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("url", "");
        editor.commit();

        return res;
    }

    /**
     * Request code for the location settings dialog, whose answer onActivityResult handles.
     */
    public static final int REQUEST_CHECK_SETTINGS = 20001;
    /**
     * Static location state shared by every instance. init guards one-time setup, so only the
     * first context given to checkLocationAccess is kept in thisContext, which dialogs and later
     * lookups use.
     */
    private static GoogleApiClient client;
    private static boolean init = false;

    private static LocationRequest locationRequest;

    private static LocationListener locationListenerNET;
    private static LocationManager locationManager;
    private static List<String> providers;
    private static Context thisContext;
    /**
     * True while fast 1 s updates run after a lookup found no cached fix; the listener clears it
     * on the next fix.
     */
    private static boolean needResetRequest = false;

    public static final int REQUEST_START_LOCATION_FIX = 10001;

    /**
     * Handles the settings check started by checkLocationAccess. SUCCESS goes straight to
     * getLocation. RESOLUTION_REQUIRED shows the system dialog only when no provider is enabled
     * and reports "" at once; with any provider enabled it tries getLocation anyway. The client is
     * disconnected after every result, and the next checkLocationAccess connects it again.
     */
    private static ResultCallback<LocationSettingsResult> settingsResultCallback = new ResultCallback<LocationSettingsResult>() {
        @Override
        public void onResult(final LocationSettingsResult locationSettingsResult) {

            final Status status = locationSettingsResult.getStatus();

            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    getLocation(thisContext);
                    break;

                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        if (providers.size() == 0) {
                            // thisContext must be an Activity for this cast, and the dialog's
                            // answer arrives in that activity's onActivityResult.
                            status.startResolutionForResult((Activity) thisContext, REQUEST_CHECK_SETTINGS);
                            onLocationAccessRecieved("");
                        }
                        else{
                            getLocation(thisContext);
                        }

                    } catch (IntentSender.SendIntentException e) {
                        onLocationAccessRecieved("");
                    }
                    break;

                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    onLocationAccessRecieved("");
                    break;
            }
            client.disconnect();
        }
    };

    /**
     * On its first run it registers slow updates every 300000 ms (5 minutes), then reports the
     * first cached fix among enabled providers. Without one it adds 1000 ms updates, which the
     * listener returns to 5 minutes after the first fix. The return value is always ""; results
     * reach native code only through onLocationAccessRecieved. Exceptions, such as a missing
     * location permission, are only logged.
     */
    public static String getLocation(Context context)
    {
        try {
            System.out.println("getLocation in DiveceInfo.java 0");
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if(!locationUpdatesInit) {
                locationUpdatesInit = true;

                // Uses the provider list left by checkLocationAccess or an earlier lookup. With
                // two or more entries it asks GPS and network by name, whichever providers the
                // list holds.
                if (providers.size() == 1)
                    locationManager.requestLocationUpdates(providers.get(0), 300000, 0, locationListenerNET);
                else if (providers.size() >= 2) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 0, locationListenerNET);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 0, locationListenerNET);
                }
            }

            Criteria criteria = new Criteria();
            // Refreshed here so the loop and the fast request below see the providers enabled now.
            providers = locationManager.getProviders(criteria, true);

            boolean locationRecieve = false;

            for (int i = 0; i < providers.size(); i++) {
                String provider = providers.get(i);
                System.out.println("try provider: " + provider);

                if (locationManager.isProviderEnabled(provider)) {
                    System.out.println("ok provider: " + provider);
                    Location location = locationManager.getLastKnownLocation(provider);
                    System.out.println("### loc: " + location);

                    if (location != null) {
                        // Degrees times one million, truncated to int: 55.7558 becomes 55755800
                        // and -0.1278 becomes -127800. The largest magnitude, 180000000, fits in
                        // an int.
                        int lat = (int) (location.getLatitude() * 1e6);
                        int lng = (int) (location.getLongitude() * 1e6);
                        onLocationAccessRecieved(String.valueOf(lat) + "," + String.valueOf(lng));
                        return "";
                    }
                }
            }
            if(!locationRecieve){
                // no cached fix: poll frequently until the first update arrives
                needResetRequest = true;
                if (providers.size() == 1)
                    locationManager.requestLocationUpdates(providers.get(0), 1000, 0, locationListenerNET);
                else if (providers.size() >= 2){
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListenerNET);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerNET);
                }
            }
        }
        catch (Exception e) {
            System.out.println("Error in getLocation: " + e);
        }
        return "";
    }

    private static boolean locationUpdatesInit = false;
    /**
     * Builds the Play services client, a high-accuracy request (30 s interval, 5 s fastest) and
     * the shared listener once per process. On every call it then refreshes the enabled providers,
     * connects the client and asks whether settings satisfy the request; the answer arrives in
     * settingsResultCallback.
     */
    public void checkLocationAccess(Context context){

        if(!init) {

            init = true;
            thisContext = context;
            client = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();

            LocationRequest mLocationRequest = LocationRequest.create();

            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            mLocationRequest.setInterval(30 * 1000);
            mLocationRequest.setFastestInterval(5 * 1000);
            locationRequest = mLocationRequest;

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The one listener that every request in this class uses, so removeUpdates with it
            // cancels slow and fast requests alike.
            locationListenerNET = new LocationListener() {

                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {

                }

                public void onProviderDisabled(String provider) {

                }

                public void onLocationChanged(Location location) {
                    if (location != null) {
                        int lat = (int) (location.getLatitude() * 1e6);
                        int lng = (int) (location.getLongitude() * 1e6);
                        System.out.println("onLocationChanged lat = " + lat + " lng = " + lng + " " + location.getProvider());
                        onLocationAccessRecieved(String.valueOf(lat) + "," + String.valueOf(lng));
                    }

                    // after the first fix, fall back to the slow update interval
                    if (needResetRequest) {
                        needResetRequest = false;
                        // Cancels the 1000 ms requests before the 300000 ms ones are registered,
                        // so only one rate stays active per provider.
                        locationManager.removeUpdates(locationListenerNET);

                        Criteria criteria = new Criteria();
                        providers = locationManager.getProviders(criteria, true);

                        if (providers.size() == 1)
                            locationManager.requestLocationUpdates(providers.get(0), 300000, 0, locationListenerNET);
                        else if (providers.size() >= 2){
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300000, 0, locationListenerNET);
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300000, 0, locationListenerNET);
                        }
                    }
                }
            };
        }

        Criteria criteria = new Criteria();
        providers = locationManager.getProviders(criteria, true);

        client.connect();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(client, builder.build());
        result.setResultCallback(settingsResultCallback);
    }

}
