/*
 * Runs one live chat between the user and a company. It loads the conversation's stored rows from
 * the local database, shows them as chat bubbles, and sends text, phone-number, location and
 * picture messages to the chat web service on AsyncTasks. Each send task posts a multipart form
 * and parses a JSON reply; only when "success" reads true does its UI-thread step store the
 * message through saveUserMsg, which reloads the list. A polling observer refreshes the list for
 * this company and opens the rating dialog when the conversation is flagged as terminated. Closing
 * takes a rating, optional transcript e-mail and Facebook post, may detour through the settings
 * screen, then closes the conversation on the server, deletes its local rows and finishes.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import mobi.zalravo.android.anim.AnimationFactory;
import mobi.zalravo.android.image.CropOption;
import mobi.zalravo.android.image.CropOptionAdapter;
import mobi.zalravo.android.model.ChatInfo;
import mobi.zalravo.android.model.Company;
import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.services.FBPost;
import mobi.zalravo.android.services.GPSTracker;
import mobi.zalravo.android.services.MyAudioManager;
import mobi.zalravo.android.services.NotificationCenter;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.utils.CompanyInfoWithURL;
import mobi.zalravo.android.utils.GetTime;
import mobi.zalravo.android.utils.ImageLoaderPublishGenie;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started with the extra "company", the company id whose rows are loaded, and an optional
 * "lastActivity" naming the caller. Its layout is a view animator holding the chat page and a
 * company-info page.
 */
public class LiveChatWithCompany extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: camera
     * capture, gallery pick and crop.
     */
    private static final int TAKE_PHOTO_FROM_CAMERA = 0;
    private static final int RESULT_LOAD_IMAGE = 1;
    private static final int CROP_FROM_CAMERA = 2;



    /**
     * Registered with the PollingManager in onCreate and removed in onDestroy; each update it
     * receives carries a PollingManager.LivechatInfo.
     */
    private Observer viewObserver;
    /**
     * Set to the latest created instance in onCreate; MyAdapter inflates its rows from this
     * context.
     */
    public static LiveChatWithCompany liveChatWithCompany;

    private TextView compNameTv, back_btn_text;
    private ImageView companyImg, iINFO, cross_btn, emailSharetext, fbShareText, image1, image2, image3, image4;
    private ConversationCompany companyWithConversation;
    private ListView lv;
    private EditText chatMessageET;
    private ImageLoaderPublishGenie imgLoaderClass;
    private Dialog myDialog;
    private List<ChatInfo> chatList;
    /**
     * State shared by the send tasks and the rating dialog. msg is the text being sent, and
     * contactNO and lat_lng are the encoded phone and location messages. ratingGiven stays "0"
     * until a rating from "1" to "4" is picked. serverMsgID is the id the last accepted send got
     * from the server, read by saveUserMsg. uniqueChatID keys picture, transcript and close
     * requests.
     */
    private String lastActivity, deviceID,msg,contactNO,lat_lng,ratingGiven="0",
            ratingLevel,  shareTextMSG, postOnFB,sendToMail, sendingImage,serverMsgID, uniqueChatID;
    private ProgressDialog pBarHorizontal;
    private MyAdapter adapter;
    private ProgressDialog pDialog;
    private GPSTracker gps;
    private Double latitude,longitude;
    private CompanyInfoWithURL webSiteURLClass;
    private AlphaAnimation blinkanimation, blinkntanimation;
    private PollingManager pollingManager;
    private String TAG = "liveChat";
    /**
     * Camera output target set in dialogUP, or the picked image's uri after a gallery result.
     * doCrop feeds it to the crop app, and onActivityResult deletes its file once the crop result
     * is encoded.
     */
    private Uri mImageUri;
    /**
     * Fixed crop output file. It has the same file name in external storage that dialogUP gives
     * the camera, so the crop output is written to the path the photo used.
     */
    private static final Uri mCroppedUri =  Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "zalraVo.jpg"));

    /**
     * Pixel sizes. PICTURE_DIM squares the map and image bubbles and PHONE_DIM squares the phone
     * bubble. Every outgoing picture is scaled to PIC_WIDTH by PIC_HEIGHT, whatever its aspect
     * ratio.
     */
    Integer PICTURE_DIM = 300;
    Integer PHONE_DIM = 120;
    Integer PIC_HEIGHT = 480;
    Integer PIC_WIDTH = 720;
    /**
     * status is written by BGTaskEmailReq and BGTaskTerminateChat, which declare no status field
     * of their own. send_mail_in_terminate records the e-mail checkbox when termination starts and
     * decides whether a transcript request follows the close.
     */
    boolean status = false, send_mail_in_terminate = false;
    /**
     * imageArrayToBeSet collects the rating image views each time the rating dialog opens. The
     * terminate button blinks every view in it when no rating has been chosen.
     */
    ArrayList<Integer> imageArray = new ArrayList<Integer>();
    ArrayList<Integer> smallImageArray = new ArrayList<Integer>();
    ArrayList<ImageView> imageArrayToBeSet = new ArrayList<ImageView>();
    /**
     * isGetBackPhone marks a pending phone call-back flow, so onResume reopens the phone dialog.
     * isBackFromSettings marks a termination that left for the settings screen or the Facebook
     * pop-up. isDialogUp is true while a rating dialog is showing.
     */
    private Boolean isGetBackPhone = false, isBackFromSettings = false, isDialogUp = false;
    /**
     * JPEG bytes of the last picture encoded by bitmapToBase64; saveUserMsg stores them with an
     * "(Image)" row.
     */
    private byte[] image_byteArray;
    private NotificationCenter NC = NotificationCenter.getInstance();

    /**
     * Facebook SDK lifecycle helper created in onCreate. Its callback only forwards session
     * changes to onSessionStateChange, which logs them.
     */
    private UiLifecycleHelper uiHelper;
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

	/**
	 * Plays the message sound for incoming polling updates and for each accepted send.
	 */
	private MyAudioManager am = new MyAudioManager();

    /**
     * The observer is built in the constructor, so it already exists when onCreate registers it.
     * chatList starts as an empty list until onCreate loads the rows.
     */
    public LiveChatWithCompany() {
        chatList = new ArrayList<ChatInfo>();


        viewObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The sound plays for every update before the company id is compared, so updates
                // for other companies also sound.
                am.playAudio(getApplicationContext());
                PollingManager.LivechatInfo livechatInfo = (PollingManager.LivechatInfo) data;
                String companyID = livechatInfo.getCompID();
                Boolean termination = livechatInfo.getTermination();
                // Updates for other companies are otherwise ignored. A matching update reloads the
                // list and, when it is flagged as a termination, also opens the rating dialog.
                if (companyWithConversation.getId().equals(companyID)) {
                    onUpdate();
                    if (termination)
                        onTermination();
                }
            }
        };
    }

    /**
     * Reloads every chat row and the conversation row for this company from the database, then
     * hands the new list to the adapter and selects the last row. The work is posted through
     * runOnUiThread, so the observer may call this from any thread while adapter and list changes
     * stay on the UI thread.
     */
    public void onUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataManipulator dm = new DataManipulator(getApplicationContext());
                    String compID = companyWithConversation.getId();
                    chatList = dm.selectCompanyRowsFromChatsTable(compID);
                    // If a query throws, the catch keeps the previous list and row, and the
                    // adapter is still refreshed with them.
                    companyWithConversation = dm.selectSingleRowFromConversationsTable(compID);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                adapter.setChatData(chatList);
                lv.setSelection(chatList.size() - 1);
            }
        });
    }

    /**
     * Opens the rating dialog by clicking the close button, but only when this activity is on top
     * of the current task. A termination that arrives while another screen is in front does not
     * open the dialog over that screen.
     */
    public void onTermination() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ActivityManager am = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks(1) returns the frontmost task; its top activity's class name is
                // matched by substring.
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                if (cn.getClassName().contains("LiveChatWithCompany")) {

                    cross_btn.performClick();
                    // Hides the yellow bottom bar for the ended chat.
                    RelativeLayout yellowlayout = (RelativeLayout) findViewById(R.id.yellow_bg_bottom);
                    yellowlayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Order matters here. The chat rows must load before init, which reads the last row for the
     * conversation ids and the company id, and init must run before the termination check because
     * it wires cross_btn. The loaded list must hold at least one row, since init and the final
     * check both index its last element.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // Static handle used by MyAdapter's inflater; a newer chat screen replaces it.
        liveChatWithCompany = this;
        super.onCreate(savedInstanceState);
        // Permits network and disk access on the main thread under this thread policy; the send
        // tasks still make their requests in the background.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_flipper);

        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        // The "company" extra gives the company id used to load rows, and "lastActivity" picks the
        // back-button text.
        Bundle b = getIntent().getExtras();

        String companyID = b.getString("company");
        lastActivity = b.getString("lastActivity");

        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            chatList = dm.selectCompanyRowsFromChatsTable(companyID);
            // get the conversation row of the newly started conversation
            companyWithConversation = dm.selectSingleRowFromConversationsTable(companyID);
            // Opening the chat marks it read. The row is written back before the notification
            // centre's observers are updated.
            companyWithConversation.setNotificationUnread(0);
            dm.insertToConversationsTable(companyWithConversation);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers for polling updates, so onUpdate and onTermination fire while this screen
        // exists.
        pollingManager = PollingManager.getInstance(getApplicationContext());
        pollingManager.setLiveChatObserver(viewObserver);
        NC.updateObservers(getApplicationContext());
        init();
        // A chat whose newest row is already terminated opens straight into the rating dialog,
        // with the bottom bar hidden.
        if(chatList.get(chatList.size()-1).getIsTerminated()) {
            cross_btn.performClick();
            RelativeLayout yellowlayout = (RelativeLayout) findViewById(R.id.yellow_bg_bottom);
            yellowlayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels every notification of the app, then reopens whichever dialog a trip to the settings
     * screen interrupted, and restarts polling on every resume.
     */
    protected void onResume() {
        Log.i(TAG, "onResume");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Back from editing the phone number: the confirm dialog appears if a number is now
        // stored, otherwise the no-number dialog appears again.
        if (isGetBackPhone) {
            if (getCellNoFromSharedPrefs().equals("")) {
                phoneCallBackUpPopUPNoNumber();
            } else {
                phoneCallBackUpPopUP();
            }
        } else if (!isDialogUp && isBackFromSettings) {
            cross_btn.performClick();
            // sendToMail and postOnFB hold "0" or "1". The terminate handler assigns them before
            // it sets isBackFromSettings, so they are set whenever this branch runs.
            if (sendToMail.equals("0")) {
                emailSharetext.setImageResource(R.drawable.checkbox_off);
                emailSharetext.setTag("0");
            } else {
                emailSharetext.setImageResource(R.drawable.checkbox_on);
                emailSharetext.setTag("1");
            }
            if (postOnFB.equals("0")) {
                fbShareText.setImageResource(R.drawable.checkbox_off);
                fbShareText.setTag("0");
            } else {
                fbShareText.setImageResource(R.drawable.checkbox_on);
                fbShareText.setTag("1");
            }
            Log.i(TAG, "onResume - ratingGiven = " + ratingGiven);
            // performClick runs the same listener as a tap, restoring the highlight and
            // ratingLevel for the saved rating.
            if(ratingGiven.equals("1")) {
                image1.performClick();
            }else if(ratingGiven.equals("2")) {
                image2.performClick();
            }else if(ratingGiven.equals("3")) {
                image3.performClick();
            }else if(ratingGiven.equals("4")) {
                image4.performClick();
            }
        }
        PollingManager pollingManager = PollingManager.getInstance(getApplicationContext());
        pollingManager.startAll();
        super.onResume();
    }

    protected void onDestroy() {
        // A closed chat takes no more polling updates: its conversation row may be gone.
        pollingManager.removeLiveChatObserver(viewObserver);
        super.onDestroy();
    }

    /**
     * Re-reads the conversation row before zeroing its unread count, because polling may have
     * changed it since the chat opened. The null check covers a row that no longer exists, as
     * after BGTaskTerminateChat deleted it, and then nothing is written.
     */
    protected void onPause() {
        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            String compID = companyWithConversation.getId();
            companyWithConversation = dm.selectSingleRowFromConversationsTable(compID);
            if(companyWithConversation!= null) {
                companyWithConversation.setNotificationUnread(0);
                dm.insertToConversationsTable(companyWithConversation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        NC.updateObservers(getApplicationContext());
        super.onPause();
    }

    /**
     * Same read, reset and write as onPause. Any exception is printed, and the activity still
     * finishes.
     */
    public void onBackPressed() {
        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            String compID = companyWithConversation.getId();
            companyWithConversation = dm.selectSingleRowFromConversationsTable(compID);
            companyWithConversation.setNotificationUnread(0);
            dm.insertToConversationsTable(companyWithConversation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NC.updateObservers(getApplicationContext());
        finish();
        super.onBackPressed();
    }

    /**
     * A back key press finishes the activity and is reported as handled. Every other key returns
     * false without reaching super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventHandled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            eventHandled = true;
        }
        return eventHandled;
    }

    /**
     * Cancelled or failed results are only logged. For OK results, a camera capture goes on to
     * cropping, while gallery and crop results are encoded and sent with BGTASKImageUpload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            Log.i("livechat", "onActivityResult - resultCode != RESULT_OK");
        } else {
            Bitmap bitmap;
            switch (requestCode) {
                case TAKE_PHOTO_FROM_CAMERA:
                    // The camera wrote its photo to mImageUri, so doCrop reads it from there; the
                    // result intent is not used.
                    doCrop();
                    break;
                case RESULT_LOAD_IMAGE:
                    // A gallery result replaces the camera path in mImageUri with the picked uri.
                    mImageUri = data.getData();
                    Log.i("livechat", "RESULT_LOAD_IMAGE - mImageUri" + mImageUri);
                    if (mImageUri != null) {
                        // The first attempt decodes from the file path found in the MediaStore
                        // DATA column.
                        bitmap = BitmapFactory.decodeFile(getPath(mImageUri));
                        try {
                            // A picked document with no file path is read through its provider.
                            if (bitmap == null)
                                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(mImageUri));
                            // The picture is scaled to 720 by 480 regardless of its shape, so a
                            // 1000 by 1000 picture is stretched to 3:2. bitmapToBase64 also leaves
                            // the JPEG bytes in image_byteArray for saveUserMsg.
                            sendingImage = bitmapToBase64(Bitmap.createScaledBitmap(bitmap, PIC_WIDTH, PIC_HEIGHT, true));
                            new BGTASKImageUpload().execute();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case CROP_FROM_CAMERA:
                    // The crop result is read from the fixed output file.
                    if(mCroppedUri != null) {
                        bitmap = BitmapFactory.decodeFile(mCroppedUri.getPath());
                        sendingImage = bitmapToBase64(Bitmap.createScaledBitmap(bitmap, PIC_WIDTH, PIC_HEIGHT, true));
                        new BGTASKImageUpload().execute();
                    }
                    // Both temporary files are deleted once the picture is encoded; the upload
                    // task works from the sendingImage string, not from the files.
                    if(mImageUri != null){
                        File f = new File(mImageUri.getPath());
                        if (f.exists()) f.delete();
                    }
                    if(mCroppedUri != null){
                        File f = new File(mCroppedUri.getPath());
                        if (f.exists()) f.delete();
                    }
                    break;
            }
        }
    }
    /**
     * Returns the file path stored in the MediaStore DATA column of the first row the uri's
     * provider returns. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    /**
     * Binds the views, the adapter and every click listener. It needs chatList and
     * companyWithConversation loaded first, because it indexes the last chat row and reads the
     * company name and icon.
     */
    public void init() {
        ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.viewFlipper);
        SharedPreferences settingSharedPref = getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
        // The device id from settings, or the text "false" when none is stored; every request
        // sends it.
        deviceID = settingSharedPref.getString("device", "false");
        // Conversation key for the picture upload, transcript and close requests. It joins the
        // last row's conversation id and message id with a colon; conversation 17 and message 305
        // give "17:305".
        uniqueChatID = chatList.get(chatList.size() - 1).getConversationId() + ":" + chatList.get(chatList.size() - 1).getMsgId();
        back_btn_text = (TextView) findViewById(R.id.back_btn_text);
        compNameTv = (TextView) findViewById(R.id.comapny_name_text);
        companyImg = (ImageView) findViewById(R.id.company_img);
        iINFO = (ImageView) findViewById(R.id.i_btn);
        cross_btn = (ImageView) findViewById(R.id.cross_btn);
        chatMessageET = (EditText) findViewById(R.id.chat_edText);
        ImageView infoCompICON = (ImageView) findViewById(R.id.comp_icon_info);
        TextView com_name_info = (TextView) findViewById(R.id.com_name_info);
        ImageView ref_btn = (ImageView) findViewById(R.id.ref_btn);
        ImageView infoBack = (ImageView) findViewById(R.id.back_btn_info);
        imgLoaderClass = new ImageLoaderPublishGenie(getApplicationContext());
        lv = (ListView) findViewById(R.id.list_msg);
        // The adapter shares the chatList object until onUpdate or saveUserMsg hands it a new
        // list.
        adapter = new MyAdapter(chatList);
        // The list follows new rows only while it is already scrolled to the bottom.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        lv.setAdapter(adapter);
        lv.setSelection(chatList.size() - 1);

        // get last activity name from where this livechat started to set in the back button text.
        if (lastActivity == null) {
            // A missing extra is treated as coming from the directory.
            lastActivity = "directory";
        }
        // Notification and directory both show the directory label. An unrecognised value keeps
        // the layout's own text.
        if (lastActivity.equals("notification")) {
            back_btn_text.setText(R.string.directory_text);
        } else if (lastActivity.equals("directory")) {
            back_btn_text.setText(R.string.directory_text);
        } else if (lastActivity.equals("favorites")) {
            back_btn_text.setText(R.string.fav_text);
        } else if (lastActivity.equals("conversation")) {
            back_btn_text.setText(R.string.con_text);
        } else if (lastActivity.equals("fastSearch")) {
            back_btn_text.setText(R.string.fastSearch_text);
        }
        compNameTv.setText(companyWithConversation.getName());
        com_name_info.setText(companyWithConversation.getName());
        try {
            // The same avatar is loaded for the chat header and the info page; a failure is only
            // printed.
            imgLoaderClass.DisplayImage("https://device.chatservice.example/avatars/" + companyWithConversation.getIconFileName(), companyImg);
            imgLoaderClass.DisplayImage("https://device.chatservice.example/avatars/" + companyWithConversation.getIconFileName(), infoCompICON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds the info-page address from the last chat row's host and company and from the
        // favourite flag.
        createURLForCompanyInfo(); // call to create Url for Company Info
        // The close button opens the rating dialog; onTermination, onCreate and onResume reach it
        // through performClick.
        cross_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageArray.add(R.drawable.ratin_1);
                imageArray.add(R.drawable.ratin_2);
                imageArray.add(R.drawable.ratin_3);
                imageArray.add(R.drawable.ratin_4);


                smallImageArray.add(R.drawable.rating_1);
                smallImageArray.add(R.drawable.rating_2);
                smallImageArray.add(R.drawable.rating_3);
                smallImageArray.add(R.drawable.rating_4);

                // Each click builds a new dialog. image1 to image4, fbShareText and emailSharetext
                // are repointed to its views, so onResume replays choices onto the newest dialog.
                final Dialog bouncyDialog = new Dialog(LiveChatWithCompany.this);
                bouncyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
                bouncyDialog.setContentView(R.layout.cstm); // set xml
                isDialogUp = true;

                image1 = (ImageView) bouncyDialog.findViewById(R.id.image1);
                image2 = (ImageView) bouncyDialog.findViewById(R.id.image2);
                image3 = (ImageView) bouncyDialog.findViewById(R.id.image3);
                image4 = (ImageView) bouncyDialog.findViewById(R.id.image4);

                // A tag of "0" marks an unselected rating image and "1" the chosen one. Choosing
                // sets its own tag and the other three to "0" and swaps in the clicked drawable.
                // It also records the level word for the Facebook post and the number "1" to "4"
                // for the close request. Tapping the chosen image again changes nothing.
                image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (image1.getTag().toString().equals("0")) {
                            ratingLevel = "poor";
                            ratingGiven = "1";
                            image1.setTag("1");
                            image2.setTag("0");
                            image3.setTag("0");
                            image4.setTag("0");
                            image1.setImageResource(R.drawable.ratin_1_clicked);
                            image2.setImageResource(R.drawable.ratin_2);
                            image3.setImageResource(R.drawable.ratin_3);
                            image4.setImageResource(R.drawable.ratin_4);
                        }
                    }
                });
                // Same selection rule for rating "2", with the level word "good".
                image2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (image2.getTag().toString().equals("0")) {
                            ratingLevel = "good";
                            ratingGiven = "2";
                            image2.setTag("1");
                            image1.setTag("0");
                            image3.setTag("0");
                            image4.setTag("0");
                            image2.setImageResource(R.drawable.ratin_2_clicked);
                            image1.setImageResource(R.drawable.ratin_1);
                            image3.setImageResource(R.drawable.ratin_3);
                            image4.setImageResource(R.drawable.ratin_4);
                        }
                    }
                });
                // Same selection rule for rating "3", with the level word "very good".
                image3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (image3.getTag().toString().equals("0")) {
                            ratingLevel = "very good";
                            ratingGiven = "3";
                            image3.setTag("1");
                            image1.setTag("0");
                            image2.setTag("0");
                            image4.setTag("0");
                            image3.setImageResource(R.drawable.ratin_3_clicked);
                            image1.setImageResource(R.drawable.ratin_1);
                            image2.setImageResource(R.drawable.ratin_2);
                            image4.setImageResource(R.drawable.ratin_4);
                        }
                    }
                });
                // Same selection rule for rating "4", with the level word "excellent".
                image4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (image4.getTag().toString().equals("0")) {
                            ratingLevel = "excellent";
                            ratingGiven = "4";
                            image4.setTag("1");
                            image1.setTag("0");
                            image3.setTag("0");
                            image2.setTag("0");
                            image4.setImageResource(R.drawable.ratin_4_clicked);
                            image1.setImageResource(R.drawable.ratin_1);
                            image2.setImageResource(R.drawable.ratin_2);
                            image3.setImageResource(R.drawable.ratin_3);
                        }
                    }
                });
                fbShareText = (ImageView) bouncyDialog.findViewById(R.id.chkbx2);
                emailSharetext = (ImageView) bouncyDialog.findViewById(R.id.chkbx1);
                imageArrayToBeSet.add(image1);
                imageArrayToBeSet.add(image2);
                imageArrayToBeSet.add(image3);
                imageArrayToBeSet.add(image4);
                // Uses the same window animation style as the other pop-ups.
                bouncyDialog.getWindow().getAttributes().windowAnimations = R.style.invite_comp_animation;
                bouncyDialog.show();
                // blinkanimation fades fully out over 500 ms. blinkntanimation fades in over 1000
                // ms after a 500 ms offset.
                blinkanimation = new AlphaAnimation(1, 0);
                blinkntanimation = new AlphaAnimation(0, 1);

                blinkanimation.setDuration(500); // duration - half a second
                blinkntanimation.setDuration(1000); // duration - one second
                blinkntanimation.setStartOffset(500);

                // Checkbox tags toggle between "0" and "1"; the terminate button reads them as the
                // e-mail and Facebook choices.
                emailSharetext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (emailSharetext.getTag().equals("0")) {
                            emailSharetext.setImageResource(R.drawable.checkbox_on);
                            emailSharetext.setTag("1");
                        } else {
                            emailSharetext.setImageResource(R.drawable.checkbox_off);
                            emailSharetext.setTag("0");
                        }
                    }
                });
                fbShareText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fbShareText.getTag().equals("0")) {
                            fbShareText.setImageResource(R.drawable.checkbox_on);
                            fbShareText.setTag("1");
                        } else {
                            fbShareText.setImageResource(R.drawable.checkbox_off);
                            fbShareText.setTag("0");
                        }

                    }
                });
                // Without a rating, the images blink and the dialog stays open. With one, the
                // choices are first copied to fields. Termination then either detours, setting
                // isBackFromSettings so onResume reopens the dialog, or closes the chat. It
                // detours for a Facebook post that FBPost cannot make or for an e-mail transcript
                // with no stored address.
                bouncyDialog.findViewById(R.id.terminate_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ratingGiven.equals("0")) {
                            for (int i = 0; i < imageArrayToBeSet.size(); i++) {
                                imageArrayToBeSet.get(i).startAnimation(blinkanimation);
                                imageArrayToBeSet.get(i).setAnimation(blinkanimation);
                            }
                        } else {

                            try {
                                bouncyDialog.dismiss();
                                isDialogUp = false;
                                sendToMail = emailSharetext.getTag().toString();
                                postOnFB = fbShareText.getTag().toString();
                                // The Facebook check comes first, so when both checks fail only
                                // the Facebook pop-up is shown.
                                if (fbShareText.getTag().toString().equals("1") && !new FBPost().canPost()) {
                                    FBPopUp();
                                    isBackFromSettings = true;
                                } else if (emailSharetext.getTag().equals("1") && settingSharedPref.getString("email", "").equals("")) {
                                    Intent i = new Intent(LiveChatWithCompany.this, SettingActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("editableField", "email");
                                    startActivity(i);
                                    isBackFromSettings = true;

                                } else {
                                    // The e-mail choice is copied for BGTaskTerminateChat; the
                                    // Facebook choice is read there from the checkbox tag.
                                    if (emailSharetext.getTag().equals("0")) {
                                        send_mail_in_terminate = false;
                                    } else
                                        send_mail_in_terminate = true;

                                    // Polling drops this conversation before the close request is
                                    // sent.
                                    pollingManager.removeConversation(companyWithConversation.getId());

                                    new BGTaskTerminateChat().execute();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // Later closes the dialog and clears both flags, so resuming does not reopen it.
                bouncyDialog.findViewById(R.id.later_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bouncyDialog.cancel();
                        isDialogUp = false;
                        isBackFromSettings = false;

                    }
                });
            }
        });

        // goInfo
        iINFO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips to the company-info page; infoBack flips back the other way.
                AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
            }
        });
        // goBack from INFO View
        infoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
            }
        });
        // Opens the company's web address in a browser when CompanyInfoWithURL yields one; a null
        // address does nothing, and any exception is printed.
        ref_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = webSiteURLClass.webURL();
                    if (url != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks in the database whether the company of the last chat row is a favourite, then builds
     * the info request address. The address carries the device, the company and favorite set to 1
     * or 0, and its host comes from the row's host value.
     */
    public void createURLForCompanyInfo() {
        String compID = chatList.get(chatList.size() - 1).getCompId();
        Company company = null;
        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            company = dm.selectSingleRowFromFavouritesCompaniesTable(compID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A found favourites row gives 1; a missing row or a failed query gives 0.
        int favorite = 0;
        if (company != null) {
            favorite = 1;
        }
        String comp_info_url = "https://" + chatList.get(chatList.size() - 1).getHost() + ".chatservice.example/webservices/2/getCompanyInfo.do?device=" + deviceID + "&company=" + compID + "&favorite=" + favorite;

        webSiteURLClass = new CompanyInfoWithURL(comp_info_url);
    }

    /**
     * Finishes, and when the chat was opened from a notification it also starts the directory
     * screen. lastActivity is never null here, because init defaults it.
     */
    public void goFinish(View v) {
        finish();
        if (lastActivity.equals("notification")) {
            Intent i = new Intent(this, DirectoryActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Blank or whitespace-only input is ignored. Each send task keeps its own copy of msg, so a
     * second send may start while the first is running.
     */
    public void goSend(View v) {
        msg = chatMessageET.getText().toString().trim();
        if (msg.length() > 0) {
            // The input is cleared at once. The text appears in the list only after the server
            // accepts it and saveUserMsg stores it.
            chatMessageET.setText("");
            new BGTaskSendingMSG().execute();
        }
    }

    /**
     * Stores an accepted outgoing message locally. Conversation id, agent, host and terminated
     * state come from the current last row, the id from serverMsgID, the time in Unix seconds, and
     * the sender is "user". Image bytes are stored only for the "(Image)" marker. The
     * conversation's last message is updated and marked read, then the list reloads from the
     * database so the new row shows at the bottom.
     */
    public void saveUserMsg(String message) {
        ChatInfo chatInfo = chatList.get(chatList.size() - 1);
        byte[] imgInByte = null;
        if (message.equals("(Image)")) {
            imgInByte = image_byteArray;
        }

        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            dm.insertToChatsTable(chatInfo.getCompId(), chatInfo.getConversationId(), serverMsgID, message, String.valueOf(getTime()), chatInfo.getAgentName(), "user", imgInByte, chatInfo.getHost(), chatInfo.getIsTerminated());
            companyWithConversation.setLastMsg(message);
            companyWithConversation.setNotificationUnread(0);
            dm.insertToConversationsTable(companyWithConversation);
            dm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        chatList.clear();
        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            chatList = dm.selectCompanyRowsFromChatsTable(companyWithConversation.getId());
            dm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.setChatData(chatList);
        lv.setSelection(chatList.size() - 1);
    }

    /**
     * Removes every chat row and the conversation row for this company. BGTaskTerminateChat calls
     * it after the close request, whatever the request returned.
     */
    public void deleteRecordFromConversationsAndChatTable() {
        try {
            DataManipulator dm = new DataManipulator(getApplicationContext());
            dm.deleteRowChatsTable(companyWithConversation.getId());
            dm.deleteRowConversationsTable(companyWithConversation.getId());
            dm.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the share text from ratingLevel and the company name and posts it with the company
     * icon file name through FBPost; failures are printed.
     */
    public void shareOnFacebook() {
        try {
            shareTextMSG = "I've received " + ratingLevel + " customer care from " + companyWithConversation.getName() + " on ChatService!";
            FBPost fbPost = new FBPost();
            fbPost.postOnWall(shareTextMSG, companyWithConversation.getIconFileName());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pop-up shown when a Facebook post was chosen but FBPost cannot post. Cancel clears
     * isBackFromSettings. Approve opens settings and leaves the flag set, so onResume reopens the
     * rating dialog with the earlier choices.
     */
    private void FBPopUp() {
        myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.facebook_login_request);
        myDialog.getWindow().getAttributes().windowAnimations = R.style.invite_comp_animation;
        myDialog.show();
        myDialog.findViewById(R.id.cancel_FB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("livechatWithCompany - FBPopUp", "cancel_FB");
                myDialog.cancel();
                // The user stays on the chat, so later resumes do not reopen the rating dialog.
                isBackFromSettings = false;
            }
        });
        myDialog.findViewById(R.id.approve_FB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("livechatWithCompany - FBPopUp", "approve_FB");
                myDialog.cancel();
                Intent i = new Intent(LiveChatWithCompany.this, SettingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    /**
     * Logs whether the Facebook session opened or closed; nothing else depends on it.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.i("onSessionStateChange", "start");
        if (state.isOpened()) {
            Log.i("onSessionStateChange", "Logged in...");
        } else if (state.isClosed()) {
            Log.i("onSessionStateChange", "Logged out...");
        }
    }

    /**
     * Sends the phone call-back marker built in phoneCallBackUpPopUP as a chat message. On success
     * the marker is stored, and the list renders it as a phone bubble.
     */
    public class BGTASKPhoneNoSend extends AsyncTask<Void, Void, Void> {
        boolean status;

        @Override
        protected void onPostExecute(Void result) {
            // Each send task has its own status, so a request that fails before the response is
            // parsed leaves it false whatever an earlier task got.
            if (status) {
                saveUserMsg(contactNO);
                am.playAudio(getApplicationContext());
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Each request builds its own client: HTTP/1.1 with UTF-8 content, plain sockets on port
         * 80 and SSL on 443, behind a thread-safe connection manager. The body is a multipart form
         * of UTF-8 string parts. BasicResponseHandler returns the body as a string and throws for
         * status codes of 300 and above, which the catches turn into a failed send.
         */
        @Override
        protected Void doInBackground(Void... params) {
            JSONObject parentObject;
            try {
                Charset chars = Charset.forName("UTF-8");
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslFactory, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                HttpClient client = new DefaultHttpClient(ccm, httpParams);
                HttpPost post = new HttpPost("https://device.chatservice.example/webservices/2/sendMessage.do");
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("device", new StringBody(deviceID, chars));
                entity.addPart("company", new StringBody(companyWithConversation.getId(), chars));
                entity.addPart("message", new StringBody(contactNO, chars));
                post.setEntity(entity);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                parentObject = new JSONObject(client.execute(post, responseHandler));
                // Boolean.valueOf gives true only for "true" in any letter case, so "false", "1"
                // or any other text counts as a failure. A missing key throws JSONException, and
                // status stays false.
                status = Boolean.valueOf(parentObject.getString("success"));
                if (status) {
                    JSONObject cnvr = parentObject.getJSONObject("message");
                    // The server's message id goes to the shared serverMsgID, which saveUserMsg
                    // reads.
                    serverMsgID = cnvr.getString("id");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends the location text built in getLocation. On success an "(Map)" row is stored instead of
     * the coordinates, so the list shows a map bubble.
     */
    public class BGTASKLocationSend extends AsyncTask<Void, Void, Void> {
        boolean status;

        @Override
        protected void onPostExecute(Void result) {
            if (status) {
                saveUserMsg("(Map)");
                am.playAudio(getApplicationContext());
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same request as BGTASKPhoneNoSend, with lat_lng as the message.
         */
        @Override
        protected Void doInBackground(Void... params) {
            JSONObject parentObject;
            try {
                Charset chars = Charset.forName("UTF-8");
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslFactory, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                HttpClient client = new DefaultHttpClient(ccm, httpParams);
                HttpPost post = new HttpPost("https://device.chatservice.example/webservices/2/sendMessage.do");
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("device", new StringBody(deviceID, chars));
                entity.addPart("company", new StringBody(companyWithConversation.getId(), chars));
                entity.addPart("message", new StringBody(lat_lng, chars));
                post.setEntity(entity);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                parentObject = new JSONObject(client.execute(post, responseHandler));
                status = Boolean.valueOf(parentObject.getString("success"));
                if (status) {
                    JSONObject cnvr = parentObject.getJSONObject("message");
                    serverMsgID = cnvr.getString("id");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Uploads the base64 picture in sendingImage. A horizontal progress dialog shows from
     * onPreExecute until onPostExecute, which dismisses it whatever the result.
     */
    public class BGTASKImageUpload extends AsyncTask<Void, Void, Void> {
        boolean status;

        @Override
        protected void onPostExecute(Void result) {
            Log.i("livechat", "BGTASKImageUpload - onPostExecute");
            pBarHorizontal.dismiss();
            if (status){
                Log.i("livechat", "BGTASKImageUpload - onPostExecute - status = true");
                saveUserMsg("(Image)");
                am.playAudio(getApplicationContext());
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            horizontalPGBar();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("livechat", "BGTASKImageUpload - doInBackground");
            JSONObject parentObject;
            try {
                // The bar moves in timed steps of 300, 400 and 400 ms to 30, 60 and 75 percent
                // before the request starts, so its position does not follow the upload. About 1.1
                // seconds pass before sending begins.
                Thread.sleep(300);
                pBarHorizontal.setProgress(30);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                Thread.sleep(400);
                pBarHorizontal.setProgress(60);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                Thread.sleep(400);
                pBarHorizontal.setProgress(75);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            try {
                Charset chars = Charset.forName("UTF-8");
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslFactory, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                HttpClient client = new DefaultHttpClient(ccm, httpParams);
                // Picture uploads are keyed by the conversation string uniqueChatID, while text
                // messages use the company id.
                HttpPost post = new HttpPost("https://device.chatservice.example/webservices/2/sendPicture.do");
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("device", new StringBody(deviceID, chars));
                entity.addPart("conversation", new StringBody(uniqueChatID, chars));
                // The pic part is the base64 text from bitmapToBase64.
                entity.addPart("pic", new StringBody(sendingImage, chars));
                post.setEntity(entity);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                parentObject = new JSONObject(client.execute(post, responseHandler));
                status = Boolean.valueOf(parentObject.getString("success"));
                if (status) {
                    JSONObject cnvr = parentObject.getJSONObject("message");
                    serverMsgID = cnvr.getString("id");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Bottom sheet of attachment choices: camera, gallery, current location, and a button that
     * only closes it.
     */
    public void dialogUP(View view) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
        dialog.setContentView(R.layout.slider_dialog); // set xml
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        dialog.show();

        dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes its full picture to this file; the TAKE_PHOTO_FROM_CAMERA
                // result then crops it.
                mImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "zalraVo.jpg"));
                Log.i("livechat", "dialogUP - button1: mImageUri = " + mImageUri);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                try {
                    intent.putExtra("return-data", true);
                    // If no camera app exists, the exception is printed and the sheet still
                    // closes.
                    startActivityForResult(intent, TAKE_PHOTO_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Gallery or file pick of any image type through a chooser; the result arrives as
                // RESULT_LOAD_IMAGE.
                Intent intentPic = new Intent();
                intentPic.setType("image/*");
                intentPic.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intentPic, "Complete action using"), RESULT_LOAD_IMAGE);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads a location and sends it only when a usable fix exists.
                LiveChatWithCompany.this.getLocation();
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.cancel();
            }
        });
    }


    /**
     * Non-cancelable progress dialog for picture uploads, starting at 10 of 100.
     */
    public void horizontalPGBar() {
        pBarHorizontal = new ProgressDialog(this);
        pBarHorizontal.setCancelable(false);
        pBarHorizontal.setMessage("sending Image...");
        pBarHorizontal.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pBarHorizontal.setProgress(10);
        pBarHorizontal.setMax(100);
        pBarHorizontal.show();
    }




    /**
     * Offers the camera photo in mImageUri to an app that handles the crop action. It asks for a
     * square, scaled result written to mCroppedUri, which returns as CROP_FROM_CAMERA.
     */
    private void doCrop() {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
        Display display = getWindowManager().getDefaultDisplay();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

        int size = list.size();

        // With no crop app, a toast says so and the photo is not sent.
        if (size == 0) {

            showToast(getResources().getString(R.string.cropApp_not_found));
        } else {
            intent.setData(mImageUri);

            // Square output just under the screen width; a 720-pixel-wide display asks for 705 by
            // 705.
            intent.putExtra("outputX", display.getWidth()-15);
            intent.putExtra("outputY", display.getWidth()-15);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCroppedUri);

            // A single crop app is started directly by its component. Several apps are listed in a
            // chooser dialog, where each entry carries a copy of the intent pointed at its own
            // app.
            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                startActivityForResult(i, CROP_FROM_CAMERA);
            } else {
                for (ResolveInfo res : list) {

                    final CropOption co = new CropOption();

                    co.title  = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon   = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent= new Intent(intent);

                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }

                CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Choose Crop App");
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int item ) {

                        // The chosen entry's intent starts the crop.
                        startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
                    }
                });

                builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {

                        // Cancelling the crop chooser deletes the camera photo file and forgets its
                        // uri.
                        if (mImageUri != null ) {
                            new File(mImageUri.getPath()).delete();
                            mImageUri = null;
                        }
                    }
                } );

                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }

    /**
     * With no stored phone number, the flag is set so onResume offers the dialog again after
     * settings. Otherwise the confirm dialog opens.
     */
    public void goCall(View v) {
        if (getCellNoFromSharedPrefs().equals("")) {
            isGetBackPhone = true;
            phoneCallBackUpPopUPNoNumber();


        } else {
            phoneCallBackUpPopUP();
        }
    }

    /**
     * Tells the user no phone number is stored. Cancel ends the flow. Edit keeps isGetBackPhone
     * true and opens settings on the phone field, so onResume picks the next dialog from the new
     * setting.
     */
    private void phoneCallBackUpPopUPNoNumber() {

        myDialog = new Dialog(this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(R.layout.no_unavailable_dialog);
        myDialog.getWindow().getAttributes().windowAnimations = R.style.invite_comp_animation;
        myDialog.show();

        myDialog.findViewById(R.id.cancel_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGetBackPhone = false;
                myDialog.cancel();

            }
        });
        myDialog.findViewById(R.id.edit_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGetBackPhone = true;
                myDialog.cancel();
                Intent i = new Intent(LiveChatWithCompany.this, SettingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("editableField", "phone");
                startActivity(i);

            }
        });
    }

    /**
     * Shows the stored number. Cancel ends the flow, and edit reopens settings on the phone field
     * with the flag set. Send wraps the number in the call-back marker and sends it with
     * BGTASKPhoneNoSend.
     */
    private void phoneCallBackUpPopUP() {

        myDialog = new Dialog(this);

        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        myDialog.setContentView(R.layout.phone_call_back_pop_up);

        TextView tv = (TextView) myDialog.findViewById(R.id.call_backReq_plz);
        tv.setText(getResources().getString(R.string.call_back_plz) + " " + getCellNoFromSharedPrefs());
        myDialog.getWindow().getAttributes().windowAnimations = R.style.invite_comp_animation;
        myDialog.show();

        myDialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGetBackPhone = false;
                myDialog.cancel();

            }
        });
        myDialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.cancel();
                isGetBackPhone = true;
                Intent i = new Intent(LiveChatWithCompany.this, SettingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("editableField", "phone");
                startActivity(i);
            }
        });
        myDialog.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGetBackPhone = false;
                // A stored number 5551234 becomes "<[TEL:5551234]>", which MyAdapter recognises by
                // its prefix.
                contactNO = "<[TEL:" + getCellNoFromSharedPrefs() + "]>";
                new BGTASKPhoneNoSend().execute();
                myDialog.cancel();
            }
        });

    }

    /**
     * Sends the typed text as a chat message and, on success, stores it with the server's id.
     */
    public class BGTaskSendingMSG extends AsyncTask<Void, Void, Void> {
        // This send's own text, result and server id: a second send may run before it ends.
        String msg = LiveChatWithCompany.this.msg, serverMsgID;
        boolean status;

        @Override
        protected void onPostExecute(Void result) {
            if (status) {
                // This task's own server id is copied to the shared field just before saveUserMsg
                // reads it, which keeps the id paired with this message.
                LiveChatWithCompany.this.serverMsgID = serverMsgID;
                saveUserMsg(msg);
                am.playAudio(getApplicationContext());
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            JSONObject parentObject;
            try {
                Charset chars = Charset.forName("UTF-8");
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslFactory, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                HttpClient client = new DefaultHttpClient(ccm, httpParams);
                HttpPost post = new HttpPost("https://device.chatservice.example/webservices/2/sendMessage.do");
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("device", new StringBody(deviceID, chars));
                // Text messages are addressed by company id, not by uniqueChatID.
                entity.addPart("company", new StringBody(companyWithConversation.getId(), chars));
                entity.addPart("message", new StringBody(msg, chars));
                post.setEntity(entity);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                parentObject = new JSONObject(client.execute(post, responseHandler));
                Log.i("parentObject", "MSGSentResponse..........." + parentObject);
                status = Boolean.valueOf(parentObject.getString("success"));
                if (status) {
                    JSONObject cnvr = parentObject.getJSONObject("message");
                    serverMsgID = cnvr.getString("id");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Asks the server to e-mail the conversation transcript. The reply is only logged, and nothing
     * runs after it.
     */
    public class BGTaskEmailReq extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            JSONObject parentObject;
            try {
                Charset chars = Charset.forName("UTF-8");
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslFactory, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                HttpClient client = new DefaultHttpClient(ccm, httpParams);
                HttpPost post = new HttpPost("https://device.chatservice.example/webservices/2/requestTranscript.do");
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("device", new StringBody(deviceID, chars));
                entity.addPart("conversation", new StringBody(uniqueChatID, chars));
                post.setEntity(entity);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                parentObject = new JSONObject(client.execute(post, responseHandler));
                Log.i("Email", "Email..........." + parentObject);
                // This status is the activity's field, because the task declares none.
                status = Boolean.valueOf(parentObject.getString("success"));

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Closes the conversation on the server with the chosen rating while a wait dialog shows. The
     * local cleanup, the transcript request, the Facebook post and finish all run in
     * onPostExecute, whatever the server answered.
     */
    public class BGTaskTerminateChat extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            pDialog.dismiss();
            // Rows are removed before finish, so onPause finds no conversation row and skips its
            // write.
            deleteRecordFromConversationsAndChatTable();
            if (send_mail_in_terminate) {
                // The transcript task reads uniqueChatID and deviceID from fields, so it still has
                // them after the local rows are gone.
                new BGTaskEmailReq().execute();
            }
            // The Facebook choice is read from the checkbox of the newest rating dialog.
            if (fbShareText.getTag().toString().equals("1")) {
                LiveChatWithCompany.this.shareOnFacebook();
            }

            finish();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            loadTask();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("livechat - terminate", "doInBackground");
            JSONObject parentObject;
            try {
                Charset chars = Charset.forName("UTF-8");
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                HttpParams httpParams = new BasicHttpParams();
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sslFactory, 443));
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
                HttpClient client = new DefaultHttpClient(ccm, httpParams);
                HttpPost post = new HttpPost("https://device.chatservice.example/webservices/2/closeConversation.do");
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("device", new StringBody(deviceID, chars));
                entity.addPart("conversation", new StringBody(uniqueChatID, chars));
                // rating is the string "1" to "4" set by the rating images.
                entity.addPart("rating", new StringBody(ratingGiven, chars));
                post.setEntity(entity);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                parentObject = new JSONObject(client.execute(post, responseHandler));
                status = Boolean.valueOf(parentObject.getString("success"));
                if (status) {
                    Log.i("livechat - terminate", "status = true");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Wait dialog for the close request. It cannot be cancelled, so it stays until onPostExecute
     * dismisses it.
     */
    public void loadTask() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.Wait));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    /**
     * The stored call-back number, or "" when none is set, which the phone flow treats as missing.
     */
    public String getCellNoFromSharedPrefs() {
        SharedPreferences settingSharedPref = getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
        return settingSharedPref.getString("cellNo", "");
    }

    /**
     * Unix time in whole seconds; 1234567890123 ms gives 1234567890. It is stored as the message
     * time and read back by MyAdapter.
     */
    public Long getTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Reads one position from GPSTracker and encodes it as "<[GPS:" latitude "/" longitude "]>";
     * 48.1 and 11.5 give "<[GPS:48.1/11.5]>".
     */
    public void getLocation() {
        Log.i("livechat", "getLocation - start");
        gps = new GPSTracker(this);
        if (gps.canGetLocation()) {
            Log.i("livechat", "getLocation - canGetLocation = true");
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            lat_lng = "<[GPS:" + latitude + "/" + longitude + "]>";
            Log.i("livechat", "getLocation - latitude = " + latitude + " longitude =  " + longitude);
            // A zero in either coordinate counts as no fix. Like an unavailable location, it shows
            // the settings alert instead of sending.
            if (latitude == 0 || longitude == 0) {
                Log.i("livechat", "getLocation - latitude = 0 && longitude = 0");
                gps.showSettingsAlert();
            } else {
                new BGTASKLocationSend().execute();

            }
        } else {
            Log.i("livechat", "getLocation - canGetLocation = false");
            gps.showSettingsAlert();
        }
    }

    /**
     * MyAdapter passes the result straight to base64toBitmap, so stored bytes are encoded and
     * decoded back before being turned into a bitmap.
     */
    public String byteToBase64(byte[] img) {
        return Base64.encodeToString(img, Base64.DEFAULT);
    }

    /// base 64 to bitmap
    public Bitmap base64toBitmap(String encodedImage) {
        // decodeByteArray returns null when the bytes are not a decodable image.
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Compresses at JPEG quality 100 and keeps the bytes in image_byteArray for saveUserMsg. It
     * returns the same bytes base64-encoded for the upload.
     */
    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        image_byteArray = stream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output.
        return Base64.encodeToString(image_byteArray, Base64.DEFAULT);
    }

    /**
     * Holds a row's views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView textMessage, agentName, chatTime;
        ImageView img_map_call, setImage, setReceiverImage;
        LinearLayout bubbleImg;
    }

    /**
     * Renders chat rows as bubbles. User rows are right-aligned on yellow; rows whose sender type
     * contains "server" are left-aligned on black with the agent's name.
     */
    class MyAdapter extends BaseAdapter {
        LinearLayout.LayoutParams lp1;
        LinearLayout.LayoutParams lp2, lp3, lp4;
        List<ChatInfo> chatData = new ArrayList<ChatInfo>();
        private LinearLayout ll;

        MyAdapter() {
        }

        MyAdapter(List<ChatInfo> chatRows) {
            chatData = chatRows;
        }

        /**
         * Notifies through the activity's adapter field, so it refreshes the list only when this
         * instance is the one stored there.
         */
        public void setChatData(List<ChatInfo> chatRows) {
            chatData = chatRows;
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return chatData.size();
        }

        /**
         * Items and ids are not provided; getView reads chatData by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ChatInfo chatRow = chatData.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(liveChatWithCompany).inflate(R.layout.chat_row, parent, false);
                holder.textMessage = (TextView) convertView.findViewById(R.id.chat_text);
                holder.agentName = (TextView) convertView.findViewById(R.id.agent_name);
                holder.img_map_call = (ImageView) convertView.findViewById(R.id.img_map_call);
                holder.setImage = (ImageView) convertView.findViewById(R.id.img_send);
                holder.setReceiverImage = (ImageView) convertView.findViewById(R.id.img_call);
                holder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
                holder.bubbleImg = (LinearLayout) convertView.findViewById(R.id.wrapper);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Chat time is Unix seconds as text. Rows with an empty time set no time text.
            if (!chatRow.getChatTime().equals("")) {
                holder.chatTime.setText(GetTime.getDateData(Long.valueOf(chatRow.getChatTime())));
            }
            // Layout params are rebuilt for each row. lp1 wraps content on the right and lp2 on
            // the left. lp3 is a PICTURE_DIM square and lp4 a PHONE_DIM square, both
            // right-aligned.
            lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp1.setMargins(0, 5, 5, 0);
            lp1.gravity = Gravity.RIGHT;

            lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(5, 5, 0, 0);
            lp2.gravity = Gravity.LEFT;

            lp3 = new LinearLayout.LayoutParams(PICTURE_DIM, PICTURE_DIM);
            lp3.gravity = Gravity.RIGHT;

            lp4 = new LinearLayout.LayoutParams(PHONE_DIM, PHONE_DIM);
            lp4.gravity = Gravity.RIGHT;

            ll = holder.bubbleImg;
            if (chatRow.getSenderType().equals("user")) {
                // User rows are chosen by marker text. "(Map)" shows the map icon, "(Image)" the
                // stored picture, text containing "<[TEL:" the phone icon, and anything else the
                // plain text in black.
                if (chatRow.getChatMsg().equals("(Map)")) {
                    holder.img_map_call.setVisibility(View.VISIBLE);
                    holder.setImage.setVisibility(View.GONE);
                    holder.setReceiverImage.setVisibility(View.GONE);
                    holder.img_map_call.setBackgroundResource(R.drawable.gps_map);
                    holder.bubbleImg.setBackgroundResource(R.drawable.bubble_yell);
                    holder.textMessage.setVisibility(View.GONE);
                    holder.agentName.setVisibility(View.GONE);
                    holder.chatTime.setLayoutParams(lp1);
                    ll.setLayoutParams(lp3);
                } else if (chatRow.getChatMsg().equals("(Image)")) {
                    holder.img_map_call.setVisibility(View.GONE);
                    holder.setReceiverImage.setVisibility(View.GONE);
                    holder.setImage.setVisibility(View.VISIBLE);
                    // The stored JPEG bytes are decoded and scaled to 500 by 500 pixels, then
                    // shown inside the PICTURE_DIM bubble.
                    Bitmap b2 = Bitmap.createScaledBitmap(base64toBitmap(byteToBase64(chatRow.getSendingImg())), 500, 500, true);
                    holder.setImage.setImageBitmap(b2);
                    holder.bubbleImg.setBackgroundResource(R.drawable.bubble_yell);
                    holder.textMessage.setVisibility(View.GONE);
                    holder.agentName.setVisibility(View.GONE);
                    holder.chatTime.setLayoutParams(lp1);
                    ll.setLayoutParams(lp3);

                } else if (chatRow.getChatMsg().contains("<[TEL:")) {
                    holder.setReceiverImage.setVisibility(View.VISIBLE);
                    holder.img_map_call.setVisibility(View.GONE);
                    holder.setImage.setVisibility(View.GONE);

                    holder.textMessage.setVisibility(View.GONE);
                    holder.agentName.setVisibility(View.GONE);
                    holder.bubbleImg.setBackgroundResource(R.drawable.bubble_yell);
                    holder.chatTime.setLayoutParams(lp1);
                    ll.setLayoutParams(lp4);
                } else {
                    holder.textMessage.setVisibility(View.VISIBLE);
                    holder.textMessage.setText(chatRow.getChatMsg());
                    holder.textMessage.setTextColor(Color.BLACK);
                    holder.agentName.setVisibility(View.GONE);
                    holder.setReceiverImage.setVisibility(View.GONE);
                    holder.bubbleImg.setBackgroundResource(R.drawable.bubble_yell);
                    holder.img_map_call.setLayoutParams(lp1);
                    holder.chatTime.setLayoutParams(lp1);
                    holder.img_map_call.setVisibility(View.GONE);
                    holder.setImage.setVisibility(View.GONE);
                    ll.setLayoutParams(lp1);
                }
            } else if (chatRow.getSenderType().contains("server")) {
                // Server rows render their text as HTML in white, show the agent's name and hide
                // all three icons.
                holder.textMessage.setVisibility(View.VISIBLE);
                holder.textMessage.setText(Html.fromHtml(chatRow.getChatMsg()));
                holder.textMessage.setTextColor(Color.WHITE);
                holder.agentName.setVisibility(View.VISIBLE);
                holder.agentName.setText(chatRow.getAgentName());
                holder.bubbleImg.setBackgroundResource(R.drawable.bubble_bla);
                holder.img_map_call.setLayoutParams(lp2);
                holder.chatTime.setLayoutParams(lp2);
                holder.img_map_call.setVisibility(View.GONE);
                holder.setImage.setVisibility(View.GONE);
                holder.setReceiverImage.setVisibility(View.GONE);
                ll.setLayoutParams(lp2);
            }
            Log.i("liveChat", "getView - msg: " + chatRow.getChatMsg());

            return convertView;
        }
    }
    /**
     * Shows a long toast on the application context.
     */
    public void showToast(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
    }
}
