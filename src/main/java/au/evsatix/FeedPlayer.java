package au.evsatix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.QuariRel.QuariRelManager;
import au.obritor.FeedItem;
import au.obritor.onTTSFinishListener;
import au.zennenex.PreferencesAct;
import au.valvolia.PlayService;
import au.beldelix.Features;
import au.beldelix.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads feed items aloud through the bound PlayService, one item after another, showing each
 * item's header, images and read or starred state.
 */
public class FeedPlayer extends Activity implements AudioManager.OnAudioFocusChangeListener{
		 	                     			
	//GUI ELEMENTS
	private Button play;	
	private Button pause;
	private Button back;
	private Button forth;	
	private ImageView player_header_icon;
	private TextView item_title;
	private TextView feed_name;
	private ImageView image_back;
	private ImageView load_image_symbol;
	private LinearLayout starred_container;
	private LinearLayout read_container;
	private ImageView starred_image;
	private ImageView read_image;
	private ViewPager vpager;
	private VPAdapter vpadapter;
	private Button starred;
	private TextView items_num_text;
	
	private AudioManager am;	
	private int audioFocus;
	private SharedPreferences sp;
	private QuariRelLoader loadTask;
	private LastConfiguration lc;	
	private String defLang;
	public static PlayService playService;
	
	private String feed_id;
	private String feed_title;
	private Boolean hasIcon;
	private Boolean read_full_init;
	private Boolean full_load;
	
	private int loadedImages;
	private int totalImages;
	private int totalToLoad;
	private int totalItems;
	private int currentItem;
	private int full_load_retry;
	private Boolean isPlaying;
	private Boolean pushedButton;
	protected Boolean isLoading;
	public static boolean bound = false;
	private Bitmap bm;
	private LoadImages li;
	private MarkAsRead read_task;
	private MarkAsStarred starred_task;
	
	private ProgressDialog fg_dialog;	
	private int totalItems_from_feed;
	private Handler mHandler;
	
	public ArrayList<FeedItem> newsList;
	public ArrayList<String> image_sources;
	private ArrayList<Bitmap> images_data;
		
	//CONSTANTS 
	static final int STOP_STREAM = 1;
	static final int PREFS_CHECKCODE = 1;	
	static final int UTTERANCE_FINISHED = 0;	
	static final int FINAL_SPEECH = 2;
	
	//STATIC PATHS
	public static final String _PATH = "/data/data/au.evsatix/feedImages/";
		
	//SERVICE BINDING
    private final ServiceConnection connection = new ServiceConnection() {
    	@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service reference is static and shared by every instance of the player.
			PlayService.PlayServiceBinder binder = (PlayService.PlayServiceBinder) service;
			playService = binder.getService();
		    bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			bound = false;
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		//MAIN VIEW
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player);
		
		//If the player is being used in a large device, we just ignore the orientation.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//MAIN HANDLER
		mHandler = new Handler();
		
		//INSTANTIATE SAVED PREFERENCES
		sp = PreferenceManager.getDefaultSharedPreferences(this);	
		
		//RETRIEVE UI ELEMENTS
        play = findViewById(R.id.c_play_button);
        pause = findViewById(R.id.c_pause_button); 
        back = findViewById(R.id.c_back_button);
        forth = findViewById(R.id.c_forth_button);                   
        // pause stays hidden until playback starts
        pause.setVisibility(View.GONE);
        starred_container = findViewById(R.id.starred_container);
        starred_image = findViewById(R.id.starred_image);
        read_image = findViewById(R.id.read_image);
        read_container = findViewById(R.id.read_container);
        feed_name = findViewById(R.id.feed_name);
        item_title = findViewById(R.id.item_title);
        player_header_icon = findViewById(R.id.player_icon_image);
        load_image_symbol = findViewById(R.id.image_loading);
        image_back = findViewById(R.id.image_back);
        starred = findViewById(R.id.star_button);
    	starred.setEnabled(false);
    	items_num_text = findViewById(R.id.currenTotal);        
        
        if(!getIntent().getBooleanExtra("fromService", false)){        	   		
	    	feed_id = getIntent().getStringExtra("selection");
	    	hasIcon = getIntent().getBooleanExtra("hasIcon", false);
	    	defLang = sp.getString(feed_id, "");
	    	// 1000 is used when the caller gives no total.
	    	totalItems_from_feed = getIntent().getIntExtra("total_items",1000);	        
        }  
        
        //Here we get the title corresponding to the current id.
        feed_title = Features.getFeedTitle(feed_id);  
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);              
        createSlides();
        setVars();
        setPrefs();    
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // newsList is non-null here only when restored from a retained configuration, which avoids
        // reloading after rotation.
        if(newsList==null){
        	newsList = new ArrayList<FeedItem>();    		
			loadTask = new QuariRelLoader(this);
			loadTask.execute(feed_id);
        }else{
        	// A retained load still in progress gets a new dialog, since the old one belonged to
        	// the destroyed window.
        	if(isLoading){
        		fg_dialog = ProgressDialog.show(this,"",getString(R.string.loading_items));            	
        	}
        }        
    }
    
    private void setPrefs(){
    	Features.setLimitLoad(sp.getBoolean("limitLoad", true));
    	Features.setMarkRead(sp.getBoolean("markRead", false));
    	Features.setReadFull(sp.getBoolean("readContent", true));
    	Features.setLoadImages(sp.getBoolean("loadImages", true));
    }
    
    //Checks the number of items that should be loaded.    
    private void setTotalToLoad(){
    	//If there's no limit, it loads all of them.
    	if(!Features.getLimitLoad())
    		this.totalToLoad = totalItems_from_feed;
    	else{
    		//If there's a limit, it first checks if it with images or not and sets the initial load.
    		if(read_full_init)
    			this.totalToLoad = Features._FULL_READING_MAX> totalItems_from_feed?totalItems_from_feed:Features._FULL_READING_MAX;  
    		else 
    			this.totalToLoad = Features._MAX_RETRIEVABLE_FEEDS > totalItems_from_feed?totalItems_from_feed:Features._MAX_RETRIEVABLE_FEEDS; 
    	}
    }
    
    private void createSlides(){   
    	vpadapter = new VPAdapter();
        vpager = findViewById(R.id.image_pager);
        vpager.setAdapter(vpadapter);
    }
    
    private void setVars(){
    	play.setEnabled(true);
    	read_full_init = Features.getReadFull();
    	resetIndicators();
    	// With the limit on and 350 items in the feed, this gives 100 (full reading) or 200 (text
    	// only); a feed of 40 gives 40.
    	setTotalToLoad();
        isLoading = false;
        full_load = false;
        full_load_retry = 0;
        totalItems = 0;
        currentItem = 0;
        isPlaying = false;
        pushedButton  = false;

        lc = (LastConfiguration) getLastNonConfigurationInstance();  
        
        if(lc!=null){
        	// The running loader is attached to this new instance, so its remaining items land in
        	// the restored list.
        	loadTask = lc.loader;
        	loadTask.attach(this);
        	isLoading = lc._isLoading;
        	full_load = lc._full_load;
        	full_load_retry = lc._full_load_retry;
        	totalItems = lc._totalItems;
        	newsList = lc.items;
        	currentItem = lc._currentItem;
        	pushedButton = lc._pushedButton;
        	images_data = lc._images_data;
        	feed_id =  lc._feed_id;
        	hasIcon = lc._hasIcon;
        	totalToLoad = lc._totalToLoad;
    	 	// The screen is rebuilt only if loading has finished; otherwise onCreate shows the
    	 	// loading dialog again.
    	 	if(!isLoading){
        		checkBackForth(true);
    	 		setHeaderInfo(newsList.get(currentItem),true);
    	 		resetIndicators();
    	 		setIndicators();
    	 		// The image count is recomputed from the retained bitmaps; the placeholder is
    	 		// hidden if any exist.
    	 		loadedImages = images_data.size();
    	 		if(loadedImages>0)
    	 			image_back.setVisibility(View.INVISIBLE);
    	 		vpadapter.notifyDataSetChanged();
        	}
        }
    }
    
    private void playingProps(){
    	pause.setVisibility(View.VISIBLE);
        play.setVisibility(View.GONE);
        isPlaying = true;
    }
    
    private void pauseStopProps(){
    	play.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);
        isPlaying = false;
    }
        
    private void resetIndicators(){
    	// Pending read or star requests are cancelled so their results do not change the
    	// indicators of another item.
    	if(read_task!=null)
            read_task.cancel(true);
    	if(starred_task!=null)
            starred_task.cancel(true);    	
        starred_container.setVisibility(View.GONE);
        read_container.setVisibility(View.GONE);
    }
    
    private void setIndicators(){
    	if(newsList.get(currentItem).read)
    		reset_image("read",R.drawable.accept_black);
    	if(newsList.get(currentItem).starred){
    		starred.setEnabled(false);
    		reset_image("star",R.drawable.accept_black);
    	}else{
    		starred.setEnabled(true);
    	}
    }
    
    /**
     * Shows a spinning loading symbol in the indicator for a pending read or star request.
     */
    private void loading(int ind_id){
    	switch(ind_id){
    		case R.id.starred_container:
    			starred_container.setVisibility(View.VISIBLE);
    			starred_image.setImageResource(R.drawable.loading);
    	        starred_image.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anim));
    	        break;
    		case R.id.read_container:
    			read_container.setVisibility(View.VISIBLE);
    			read_image.setImageResource(R.drawable.loading);
    	        read_image.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_anim));
    	        break;
    	        
    	}
    }
    
    private void reLoadFull(){
    	// A failed full load is retried at most 3 times, each by a new loader.
    	if(full_load_retry < 3 ){
    		full_load_retry++;
			(loadTask = new QuariRelLoader(this)).execute(feed_id);
    	}else{
    		// After three failed retries the promised total shrinks to what is loaded, so the
    		// counter and the forth button match the real list.
    		totalToLoad = totalItems;
    		checkBackForth(true);
    	}        	
    }
    
    private void reset_image(String image, int id){
    	if(image.equals("read")){
    		read_container.setVisibility(View.VISIBLE);
	    	read_image.setAnimation(null);
	    	read_image.setImageResource(id);
	    	read_image.refreshDrawableState();
    	}else if (image.equals("star")){
    		starred_container.setVisibility(View.VISIBLE);
	    	starred_image.setAnimation(null);
	    	starred_image.setImageResource(id);
	    	read_image.refreshDrawableState();
    	}
    }
    
    //We check if we must perform a second bulk request, one with a initial request of a limit.
    private void checkRestLoad(){
    	if(!full_load){
    		
    		//We check with what version are we working.
    		if(read_full_init){
    			
    			//If is the instance with images we force to load more items for when the player arrives to the 50th item.
	    		if(currentItem >= Features._FULL_READING_MAX_THRESHOLD){
	    	    	 // full_load is set before the request so the second bulk load starts only
	    	    	 // once. With full reading it starts at item 30, and only when more than 50
	    	    	 // items are expected.
	    	    	 full_load = true;
	    	    	 if(Features._FULL_READING_MAX_PARTIAL<totalToLoad)
	    	    		(loadTask = new QuariRelLoader(this)).execute(feed_id);
	    		}
	    	}else if(currentItem >= Features._RETRIEVABLE_FEEDS_THRESHOLD){
	    		
	    		//If is the text only instance we force to load more items when the player arrives to the 80th item.
		       	full_load = true;
		       	// Text-only mode starts it at item 50, and only when more than 80 items are
		       	// expected.
		       	if(Features._RETRIEVABLE_FEEDS_PARTIAL<totalToLoad)
		       		(loadTask = new QuariRelLoader(this)).execute(feed_id);
		    }
    	}
    }

    
	/**
	 * Setting pushedButton keeps the stopped speech's finish from starting the next item.
	 */
	public void stop(View v){
		pauseStopProps();
		pushedButton = true;
		am.abandonAudioFocus(this);			  		
		playService.stopPlaying();    	
    }
	
    public void back(View v){
    	// Relies on the back button being disabled at the first item, so the index does not go
    	// below 0.
    	currentItem--;
    	checkBackForth(false);
    	if(isPlaying){
    		pushedButton = true;
    		managePlay();
    	}
    }
			
    public void forth(View v){    	
		currentItem++;
		checkBackForth(false);
		if(isPlaying){
			pushedButton = true;
			managePlay();
		}
    }

    public void play(View v){ 
    	//If it is not already playing we request the focus.
    	if(!isPlaying)
        	audioFocus = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);    	

        //If there is atleast one item we continue reading. Otherwise we say so.
    	if(totalItems>0){
    		readNext();
    	}else{
    		// The message is sent as a final speech, so its finish does not trigger the
    		// end-of-list message again.
    		playText(getString(R.string.no_items), defLang, true);
    		pauseStopProps();    		
    	}
    }
    
    public void starred(View v){    	
    	if(newsList.get(currentItem).getItemId()!=null){
    		starred_task = new MarkAsStarred(newsList.get(currentItem).getItemId());
    		starred_task.execute();
    	}else{
    		Toast.makeText(this, getString(R.string.item_null),Toast.LENGTH_SHORT).show();    		
    	}         		
    }
    
    private void checkBackForth(Boolean graphical){    	
    	// With no items, or one item, both buttons are disabled.
    	forth.setEnabled(currentItem<(totalItems-1));    
    	back.setEnabled(currentItem>0);	
    	setNumberText();
    	if(!graphical){
    		//The icon is reloaded on every item only for the reading list, which mixes feeds; otherwise only on the first item.
    		setHeaderInfo(newsList.get(currentItem),feed_id.equals("reading-list")||currentItem==0);
    		startImages();
        	checkRestLoad();
    		resetIndicators();
    		setIndicators();
    	}
    }
    
    /**
     * loadIcon false keeps the current icon and updates only the feed name and item title.
     */
    private void setHeaderInfo(FeedItem fi, Boolean loadIcon){
    	if(loadIcon){
        	if(Features.getFeedHasIcon(fi.getSourceFeedId())){
                // Icons are read from _PATH plus the adjusted source feed id plus ".ico".
                bm = BitmapFactory.decodeFile(_PATH+StringUtil.fixFeedIdChars(fi.getSourceFeedId())+".ico");
                player_header_icon.setImageBitmap(bm);
        	}else
        		player_header_icon.setImageResource(R.drawable.default_feed);
    	}
		feed_name.setText(Features.getFeedTitle(fi.getSourceFeedId()));
		item_title.setText(fi.getTitle());
    }
    
    private void startImages(){
    	loadedImages = 0;
		images_data = new ArrayList<Bitmap>();
    	if(newsList.get(currentItem)!=null&&newsList.get(currentItem).getImSources()!=null){
    		image_sources = newsList.get(currentItem).getImSources();    	
    		totalImages = image_sources.size();
    	}else
    		totalImages = 0;

		image_back.setVisibility(View.VISIBLE);
		// The previous item's image task is cancelled; its late bitmaps are then dropped by the
		// isCancelled checks.
		if(li!=null){
			li.cancel(true);
			load_image_symbol.setAnimation(null);
			load_image_symbol.setVisibility(View.INVISIBLE);
		}
		// Images are fetched only when full content is read, image loading is on and the item
		// lists at least one source.
		if(Features.getReadFull()&&Features.getLoadImages()&&totalImages>0){
			li = new LoadImages();
			li.execute(image_sources);
		}
    }
    
    //MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.xml.menu2, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
		case R.id.prefs:
	      Intent i = new Intent().setClass(this, PreferencesAct.class);
	      i.putExtra("origin_player",true);
	      startActivity(i);
	      return true;
      default: return super.onOptionsItemSelected(item);}
    }
    
    private void setNumberText(){
    	// The counter shows the 1-based position over the expected total, e.g. index 4 of 100
    	// gives "5/100".
    	items_num_text.setText((currentItem+1) + "/" + totalToLoad);
    }
        
    private void readNext(){
    	FeedItem fi = newsList.get(currentItem); 
		String item_lang = sp.getString(fi.getSourceFeedId(),"");
		
		// Marking as read happens only when the setting is on and the item is not already read.
		if(Features.getMarkRead()&&!fi.read){
			if(fi.getItemId()!=null){
	    		read_task = new MarkAsRead(fi.getItemId());
				read_task.execute();
			}else{
				Toast.makeText(this, getString(R.string.item_null),Toast.LENGTH_SHORT).show();
			}			
		}
    	
    	//We check if the text or description need to be altered by checking with preferences and if it has a description.
    	String toRead = fi.getTitle();

    	// The spoken text is the title, then ". " and the description or a placeholder, then "...
    	// ", e.g. "Title. Body... ".
    	if(Features.getReadFull()){
    		if(fi.getDescription()!=null)
    			toRead = toRead.concat(". "+fi.getDescription());
    		else
    			toRead = toRead.concat(". "+getString(R.string.no_desc));
    	}

    	toRead = toRead.concat("... ");
		
    	playingProps();        

    	playText(toRead, item_lang, false);			
		
		//The button press flag is cleared after 2 seconds, enough time for the speech to start.
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		// Only one clear of the flag is ever pending; each new item restarts the 2-second wait.
		mHandler.postDelayed(mUpdateTimeTask, 2000);
    }
    
    private void playText(String text, String lan, boolean final_speech){
    	// Without granted focus nothing is spoken and no finish callback is registered, so
    	// automatic advancing stops here. The label passed along reads e.g. "5/100 - Feed title".
    	if(audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        	playService.playText(lan, text, final_speech, (currentItem+1) + "/" + totalToLoad + " - " + feed_title,
        			new onTTSFinishListener(){        		
					public void onFinish(){
						//If the person didn't press pause or stop or back or forth, playing goes on with the next item.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
						       	// While this flag is set, a finished speech does not advance. A
						       	// speech cut short by back, forth or stop therefore does not also
						       	// move on to the next item.
						       	if(!pushedButton){
						       		// Advances only while a further item is loaded; items arriving
						       		// later from a full load extend the run.
						       		if(currentItem<totalItems-1){ 
						      			 currentItem++;
						      			 checkBackForth(false);
						    	    	 readNext();
						    	     }else if (!final_speech){
						    	    	 //If the last speech didn't end with a "this is the end" we play the appropiate message and mark it "final_Speech" so that the recursive doesn't repeat.
						    	    	 pauseStopProps();
						    	    	 // Marked final so this message's own finish does not
						    	    	 // queue it again.
						    	    	 playText(getString(R.string.end_of_read), defLang, true);
						    	    	 checkBackForth(false);
						    	     }					    			      			
						       	} 
							}
						});
		       	}
        	}
        );
    }
    
	// --- Handles audio focus change. CAN_DUCK is unhandled in this app ---
    @Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// Regaining focus allows speech again but does not restart playback.
			audioFocus = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			break;
		// Both temporary and permanent loss stop playback; focus is cleared so playText stays
		// silent until it is regained.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			audioFocus = 0;
			stop(null);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			audioFocus = 0;
			stop(null);
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	/** Called when the activity is becoming visible to the user.*/
	protected void onStart() {
	    super.onStart();
	    Intent i = new Intent(this, PlayService.class);
	    bindService(i, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// The binding made in onStart is released whether or not the service has connected.
		unbindService(connection);
	    bound = false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		am.abandonAudioFocus(this);
		isPlaying = false;
		resetIndicators();
	}
	    
    // Clears the button press flag once the speech has had time to start
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
    	public void run() {
        	pushedButton = false;
        }
    };
    
    private void managePlay(){
		// Clearing isPlaying makes play() request audio focus again and start the new current
		// item.
		isPlaying = false;
		playService.stopPlaying();
		play(play);   
    }
    
    /**
     * Returns null on a malformed URL, an I/O error or undecodable data; callers skip nulls.
     */
    private Bitmap loadImage(String source) {
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(source);
        } catch (MalformedURLException e) {
            return null;
        }
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
        } finally {
            // Releases the connection and its stream on every path
            if (conn != null)
                conn.disconnect();
        }

        return bm;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Carries the list, loader, images and position across a configuration change.
        return(new LastConfiguration(isLoading, full_load, full_load_retry,totalItems,newsList,loadTask,currentItem,pushedButton,images_data,feed_id,hasIcon,totalToLoad));
    }
	
	private class LastConfiguration{
		Boolean _isLoading;
		Boolean _full_load;
		int _full_load_retry;
		int _totalItems;
        ArrayList<FeedItem> items;
        QuariRelLoader loader;
        int _currentItem;
		Boolean _pushedButton;
        ArrayList<Bitmap> _images_data;
        String _feed_id;
        Boolean _hasIcon;
        int _totalToLoad;
        
        public LastConfiguration(Boolean loading, Boolean full, int retries, int total, ArrayList<FeedItem> _items, QuariRelLoader gloader,int _current, Boolean _pushed, ArrayList<Bitmap> _images, String _fid, Boolean _icon, int _toLoad){
        	_isLoading = loading;
        	_full_load = full;
        	_full_load_retry = retries;
        	_totalItems = total;
        	items = _items;
        	loader = gloader;
        	_currentItem = _current;
        	_pushedButton = _pushed;
        	_images_data = _images;
        	_feed_id = _fid;
        	_hasIcon = _icon;
        	_totalToLoad = _toLoad;
        }
	}
	
	/**
	 * The loader is static and keeps an explicit activity reference, so it can be handed to the
	 * instance recreated after a configuration change.
	 */
	public static class QuariRelLoader extends AsyncTask<String, FeedItem, Void> {
		
		FeedPlayer activity = null; 
		
		public QuariRelLoader(FeedPlayer act) {
	        attach(act);
	    }

		//Used when orientation changes and the activity has been destroyed (but not all the process!!). We detach it from the activity and later on we reattach it.
		public void detach() {
	        activity = null;
	    }

		//Here we attach it to the new version of FeedPlayer.
	    public void attach(FeedPlayer _activity) {
	        activity = _activity;
	    }

		@Override
		protected Void doInBackground(String... feed){
			String items_plain = "";
			JSONArray jsarr = null;
			try {
				// full_load and totalToLoad are read from the activity on the background thread,
				// at the moment the request is built.
				items_plain = QuariRelManager.getReadingItems(feed[0], activity.full_load, activity.totalToLoad);
				jsarr = new JSONObject(items_plain).getJSONArray("items");
			} catch (IOException e) {
			} catch (JSONException e) {
			}   			
			// An IOException leaves no items, so a network failure is handled the same as an empty
			// reply or one that is not JSON with a list of items.
			if(jsarr == null){
				//An empty initial load returns to the feed screen with an error; an empty full load is retried.
				if(!activity.full_load){
					// CLEAR_TOP returns to an existing feed screen instead of stacking a new one,
					// with play_error set for it to report.
					Intent i = new Intent(activity, FeedScreen.class);
					i.putExtra("play_error", true);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(i);
				}else{
					// The retry starts a new task and changes the screen, so it runs on the UI thread.
					final FeedPlayer player = activity;
					player.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							player.reLoadFull();
						}
					});
				}
			}else{
				try {		        
            		//There is more than one case we can encounter!
            		//The first one is we need a full load of more items. In this case the elements are repeated, so the already loaded ones are skipped.
            		//Otherwise, all the fetched items are processed in a single loop.
                	int firstItem =0; 
                	int maxItems = jsarr.length();
                	
            		// A full load fetches the list again from the start, so the first 50 items
            		// (full reading) or 80 (text only) are skipped as already held. A 120-item
            		// reply in text-only mode publishes items 80 to 119.
            		if(activity.full_load){                	
                    	if(Features.getReadFull())
                    		firstItem = Features._FULL_READING_MAX_PARTIAL;
                    	else
                    		firstItem = Features._RETRIEVABLE_FEEDS_PARTIAL;
                	}
        			for(int i=firstItem;i<maxItems;i++){   				
        				publishProgress(QuariRelManager.getProcessItem(jsarr.getJSONObject(i)));
        			}
				} catch (IOException e) {
					Log.v("ERROR DE PARSING", e.toString());
				} catch (JSONException e) {
					Log.v("ERROR DE PARSING", e.toString());
				}	
			}
			return null;    	
	    }    	
	    
	    @Override
	    protected void onProgressUpdate(FeedItem... progress) {
	    	//Null items are skipped.
	    	if(progress[0]!=null){
	    		// totalItems always equals the number of non-null items published into newsList.
	    		activity.totalItems++;
	    		activity.newsList.add(progress[0]);				
	    		// The first published item ends the initial load: the dialog closes, the item is
	    		// shown, and playback may start by itself. Later items only refresh the buttons
	    		// and counter.
	    		if(activity.totalItems==1){
	    			activity.fg_dialog.dismiss();
	    			activity.isLoading = false;
					activity.checkBackForth(false);
	    			if(Features.getPlayAuto())
						activity.play(activity.play);
	    		}else{
					//We make sure to give visual representation. Via checkBackForth();
					activity.checkBackForth(true);
	    		}	
	    	}
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	//Don't notify the UI when we are doing a full load while we have loaded something already.
	    	if(!activity.full_load){
	    		activity.fg_dialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading_items));
	    		activity.isLoading = true;
	    	}
	    }

	    @Override
	    protected void onPostExecute(Void v) {
	    	// An initial load that published no items still closes its dialog, with no item to move to.
	    	if(activity.isLoading){
	    		activity.fg_dialog.dismiss();
	    		activity.isLoading = false;
	    		activity.checkBackForth(true);
	    	}
	    }
	}
	
    public class MarkAsStarred extends AsyncTask<Void, Void, Boolean> {
    	
        private final String current_item_id;

        public MarkAsStarred(String _item_id){
        	current_item_id = _item_id;
        }
        
        @Override
		protected Boolean doInBackground(Void... v) {
			Boolean res = true;
			try {
				// A task cancelled before it runs sends no request and reports success.
				// The server answers OK when it has applied the edit.
				if(!isCancelled())
					res = "OK".equals(QuariRelManager.markItemStarred(current_item_id));
			} catch (IOException e) {
				res = false;
			}
			return res;
        }
        
        @Override
        protected void onPreExecute() {
        	loading(R.id.starred_container);
        }
        @Override
        protected void onPostExecute(Boolean result) {
	        // A cancelled task leaves the screen alone.
	        if (!isCancelled()){
	        	if(result){
	        		newsList.get(currentItem).starred = true;
	    			// Indicators are redrawn only if the marked item is still the one shown.
	    			if(current_item_id.equals(newsList.get(currentItem).getItemId()))				
	    				setIndicators();
	        	}else{
	        		reset_image("star", R.drawable.remove_black);	        		
	        		Toast.makeText(FeedPlayer.this, getString(R.string.check_conn),Toast.LENGTH_SHORT).show();
	        	}        	
            }
        }
    }
    
    public class MarkAsRead extends AsyncTask<Void, Void, Boolean> {
    	
        private final String current_item_id;

        public MarkAsRead(String _item_id){
        	current_item_id = _item_id;
        }
        @Override
		protected Boolean doInBackground(Void... v){
			Boolean res = true;
			try {
				if(!isCancelled())
					res = "OK".equals(QuariRelManager.markItemAsRead(current_item_id));
				
			} catch (IOException e) {
				res = false;
			}
			return res;
    	}
        @Override
        protected void onPreExecute() {
        	loading(R.id.read_container);
        }
        
        @Override
        protected void onPostExecute(Boolean result){
        	if (!isCancelled()){
        		if(result){
	    			newsList.get(currentItem).read = true;
	    			if(current_item_id.equals(newsList.get(currentItem).getItemId()))				
	    				setIndicators();
        		}else{
        			reset_image("read", R.drawable.remove_black);
        			Toast.makeText(FeedPlayer.this, getString(R.string.check_conn),Toast.LENGTH_SHORT).show();
        		}
        	}
        }
    }
    
    public class LoadImages extends AsyncTask<ArrayList<String>, Bitmap, Void> {
        @Override
        protected Void doInBackground(ArrayList<String>... v) {
        	Bitmap aux_bm;
       		int l = v[0].size();
    		for(int i=0;i<l;i++){
    			if(!isCancelled()){
    				aux_bm = loadImage(v[0].get(i));
    	            // Cancellation may arrive during the blocking download, so it is checked again
    	            // before publishing.
    	            if(!isCancelled()&&aux_bm!=null)
    	            	publishProgress(aux_bm);
    			}
    		}
    		return null;
        }
        @Override
        protected void onProgressUpdate(Bitmap... progress) {
            if(!isCancelled()){
            	loadedImages++;
				images_data.add(progress[0]);
				vpadapter.notifyDataSetChanged();
	    		// On the first image the pager jumps to page 0 and the placeholder is hidden.
	    		if(loadedImages == 1){
					vpager.setCurrentItem(0);
					image_back.setVisibility(View.INVISIBLE); 
				}
            }
        }
        @Override
        protected void onPreExecute() {
        	load_image_symbol.setVisibility(View.VISIBLE);
        	load_image_symbol.startAnimation(AnimationUtils.loadAnimation(FeedPlayer.this, R.anim.rotate_anim));
        }
        @Override
        protected void onPostExecute(Void v) {
        	load_image_symbol.setAnimation(null);
        	load_image_symbol.setVisibility(View.INVISIBLE);
        }
    }
    
	public class VPAdapter extends PagerAdapter {
	    @Override
	    public Object instantiateItem(View collection, int position) {

	    	ImageView iv = new ImageView(FeedPlayer.this);
	    	iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	// Pages are views built directly from images_data, indexed by position.
	    	iv.setImageBitmap(images_data.get(position));
	    	((ViewPager) collection).addView(iv,0);      
	        return iv;
	    }

	    @Override
	    public void destroyItem(View collection, int position, Object view) {
	        ((ViewPager) collection).removeView((ImageView) view);
	    }

	    @Override
	    public int getItemPosition(Object object){
	    	// POSITION_NONE makes the pager rebuild every page on each change, so a replaced image
	    	// list is shown at once.
	    	return POSITION_NONE;
	    }
	    
	    @Override
	    public int getCount() {
	    	// The list is null until the first item's images are started.
	    	return images_data != null? images_data.size():0;   
	    }

		@Override
		public void finishUpdate(View arg0) {}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
	        return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {}		
	}
}
