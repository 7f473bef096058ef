/*
 * Runs a community message board screen. Background threads fetch or post JSON through a
 * JsonHelper, and each thread reports back through a main-thread Handler, which rebuilds the list,
 * shows toasts and stops the progress indicators. jArray holds the rows on screen and listItems
 * holds one placeholder per row, so the two must grow and shrink together. SORTING and LANGUAGE
 * are chosen in menu dialogs and drive the reloads. Long-pressing a row offers reply, rate or
 * profile, and the ids of rated messages are kept in default preferences across sessions. Emoticon
 * codes in some messages are drawn as images, and banner and interstitial ads are shown at set
 * points.
 */
package com.QualeNo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import eu.erikw.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own long-click listener for the list, and keeps all of the screen state in the
 * instance fields below.
 */
public class Help extends SherlockActivity implements AdapterView.OnItemLongClickListener{

    /**
     * Scratch reference reused for whichever TextView is being filled, including by the adapter's
     * getView, so no method relies on it keeping a value.
     */
    private TextView tv;
    private ProgressDialog dialog;
    private JsonHelper jh;
    /**
     * Messages on screen. Adapter position i reads entry i, while the long-click handler subtracts
     * one from the list position before indexing.
     */
    private JSONArray jArray;
    /**
     * Written by the paging thread and read by the handler only after message 3 arrives.
     */
    private JSONArray jArrayMore;
    private PullToRefreshListView listView;
    private String retcode;
    /**
     * Device identifier sent with each post. It is the telephony id when one exists, otherwise the
     * secure ANDROID_ID.
     */
    private String tmDevice = "";
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
    /**
     * Counts sends so that sendMessage can show an interstitial on every fifth one.
     */
    private int numMessages=0;
    /**
     * Value of the current vote: 1 for the first choice (useful) and 0 for the second (spam).
     */
    private int RATE;
    /**
     * Ids of messages already rated. It is used to refuse a second vote and is capped in
     * createVotingDialog.
     */
    private ArrayList<Integer> arrayRating = new ArrayList<Integer>();
    /**
     * 0 selects English and 1 selects German, matching the item indices of the language dialog.
     */
    private int LANGUAGE;
    /**
     * 0 selects newest and 1 selects best rating, matching the sort dialog indices. Index 2 opens
     * the store and is never stored here.
     */
    private int SORTING;
    private MenuItem refreshItem;
    /**
     * Stays false until the options menu exists. Until then refreshItem is null, so refresh and
     * completeRefresh must not touch it.
     */
    private boolean enableRefreshing = false;
    private SharedPreferences prefLogin;
    /**
     * Placeholder values that only give the adapter its row count. The row content comes from
     * jArray.
     */
    private ArrayList<Integer> listItems = new ArrayList<Integer>();
    /**
     * jArray index of the row picked by long-press. The OK button of the voting dialog reads it
     * later.
     */
    private int listPosition;
    private Button btnLoadMore;
    /**
     * Id of the last loaded entry. The paging thread sends it to request the next page.
     */
    private int lastId;
    private InterstitialAd interstitial;
    /**
     * Bound to the main looper and used to post displayAd after a delay.
     */
    private Handler mHandler;
    private Runnable displayAd;
    private AdView adView;
    private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Maps each emoticon pattern to a drawable. A HashMap has no fixed iteration order, so
     * addSmiles settles overlapping codes such as ":(" and ":((" by span checks instead of by
     * order.
     */
    private static final Map<Pattern, Integer> smilies = new HashMap<Pattern, Integer>();
    static {
        // Each code is quoted by addPattern, so characters such as "(", ")" and "^" match
        // literally and not as regex syntax.
        addPattern(smilies, ":)", R.drawable.smile);
        addPattern(smilies, ":=)", R.drawable.smile);
        addPattern(smilies, ":-)", R.drawable.smile);
        addPattern(smilies, ":(", R.drawable.sad);
        addPattern(smilies, ":=(", R.drawable.sad);
        addPattern(smilies, ":-(", R.drawable.sad);
        addPattern(smilies, "(down)", R.drawable.bad);
        addPattern(smilies, "(up)", R.drawable.good);
        addPattern(smilies, "(beer)", R.drawable.beer);
        addPattern(smilies, "(hi)", R.drawable.bye);
        addPattern(smilies, "(^)", R.drawable.cake);
        addPattern(smilies, "(clap)", R.drawable.clap);
        addPattern(smilies, "(cup)", R.drawable.coffee);
        addPattern(smilies, "8)", R.drawable.cool);
        addPattern(smilies, "B)", R.drawable.cool);
        addPattern(smilies, "(cowboy)", R.drawable.cowboy);
        addPattern(smilies, ";(", R.drawable.crying);
        addPattern(smilies, "(dance)", R.drawable.dance);
        addPattern(smilies, ":((", R.drawable.disapointed);
        addPattern(smilies, "(doc)", R.drawable.doctor);
        addPattern(smilies, "(tv)", R.drawable.tv);
        addPattern(smilies, "(turtle)", R.drawable.turtle);
        addPattern(smilies, "(h5)", R.drawable.highfive);
        addPattern(smilies, "(inlove)", R.drawable.inlove);
        addPattern(smilies, "<3", R.drawable.love);
        addPattern(smilies, "(party)", R.drawable.party);
        addPattern(smilies, "(pray)", R.drawable.pray);
        addPattern(smilies, "(rain)", R.drawable.rain);
        addPattern(smilies, "^O^", R.drawable.rotfl);
        addPattern(smilies, ":@", R.drawable.angry);
        addPattern(smilies, "x(", R.drawable.angry);
        addPattern(smilies, "x-(", R.drawable.angry);
        addPattern(smilies, ":O", R.drawable.shock);
        addPattern(smilies, ":0", R.drawable.shock);
        addPattern(smilies, "(worship)", R.drawable.worship);
        addPattern(smilies, "(cig)", R.drawable.sigarette);
        addPattern(smilies, "I-)", R.drawable.sleepy);
        addPattern(smilies, "(angel)", R.drawable.angel);
        addPattern(smilies, "(snail)", R.drawable.snail);
        addPattern(smilies, "(soldier)", R.drawable.soldier);
        addPattern(smilies, "(ball)", R.drawable.soccerball);
        addPattern(smilies, "(isle)", R.drawable.island);
        addPattern(smilies, ";)", R.drawable.wink);
        addPattern(smilies, "(devil)", R.drawable.devil);
        addPattern(smilies, "(brb)", R.drawable.brb);
        addPattern(smilies, "(drink)", R.drawable.drink);
        addPattern(smilies, "(ghost)", R.drawable.ghost);
        addPattern(smilies, "(?)", R.drawable.question);
        addPattern(smilies, "(cat)", R.drawable.cat);
        addPattern(smilies, "(staystrong)", R.drawable.staystrong);
    }
    /**
     * The banner view is only built above FROYO, so the same version check guards every use of
     * adView.
     */
    @Override
    public void onPause() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Resumes the banner after the activity's own resume, the reverse of the order used in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            adView.resume();
        }
    }

    /**
     * Releases the banner before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            adView.destroy();
        }
        super.onDestroy();
    }
    /**
     * Keeps the refresh item so loads can spin it. Loads started in onCreate run before this
     * method, so they skip refresh().
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        refreshItem = menu.findItem(R.id.menu_refresh);
        enableRefreshing  = true;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every branch still falls through to the superclass call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Keeps the item that was tapped and reloads with the current sort and language.
            case R.id.menu_refresh:
                refreshItem = item;
                enableRefreshing  = true;
                threadLoadingJson(SORTING,LANGUAGE);
                break;
            case R.id.menu_sort:
                // The current SORTING is passed as the checked index, so the dialog opens with the
                // active choice selected.
                final CharSequence[] bullets = {getString(R.string.newest), getString(R.string.best_rating), "@me (only PRO version)"};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Set the dialog title
                builder.setTitle(getString(R.string.sortMessages))
                        .setPositiveButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setSingleChoiceItems(bullets, SORTING, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Choosing the option that is already active only closes the
                                // dialog, with no reload.
                                if (SORTING==item) dialog.cancel();
                                else {
                                    if(item==0){
                                        tv = (TextView) findViewById(R.id.tv_sorting);
                                        tv.setText(getString(R.string.newest_title));
                                        SORTING = 0;
                                        threadLoadingJson(0,LANGUAGE);
                                    }else if(item==1){
                                        tv = (TextView) findViewById(R.id.tv_sorting);
                                        tv.setText(getString(R.string.best_rating_title));
                                        SORTING = 1;
                                        threadLoadingJson(SORTING,LANGUAGE);
                                    }else if(item==2){
                                        Uri uri = Uri.parse("market://details?id=com.QualeNo.gold");
                                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                        try {
                                            startActivity(goToMarket);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(getApplicationContext(), R.string.market_not_installed, Toast.LENGTH_LONG).show();
                                        }
                                    }dialog.cancel();}
                            }
                        });
                builder.show();
                break;
            case R.id.menu_edit:
                // Passes the current language to the TopUsers screen.
                Intent i = new Intent(getApplicationContext(), TopUsers.class);
                i.putExtra("language", LANGUAGE);
                startActivity(i);
                break;
            case R.id.menu_language:
                // The item index doubles as the LANGUAGE value, and picking the current one only
                // closes the dialog.
                final CharSequence [] points = {getString(R.string.english_sort),getString(R.string.german_sort)};
                AlertDialog.Builder builderRating = new AlertDialog.Builder(this);
                builderRating.setTitle(getString(R.string.choose_language))
                        .setPositiveButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setSingleChoiceItems(points, LANGUAGE, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (LANGUAGE==item) dialog.cancel();
                                else {
                                    if(item==0){
                                        tv = (TextView) findViewById(R.id.tv_language);
                                        tv.setText(getString(R.string.english));
                                        LANGUAGE = 0;
                                        threadLoadingJson(SORTING,LANGUAGE);
                                    }else if(item==1){
                                        tv = (TextView) findViewById(R.id.tv_language);
                                        tv.setText(getString(R.string.german));
                                        LANGUAGE = 1;
                                        threadLoadingJson(SORTING,LANGUAGE);
                                    }dialog.cancel();}
                            }
                        });
                builderRating.show();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created on the main thread, so handleMessage runs there while the worker threads only send
     * codes. 0 carries a full load, which becomes jArray here (null means failure), 1 means a post
     * result is in retcode, 2 means a rating was sent, and 3 means a further page is in jArrayMore.
     */
    private Handler handler = new Handler(){

        public void handleMessage(Message msg) {
            switch (msg.what){

                // Reply to a full load. The object in the message becomes jArray, and null means
                // the fetch failed.
                case 0:
                    jArray = (JSONArray) msg.obj;
                    if(jArray == null){
                        // On failure the footer is removed and the adapter is cleared, so Load
                        // More is not offered over an empty list.
                        if (listView.getFooterViewsCount() > 0) {
                            listView.removeFooterView(btnLoadMore);
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
                        // The dialog can already be null, for example after a pull-to-refresh, so
                        // the exception is swallowed.
                        try {
                            dialog.dismiss();
                            dialog=null;
                        } catch(Exception e) {}
                        listView.onRefreshComplete();
                        completeRefresh();
                        listView.setAdapter(null);

                    }else{
                        // Paging applies only to newest order. The footer count check keeps the
                        // button from being added twice.
                        if(SORTING==0){
                            if (listView.getFooterViewsCount() < 1) {
                                listView.addFooterView(btnLoadMore);
                            }}else if(listView.getFooterViewsCount() > 0){
                            listView.removeFooterView(btnLoadMore);
                        }
                        // Rebuilds the placeholders so the adapter's count equals jArray.length().
                        // getView indexes jArray by position, so a mismatch would read missing
                        // entries.
                        listItems.clear();
                        for(int i=0;i<jArray.length();i++){
                            listItems.add(1);
                        }
                        listView.setAdapter(new IconicAdapter(Help.this));
                        // An empty array makes getJSONObject(0) throw, which leaves newId at 0,
                        // and then nothing is written to the "msgid" preference.
                        int newId=0;
                        try {
                            newId = jArray.getJSONObject(0).getInt("id");
                        } catch (JSONException e) {
                        }
                        if(newId!=0){
                            SharedPreferences prefMsgid = getSharedPreferences("msgid", Context.MODE_PRIVATE);
                            prefMsgid.edit().putInt("msgid", newId).commit();
                        }try {
                            dialog.dismiss();
                            dialog=null;
                        } catch(Exception e) {}
                        listView.onRefreshComplete();
                        completeRefresh();}
                    break;

                // Reply to a post. The dialog was shown by threadPostJson.
                case 1:
                    try {
                        dialog.dismiss();
                        dialog=null;
                    } catch(Exception e) {}
                    // The empty string set before the call means no answer, and codes "4", "3" and
                    // "2" produce account errors; all of them keep the input. Any other value takes
                    // the success path: it clears the input, hides the keyboard and reloads the list.
                    if(retcode.equals(""))Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
                    else if(retcode.equals("4"))Toast.makeText(getApplicationContext(), getString(R.string.profile_activateAcc), Toast.LENGTH_LONG).show();
                    else if(retcode.equals("3"))Toast.makeText(getApplicationContext(), getString(R.string.profile_wrongPass), Toast.LENGTH_LONG).show();
                    else if(retcode.equals("2"))Toast.makeText(getApplicationContext(), getString(R.string.profile_noAcc), Toast.LENGTH_LONG).show();
                    else{
                        EditText tip = (EditText) findViewById(R.id.textInput);
                        tip.setText("");
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(tip.getWindowToken(), 0);
                        threadLoadingJson(SORTING,LANGUAGE);
                    }
                    break;

                // Reply to a rating. setRating failures are swallowed in the thread, so the
                // thank-you toast appears after every attempt.
                case 2:
                    try {
                        dialog.dismiss();
                        dialog=null;
                    } catch(Exception e) {}
                    Toast.makeText(getApplicationContext(), getString(R.string.thx4voting), Toast.LENGTH_LONG).show();
                    break;

                // Reply to a page request. A null jArrayMore leaves the current rows in place.
                case 3:
                    if(jArrayMore==null){
                        Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_LONG).show();
                        listView.onRefreshComplete();
                        completeRefresh();
                    }else{
                        // The old length becomes the index of the first new row. For example, 20
                        // shown rows plus 10 fetched give 30 rows, and the list scrolls to row 20.
                        int where = jArray.length();
                        // Placeholders are added before the arrays are merged, so both reach the
                        // combined length.
                        for(int i=0;i<jArrayMore.length();i++){
                            listItems.add(1);
                        }
                        try {
                            jArray = concatArray(jArray, jArrayMore);
                        } catch (JSONException e) {
                        }
                        // A new adapter is set rather than notifying the old one, which resets the
                        // scroll position; setSelection then restores it.
                        listView.setAdapter(new IconicAdapter(Help.this));
                        listView.setSelection(where);
                        listView.onRefreshComplete();
                        completeRefresh();
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Saves the rated ids each time the screen stops, so a vote survives the process being killed.
     */
    @Override
    public void onStop() {
        super.onStop();
        setIntegerArrayPref(this, arrayRating);
    }

    /**
     * Used for the first load and again after each close, so an interstitial is usually ready when
     * displayAd runs.
     */
    void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_layout);

        final ActionBar mSupportActionBar = getSupportActionBar();
        mSupportActionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(" Community");

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // Starts loading the next interstitial as soon as one is closed.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });

        mHandler = new Handler(Looper.getMainLooper());
        // Posted with various delays from several places. It shows the interstitial only if one
        // has finished loading, and otherwise does nothing.
        displayAd = new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                });

            }
        };
        // Begin loading your interstitial.
        loadAd();

        // Built in code and attached or removed as the list footer by the handler, depending on
        // the sort order.
        btnLoadMore = new Button(this);
        btnLoadMore.setText("Load More");
        tmDevice = "0";

        // Uses the telephony device id when available and otherwise falls back to
        // Settings.Secure.ANDROID_ID.
        TelephonyManager mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephony.getDeviceId() != null){
            tmDevice = mTelephony.getDeviceId();
        }else{
            tmDevice = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        prefLogin = getSharedPreferences("login", Context.MODE_PRIVATE);

        // The banner is built, added to the layout and requested only on this version range, which
        // matches the checks in the lifecycle methods.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
            adView = new AdView(this);
            adView.setAdUnitId(MY_AD_UNIT_ID);
            adView.setAdSize(AdSize.SMART_BANNER);
            // Add the AdView to the view hierarchy. The view will have no size
            // until the ad is loaded.
            LinearLayout layout = (LinearLayout)findViewById(R.id.help);
            layout.addView(adView);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
        // Picks the initial language by comparing the device language's display name, and updates
        // the language label to match.
        if (Locale.getDefault().getDisplayLanguage().equals("Deutsch")){
            LANGUAGE = 1;
            tv = (TextView) findViewById(R.id.tv_language);
            tv.setText(getString(R.string.german));
        }else {
            LANGUAGE = 0;
            tv = (TextView) findViewById(R.id.tv_language);
            tv.setText(getString(R.string.english));
        }

        // A "share" extra prefills the input, and the cursor moves to its end. The extra is read
        // whenever the intent has any extras.
        if(getIntent().getExtras()!=null){
            String share = getIntent().getStringExtra("share");
            if(!share.equals("")){
                EditText et = (EditText) findViewById(R.id.textInput);
                et.setText(share);
                et.setSelection(et.getText().length());}
        }
        ImageButton sendBtn = (ImageButton) findViewById(R.id.sendMessage);

        // Logged-in users post under their account name, and others under the stored nickname. An
        // empty name opens the nickname dialog, which sends the message itself.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name;
                if (prefLogin.getBoolean("login", false))name = prefLogin.getString("user","");
                else{
                    SharedPreferences prefNick = getSharedPreferences("nickname", Context.MODE_PRIVATE);
                    name = prefNick.getString("nickname", "");
                }
                if(name.equals(""))createNicknameDialog();
                else sendMessage(name);
            }
        });

        // Requests the next page and tries to show an interstitial half a second later.
        btnLoadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                threadLoadingMore(SORTING,LANGUAGE);
                mHandler.postDelayed(displayAd, 500);

            }
        });
        // Rating
        arrayRating = getIntegerArrayPref(this);

        SORTING = 0;
        listView = (PullToRefreshListView)findViewById(R.id.pull_to_refresh_listview);
        // Pull-to-refresh reloads with the current choices, and the handler calls
        // onRefreshComplete when the reply arrives.
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
               threadLoadingJson(SORTING,LANGUAGE);
            }
        });
        listView.setOnItemLongClickListener(this);

        jh = new JsonHelper();
        // A spinner is shown for the first load and dismissed by handler case 0, whether the load
        // succeeded or failed.
        dialog = ProgressDialog.show(this, "",getString(R.string.loading), true);
        dialog.setCancelable(true);
        threadLoadingJson(0,LANGUAGE);
    }

    /**
     * Builds a menu for the pressed row: reply (0), rate (1) and, for pro authors only, profile
     * (2). The list position minus one gives the jArray index, and returning true consumes the
     * long press.
     */
    public boolean onItemLongClick(AdapterView<?> parentview, View childview, final int position, long id) {

        JSONObject json_data = null;
        try {
            json_data = jArray.getJSONObject(position-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int pro = 0;
        try {
            pro=json_data.getInt("pro");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CharSequence [] items;
        if(pro==1) {
            items = new CharSequence[]{getString(R.string.reply), getString(R.string.rate), getString(R.string.profile_profile)};
        }else items = new CharSequence[] {getString(R.string.reply), getString(R.string.rate)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Rating is refused locally when the id is already in arrayRating. Otherwise the
                // voting dialog opens and reads listPosition.
                if (whichButton == 1){
                    listPosition = position-1;
                    JSONObject json_data = null;
                    int id = 0;
                    try {
                        json_data = jArray.getJSONObject(listPosition);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        id=json_data.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(arrayRating.contains(id))Toast.makeText(getApplicationContext(), getString(R.string.already_voted), Toast.LENGTH_LONG).show();
                    else createVotingDialog();
                }else if(whichButton == 0){
                    listPosition = position-1;
                    String nickname = "";
                    JSONObject json_data = null;
                    try {
                        json_data = jArray.getJSONObject(listPosition);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }try {
                        nickname=json_data.getString("username");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EditText inputField = (EditText) findViewById(R.id.textInput);
                    // Appends an "@name " mention and moves the cursor to the end, so earlier text
                    // in the input is kept.
                    inputField.append("@"+nickname+" ");
                    inputField.setSelection(inputField.getText().length());
                }else if(whichButton == 2){
                    listPosition = position-1;
                    // Queues the interstitial before opening the author's profile with the current
                    // language.
                    mHandler.postDelayed(displayAd, 1);
                    String nickname = "";
                    JSONObject json_data = null;
                    try {
                        json_data = jArray.getJSONObject(listPosition);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }try {
                        nickname=json_data.getString("username");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent i1 = new Intent(getApplicationContext(),UserProfile.class);
                    i1.putExtra("username", nickname);
                    i1.putExtra("language", LANGUAGE);
                    startActivity(i1);
                }
            }
        });
        builder.show();
        return true;
    }

    /**
     * Voting dialog. OK stays disabled until an option is picked, so RATE always holds a choice
     * made in this dialog when OK is pressed.
     */
    void createVotingDialog (){
        final CharSequence [] points = {getString(R.string.useful), getString(R.string.spam)};
        AlertDialog.Builder builderRating = new AlertDialog.Builder(this);

        builderRating.setTitle(getString(R.string.rateComment))
                .setNegativeButton(getString(R.string.abort), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    } })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        JSONObject json_data = null;
                        int id1=0;
                        try {
                            json_data = jArray.getJSONObject(listPosition);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            id1=json_data.getInt("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The id is recorded before the request is sent, so a failed upload still
                        // counts as voted.
                        arrayRating.add(id1);
                        // Past 50 entries, the 20 oldest are dropped. For example, 51 ids shrink
                        // to 31, so only recent votes are remembered.
                        if(arrayRating.size()>50) arrayRating.subList(0, 20).clear();
                        threadPostRating(RATE,id1);

                    } })
                .setSingleChoiceItems(points, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                        if(item==0){
                            RATE = 1;
                        }else if(item==1){
                            RATE = 0;
                        }}
                });
        AlertDialog dialog =builderRating.create();
        dialog.show();
        // Called after show() because the dialog's buttons exist only once it is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Fetches the page that follows the last shown entry. The page is always the one after the id
     * at the end of jArray.
     */
    void threadLoadingMore(final int sorting, final int language){
        if(!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.failureInternet), Toast.LENGTH_LONG).show();
            try {
                dialog.dismiss();
                dialog=null;
            } catch(Exception e) {}
        }else{
            // Only the menu spinner runs here. The handler's case 3 stops it.
            if(enableRefreshing)refresh();
            JSONObject json_data = null;
            try {
                json_data = jArray.getJSONObject(jArray.length()-1);
            } catch (JSONException e) {
            }
            // Reset before reading, so a failed lookup sends 0 and not a stale id.
            lastId=0;
            try {
                lastId=json_data.getInt("id");
            } catch (JSONException e) {
            }
            new Thread(){
                public void run() {
                    // Stays null when the request fails, so no earlier page is appended again.
                    jArrayMore = null;
                    try {
                        // The user name is sent only when logged in. Otherwise an empty name is
                        // passed.
                        if (prefLogin.getBoolean("login", false))jArrayMore = jh.getMore(sorting,language, prefLogin.getString("user",""),lastId);
                        else jArrayMore = jh.getMore(sorting,language,"",lastId);
                    }catch(Exception e) {
                    }
                    handler.sendEmptyMessage(3);
                }
            }.start();}
    }

    /**
     * Reloads the whole list. It shows no dialog itself; the caller shows one when needed, as
     * onCreate does.
     */
    void threadLoadingJson(final int sorting, final int language){
        if(!isNetworkAvailable()) Toast.makeText(getApplicationContext(), getString(R.string.failureInternet), Toast.LENGTH_LONG).show();
        else{
            if(enableRefreshing)refresh();
            new Thread(){
                public void run() {
                    JSONArray result = null;
                    try {
                        result = jh.getJson(sorting,language);
                    }catch(Exception e) {
                    }
                    // The message is sent whether or not getJson threw, so the handler runs and
                    // closes the spinner and refresh state either way. It carries the result, so
                    // the shown rows keep reading the old jArray until then.
                    handler.obtainMessage(0, result).sendToTarget();
                }
            }.start();}
    }

    /**
     * Sends a vote in the background behind a cancelable spinner, and handler case 2 closes it.
     */
    void threadPostRating(final int rating, final int id) {
        if(!isNetworkAvailable()) Toast.makeText(getApplicationContext(), getString(R.string.failureInternet), Toast.LENGTH_LONG).show();
        else{
            dialog = ProgressDialog.show(this, "",getString(R.string.uploading_rating), true);
            dialog.setCancelable(true);
            new Thread(){
                public void run() {
                    try {
                        jh.setRating(RATE,id);
                    }catch(Exception e) {
                    }
                    handler.sendEmptyMessage(2);
                }
            }.start();}
    }

    /**
     * Posts a message. The stored password goes with it only when logged in, and the device id is
     * sent every time.
     */
    void threadPostJson(final String username, final String message, final int language) {
        if(!isNetworkAvailable()) Toast.makeText(getApplicationContext(), getString(R.string.failureInternet), Toast.LENGTH_LONG).show();
        else{
            dialog = ProgressDialog.show(this, "",
                    " Loading. Please wait ... ", true);
            dialog.setCancelable(true);
            new Thread(){
                public void run() {
                    try {
                        retcode = "";
                        if (prefLogin.getBoolean("login", false))retcode = jh.setJson(username, message,language,tmDevice,prefLogin.getString("pass",""));
                        else  retcode = jh.setJson(username, message,language,tmDevice,"");
                    }catch(Exception e) {
                    }
                    handler.sendEmptyMessage(1);
                }
            }.start();}
    }
    /**
     * Its count comes from listItems, while each row's content comes from jArray at the same
     * position.
     */
    class IconicAdapter extends ArrayAdapter<Integer> {
        Activity context;

        IconicAdapter(Activity context) {
            super(context, R.layout.message_layout, listItems);
            this.context = context;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so no state carries over from a previously
            // shown row.
            View row = inflater.inflate(R.layout.message_layout, null);

            JSONObject json_data = null;
            try {
                json_data = jArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try{
                tv = (TextView)row.findViewById(R.id.username);
                tv.setText(json_data.getString("username"));
                // Names of pro authors are drawn in a tinted color. Other names keep the layout's
                // color.
                if(json_data.getInt("pro")==1)tv.setTextColor(Color.parseColor("#b8ffe656"));
                tv = (TextView)row.findViewById(R.id.message);
                // Only messages with full == 1 get the marker icon and emoticon images. Others
                // show plain text.
                if(json_data.getInt("full")==1){
                    ImageView icon1 = (ImageView)row.findViewById(R.id.iv_full);
                    icon1.setVisibility(View.VISIBLE);
                    tv.setText(getSmiledText(Help.this, json_data.getString("text")));
                }else tv.setText(json_data.getString("text"));

                String date = json_data.getString("date");
                tv = (TextView)row.findViewById(R.id.date);
                tv.setText(convertToLocalTime(date));
                tv = (TextView)row.findViewById(R.id.tv_thumpUP);
                tv.setText(""+json_data.getInt("up"));

            }catch (JSONException e){
                e.printStackTrace();
            }
            return(row);
        }
    }

    /**
     * Reads a UTC "yyyy-MM-dd HH:mm:ss" string and formats it in the device's default zone as "d
     * MMM, HH:mm". For example, 23:30 UTC in a zone two hours ahead shows as 01:30 on the next
     * day. Unparseable input yields an empty string.
     */
    public static String convertToLocalTime(String UTCtime) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            date = df.parse(UTCtime);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        SimpleDateFormat df1 = new SimpleDateFormat("d MMM");
        SimpleDateFormat timeStringPart = new SimpleDateFormat("HH:mm");

        return df1.format(date)+", "+timeStringPart.format(date).toLowerCase();
    }

    /**
     * Reports only that some active network exists, not that it can reach the server. Every loader
     * checks it before starting a thread.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
    /**
     * Rejects an empty input with a toast. Otherwise it posts the trimmed text under the trimmed
     * name.
     */
    private void sendMessage(String name){
        EditText tip = (EditText) findViewById(R.id.textInput);
        if(tip.getText().toString().equals(""))Toast.makeText(getApplicationContext(), getString(R.string.enter_message), Toast.LENGTH_LONG).show();
        else{
            threadPostJson(name.trim(), tip.getText().toString().trim(),LANGUAGE);
            // The check runs before the increment, so counts 0, 5, 10 and so on schedule the
            // interstitial, meaning sends 1, 6 and 11.
            if(numMessages++%5==0)mHandler.postDelayed(displayAd, 400);}
    }

    /**
     * Saves the trimmed nickname for later sends, then sends and closes the dialog unless the
     * field is empty.
     */
    private void createNicknameDialog(){
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.warning));
        dialog.setContentView(R.layout.tip_layout);
        dialog.setCancelable(true);

        Button button = (Button) dialog.findViewById(R.id.ok_btn);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText username = (EditText) dialog.findViewById(R.id.username);
                SharedPreferences prefNick = getSharedPreferences("nickname", Context.MODE_PRIVATE);
                prefNick.edit().putString("nickname", username.getText().toString().trim()).commit();
                if(username.getText().toString().equals(""))Toast.makeText(getApplicationContext(), getString(R.string.enter_name), Toast.LENGTH_LONG).show();
                else{
                    sendMessage(username.getText().toString().trim());
                    dialog.dismiss();
                }

            }
        });
        dialog.show();
    }

    /**
     * Stores the ids as a JSON array string under "Rating". An empty list stores null, which
     * getIntegerArrayPref reads back as an empty list.
     */
    public static void setIntegerArrayPref (Context context, ArrayList<Integer> values) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray a = new JSONArray();

        for ( int i = 0; i < values.size (); i++ ) {
            a.put( values.get (i));

        }
        if (!values.isEmpty ()) {
            editor.putString ("Rating", a.toString ());
        }
        else editor.putString ("Rating", null);

        editor.commit ();
    }

    /**
     * Rebuilds the list from the stored JSON. optInt turns non-numeric entries into 0, and
     * malformed JSON leaves whatever was read before the error.
     */
    public static ArrayList<Integer> getIntegerArrayPref (Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences (context).getString ("Rating", null);
        ArrayList<Integer> ids = new ArrayList <Integer> ();
        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for ( int i = 0; i < a.length (); i++ ) {
                    Integer id = a.optInt (i);
                    ids.add (id);
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
        return ids;
    }

    /**
     * Replaces the refresh item's view with an endlessly rotating image. Callers check
     * enableRefreshing first because refreshItem is null until the menu exists.
     */
    public void refresh() {
        ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.refresh_action_view, null);

        Animation rotation = AnimationUtils.loadAnimation(getApplication(),R.anim.clockwise_refresh);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        refreshItem.setActionView(iv);
    }

    /**
     * Stops the rotation and restores the normal icon. The null check makes repeated calls
     * harmless.
     */
    public void completeRefresh() {
        if (enableRefreshing) {
            if (refreshItem.getActionView() != null) {
                refreshItem.getActionView().clearAnimation();
                refreshItem.setActionView(null);
            }
        }
    }

    /**
     * Wraps the text in a new Spannable and adds emoticon images to it, leaving the original
     * CharSequence untouched.
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable);
        return spannable;
    }

    private static void addPattern(Map<Pattern, Integer> map, String smile,
                                   int resource) {
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }
    /**
     * Returns a new array with arr1's entries followed by arr2's, leaving both inputs unchanged.
     */
    private JSONArray concatArray(JSONArray arr1, JSONArray arr2)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr1.length(); i++) {
            result.put(arr1.get(i));
        }
        for (int i = 0; i < arr2.length(); i++) {
            result.put(arr2.get(i));
        }
        return result;
    }
    /**
     * Marks each code match with an ImageSpan. Spans that lie wholly inside a match are replaced,
     * and a span that only overlaps it blocks the match. For example, in ":((" a ":(" span over
     * the first two characters is replaced by the ":((" image, and if ":((" ran first, the later
     * ":(" match is skipped. The longer code wins in either order, and the return value says
     * whether any span was set.
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Integer> entry : smilies.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    spannable.setSpan(new ImageSpan(context, entry.getValue().intValue()),
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChanges;
    }
}
