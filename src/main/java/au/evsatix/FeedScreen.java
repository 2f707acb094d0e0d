package au.evsatix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.QuariRel.QuariRelManager;
import au.cyvolor.NRApplication;
import au.db.DBManager;
import au.obritor.Feed;
import au.obritor.Language;
import au.zennenex.PreferencesAct;
import au.beldelix.AlertManager;
import au.beldelix.Features;
import au.beldelix.ImageLoader;
import au.beldelix.StringUtil;

import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FeedScreen extends ListActivity {
	
	private static final String AUTH_TOKEN_TYPE = "reader";
	
	private static final int DIALOG_ACCOUNTS = 0;
	private static Account[] accounts;
	private static Account account;
	
	private DBManager db;
	
	protected Boolean isLoading=false;
	private ImageView im;
    
    private BackgroundLoadFeedsBack bload;
    private BackgroundLoadFeeds loadTask = null;
    private ProgressDialog fg_dialog; 
    
    private GoogleAccountManager gam;
	
	public static final String _PATH 				= "/data/data/au.evsatix/feedImages/";
	
	protected ArrayList<Feed> unread;
	
	private static String all_name;
	
	private Comparator<Feed> comp;
	
	static final int TTS_CHECKCODE    = 0;
	
	private Locale[] langs;
	
	private FeedRowAdapter fradapter;
	
	private RelativeLayout no_data_ly;
	
	private SharedPreferences sp;
	
	/**
	 * These thresholds are counted in seconds. getTimeString compares its input against them.
	 */
	private static final long TWO_MINUTES = 60 * 2;

    private static final long TWO_HOURS = 3600 * 2;

    private static final long TWO_DAYS = 86400 * 2;

    private static final long ONE_DAY = 86400;

    private static final long TWO_MONTHS = ONE_DAY * 60;

    private static final long TWO_YEARS = ONE_DAY * 730;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //checkTTSdata
	    checkTTS();
	    
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_feeds);
		
		// Picks up a load task kept across a configuration change and points it at this new
		// instance, so its result reaches the visible screen instead of the destroyed one.
		loadTask = (BackgroundLoadFeeds) getLastNonConfigurationInstance();
		if(loadTask!=null){
			loadTask.attach(this);
		}
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		no_data_ly=findViewById(R.id.no_data_layout);
		
		all_name = getString(R.string.all_items);

		im = findViewById(R.id.loading);
		
		setPrefs();
		
        registerForContextMenu(getListView());
        
        if(getIntent().hasExtra("play_error"))
        	Toast.makeText(this, R.string.check_conn, Toast.LENGTH_LONG).show();
	    }
	
	@Override
    public void onRestart() 
    {
        super.onRestart();
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        checkData();        
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        // The background refresh writes to the database, so it stops before the database closes;
        // onResume starts it again.
        if(bload!=null)
        {
        	this.loading(false);
        	bload.cancel(true);
        }
        db.close();
    }
    
    @Override
    public void onDestroy()
    {
        // Only the background refresh is cancelled here. The foreground task may have been
        // retained for the next instance.
        if(bload!=null)
        {
        	this.loading(false);
        	bload.cancel(true);
        }
        super.onDestroy();
    }
	
    
    /*
     *			CONFIG METHODS 
     */
	
	private void checkTTS(){
		 //checkTTSdata
	    if(Features.getLanguages()==null){
	    	Intent checkIntent = new Intent();
		    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		    startActivityForResult(checkIntent, TTS_CHECKCODE); 
	    }
	}
	
	private void checkGAccounts(){
		//Instanciar gam
        gam = new GoogleAccountManager(this);
		//Comprobar si hay un token o hay un solo account o mas de uno
        String auth=Features.getAuth();
        String currentUser = Features.getCurrentUser();
        // The account is static, so a choice made earlier survives recreation of the activity, and
        // only a fresh token is requested.
        if(account!=null)
        	getAuthFromAccount();
        else if(auth==null || auth=="")
        {
        	accounts = gam.getAccounts();
        	
	        // With several accounts, the saved user is matched by name. If it is not found, the
	        // database is upgraded from 0 to 5 and the user is asked to choose.
	        if(accounts.length>1)
	        {
	        	if(currentUser!="")
	        	{
	        		for(Account a:accounts)
	        			if(a.name.equals(currentUser))
	        			{
	        				account=a;
	        				break;
	        			}
	        		if(account==null)
	        		{
	        			db.onUpgrade(db.getWritableDatabase(), 0, 5);
	        			showDialog(DIALOG_ACCOUNTS);
	        		}
	        		
	        	}
	        	else
	        		showDialog(DIALOG_ACCOUNTS);
	        }
	        else if(accounts.length==1)
	        {
	        	account=accounts[0];
	        	getAuthFromAccount();
	        }
	        else
	        {
	        	// With no accounts, sync settings are opened so one can be added.
	        	startActivity(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS));
	        }
        }
	}
	
	private void getAuthFromAccount(){
		final String lastAuth=Features.getAuth();
		// The previous token is invalidated first, so getAuthToken returns a new one rather than
		// the cached value.
		if(lastAuth!=null)
    		gam.invalidateAuthToken(lastAuth);
    	
    	 gam.manager.getAuthToken(account, AUTH_TOKEN_TYPE, null, this, 
    			 new AccountManagerCallback<Bundle>() {

                     public void run(AccountManagerFuture<Bundle> future) {
	    	            try { 
	    	                Bundle authTokenBundle = future.getResult();
	    	                final String auth = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
	    	                Features.setAuth(auth);
	    	               
	    	                // Only a first sign-in triggers loading. A token refresh just stores
	    	                // the new value.
	    	                if(lastAuth==null)
	    	                	checkData();
	    	              
	    	          	} catch (OperationCanceledException e) {
					    	// Cancelling the account prompt sends the user to the home screen.
					    	Intent homeIntent = new Intent(Intent.ACTION_MAIN);
							homeIntent.addCategory( Intent.CATEGORY_HOME );
							homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(homeIntent);
					    	Log.v("OH OH!","Operation canceled");
					    } catch (Exception e) {
					      e.printStackTrace();
					      // A token that cannot be had fails like a load, with Retry and Exit.
					      err_conex_dialog(getString(R.string.conn_error),getString(R.string.check_conn));
					    }
	    	          }
    			 },null);
    	 
	}
	
	private void checkData(){
		//Comprobar si hay algo en la bbdd que mostrar y si es asi, hacer funcionar un hilo que busque actualizaciones en segundo plano
        db= new DBManager(this);
        db.open();

		if(Features.getAuth()!=null && Features.getAuth()!="")
		{
			 // A running foreground load is not started twice, for example after rotation.
			 if(loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING){
				 //Miramos si hay algo en el singleton
		        if(Features.feedsSize()>0)
		        {
		        	unread=Features.getFeeds();
		        	loadUnread(1);
		        }
		        else
		        {
		        	unread = db.getData();
		        	if(unread.size()>0)
		        	{
		        		Features.setFeeds(unread);
			        	loadUnread(1);
		        	}
		        	else
		        		loadUnread(0); 
		        }
		        
		        refreshList(true);
			 }
		}
		else
		{
			checkGAccounts();
		}
	}
	
	private void loadUnread(int background){
		// 0 starts the retained foreground task with a progress dialog, and any other value starts
		// the background refresh.
		if(background==0)
    	{
    		loadTask = new BackgroundLoadFeeds(this);
    		loadTask.execute();
    	}
    	else
    	{
    		bload = new BackgroundLoadFeedsBack();
	  		bload.execute();
    	}
	}
	
	protected void setPrefs(){
		setMiscPrefs();
	}
	
	protected void setMiscPrefs(){
		Features.setMarkRead(sp.getBoolean("markRead", false));
		Features.setReadFull(sp.getBoolean("readContent", true));
		Features.setPlayAuto(sp.getBoolean("playAuto", false));
		// The speed is stored as a string, so a non-numeric value makes parseFloat throw.
		Features.setPlayBackVel(Float.parseFloat(sp.getString("playBackVel", "1")));
		Features.setLimitLoad(sp.getBoolean("limitLoad", true));
		Features.setOrderDate(sp.getBoolean("orderDate", true));
		Features.setCurrentUser(sp.getString("currentUser", ""));
	}
	
	protected void setLanguagesPrefs(){
		//languages
		ArrayList<Language> a = new ArrayList<Language>();
		langs  = Locale.getAvailableLocales(); //array de todos los codeID
		
		int l = langs.length;
		
		//Default language
		a.add(new Language(Features.getDefLocale()));
		
		for(int i=0;i<l;i++){
	    	// Keeps only locales the engine supports at least at country level, and skips the
	    	// default one, which is already first.
	    	if(NRApplication.sTTS.isLanguageAvailable(langs[i])>=TextToSpeech.LANG_COUNTRY_AVAILABLE && !langs[i].equals(a.get(0).locale))
	    		a.add(new Language(langs[i]));
	    }
		
		Features.setLanguages(a);
	}
    
	private void loading(Boolean visible)
	{
		isLoading=visible;
		if(visible)
		{	
			im.setVisibility(View.VISIBLE);
			Animation an = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
			im.startAnimation(an);
		}
		else
		{
			im.setAnimation(null);
			im.setVisibility(View.INVISIBLE);
		}
	}
    
    /*
     * 
     * MENU 
     */
	
	@Override

	public boolean onCreateOptionsMenu(Menu menu) 

	{

	      MenuInflater inflater = getMenuInflater();

	      inflater.inflate(R.xml.menu, menu);

	      return true;
	}
	
	@Override

	 public boolean onOptionsItemSelected(MenuItem item) {	  

    
	  boolean handled = false;
	    
	  switch(item.getItemId())
	  {
	    case R.id.refresh:
	    			// A refresh request is ignored while a load is already running.
	    			if(!isLoading)
	    			{
	    				bload = new BackgroundLoadFeedsBack();
	    				bload.execute();
	    			}
	    			handled=true;
	    			break;
	    
	    case R.id.prefs: 
	    			// The background refresh is stopped before leaving, and onResume runs
	    			// checkData again on return.
	    			if(bload!=null)
	    			{
	    				this.loading(false);
	    				bload.cancel(true);
	    			}
	    			Intent i = new Intent().setClass(this, PreferencesAct.class);
	    		    
	    		    //activa la actividad que acabamos de definir
	    		    startActivity(i);
	              	handled=true;
	              	break;
	                
	    default:  handled =super.onOptionsItemSelected(item);
	    	        break;
	    }
	    
	  return handled;
	 }
	
	
	/*
	 * 
	 * DIALOGOS
	 */
	
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog=null;

	    switch(id) {
	    case DIALOG_ACCOUNTS:
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle(getString(R.string.select_google_account));
	      final Account[] accounts_loc = gam.getAccounts();
	      final int size = accounts_loc.length;
	      String[] names = new String[size];
	      for (int i = 0; i < size; i++) {
	        names[i] = accounts_loc[i].name;
	      }
	      builder.setItems(names, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	          account = accounts_loc[which];
	          Features.setCurrentUser(account.name);
	          SharedPreferences.Editor editor = sp.edit();
				editor.putString("currentUser", Features.getCurrentUser());
	            editor.commit();
	          getAuthFromAccount();
	          checkData();
	          
	        }
	      });
	      dialog = builder.create();
	      break;
	      
	    }
	    return dialog;
	}
	
	/*
	 * 
	 * HELPER FUNCTIONS
	 */
	public void setFeedsFromLoad(Boolean res)
	{
		isLoading=false;
		if(res)
		{ 	
			unread = Features.getFeeds(); 
			refreshList(true);
		}
		else
		 err_conex_dialog(getString(R.string.conn_error),getString(R.string.check_conn));
		
		// After a configuration change the new activity has no progress dialog
		if(fg_dialog!=null && fg_dialog.isShowing())
			fg_dialog.dismiss();
	}
	
	private void refreshList(Boolean userChanged){
		if(unread.size()>0){
			// The first entry is held out of the sort and put back at index 0, so it stays on top.
			// The rest are sorted newest lastUpdate first, or by title ignoring case when date
			// ordering is off.
			Feed todos = unread.remove(0);
		
	        comp = new Comparator<Feed>(){
				public int compare(Feed o1, Feed o2) {
					 return (Features.getOrderDate()?(o1.getLastUpdate()>o2.getLastUpdate()? -1 : (o1.getLastUpdate().longValue() == o2.getLastUpdate().longValue() ? 0 : 1)):(o1.getFeedTitle().compareToIgnoreCase(o2.getFeedTitle())));
				}
	        };
	        Collections.sort(unread, comp);
	        
	        unread.add(0, todos);
		}
        
        // A user-driven refresh, or a changed set of subscriptions, always builds a new adapter. A
        // background refresh only notifies the existing adapter when it already has rows.
        if(getListView().getAdapter()!=null && !getListView().getAdapter().isEmpty() && !userChanged){
        	fradapter.refill();
        }
        else
        {
            fradapter = new FeedRowAdapter(this, R.layout.main_feed_row, unread);
            setListAdapter(fradapter);
        }
        
	}
    protected void saveFeedsToBBDD(ArrayList<Feed> _newSubs){
	    // The table is emptied and then refilled, so it always mirrors the list passed in.
	    db.truncateTable();
	    //Insertamos todo 
	    int l= _newSubs.size();
	    for(int i=0;i<l;i++){
	    	db.insertFeed(_newSubs.get(i));
	    }
	}
	
	protected void updateUncountBBDD()
	{
		int l = Features.feedsSize();
		for(int i=0;i<l;i++)
		{
			db.updateFeedsCount(Features.getFeeds());
		}
	}
    
	
    /**
     * Icons are fetched before the feeds are published, and the database is rewritten last. Any
     * IOException returns false, leaving the database as it was.
     */
    protected Boolean overrideSubs(ArrayList<Feed> _newSubs){
    	Boolean res=true;
    	
    	try
        {
    		//Procesar iconos y slugs
    		saveFeedIcons(_newSubs);
    		Features.setFeeds(_newSubs);
            QuariRelManager.getUnreadCount();
            saveFeedsToBBDD(_newSubs);
            
        }
        catch(IOException e)
        { res=false; }
      
    	return res;
    }
    
    protected void saveFeedIcons(ArrayList<Feed> subs) {
        int l = subs.size();
        for(int i=0; i<l;i++){
            // The reading-list entry has no site of its own, so no icon is fetched for it. It also
            // gets a disabled language item in the context menu.
            if(!subs.get(i).getFeedId().equals("reading-list")){
                subs.get(i).setHasIcon(ImageLoader.DownloadImage(StringUtil.getRootURL(subs.get(i).getHtmlUrl()), StringUtil.fixFeedIdChars(subs.get(i).getFeedId())));
            }
        }
    }
    
    private String getTimeString(long diff){
    	String res = "";
    	
    	if (diff > TWO_YEARS)
            res = getString(R.string.years);
		// Last update POSTED two months ago. See you
		// in two months.
		else if (diff > TWO_MONTHS)
			res = getString(R.string.months);
		// Last update POSTED two days ago. See you
		// in two days
		else if (diff > TWO_DAYS)
			res = String.format(getString(R.string.days),Math.abs(diff/ONE_DAY));
		// Last update POSTED one day ago. See you
		// tomorrow.
		else if (diff > ONE_DAY)
			res = getString(R.string.day);
		// Last update POSTED two hours ago. See you
		// in two hours.
		else if (diff > TWO_HOURS)
			res = getString(R.string.hours);
		// Last update POSTED two minutes ago. See
		// you again in two minutes.
		else if (diff > TWO_MINUTES)
			res = getString(R.string.minutes);
		// Last update one minute ago. See you in one
		// minute
		else
			res = getString(R.string.seconds);
    	
    	return res;
    }
	
	@Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	    Feed f = (Feed)l.getItemAtPosition(position);
	    // The player only opens for feeds with unread items. Any background refresh is stopped
	    // first.
	    if(f.getUnread()>0){
			  if(bload!=null)
    			{
				  	this.loading(false);
				  	bload.cancel(true);
    			}
		  	Intent i = new Intent(this,FeedPlayer.class);
		    i.putExtra("selection", f.getFeedId());
		    i.putExtra("total_items", f.getUnread());
		    i.putExtra("hasIcon", f.getHasIcon());
		    
		    startActivity(i);
	  	}
	  	else
	    	Toast.makeText(FeedScreen.this, R.string.empty_unread,
                Toast.LENGTH_SHORT).show();
    
	}
	
	int mParentContextMenuListIndex;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
			Boolean checked=false;
			
			super.onCreateContextMenu(menu, v, menuInfo);
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			menu.setHeaderTitle(unread.get(info.position).getFeedTitle());
		    
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.xml.context_menu_feed, menu);
			
			// Without a language list (the speech check failed or has not returned) the entry is
			// disabled too.
			if(!unread.get(info.position).getFeedId().equals("reading-list") && Features.getLanguages()!=null)
			{
				//Change item aspect
				SubMenu languages = menu.addSubMenu(R.string.changeLang_text);
				ArrayList<Language> l = Features.getLanguages();
				int len = l.size();
				String sel_loc=sp.getString(unread.get(info.position).getFeedId(), "");
				for(int i=0;i<len;i++){
					// The item id is set to the list index so onContextItemSelected can map it
					// back to a Language.
					languages.add(R.id.group1, i, 0, l.get(i).language);
					
					//Marcar el locale del spinner como checkeado
					if(sel_loc.equals(l.get(i).locale.toString()))
					{
						languages.getItem(i).setChecked(true); 
						checked=true;
					}
		    	}
				// With no stored choice, index 0 is checked. That is the default locale, which
				// setLanguagesPrefs always adds first.
				if(!checked)
					languages.getItem(0).setChecked(true);
					
				languages.setGroupCheckable(R.id.group1, true, true);
			}
			else
			{
				MenuItem is_language_item = menu.add(R.string.changeLang_text);
				is_language_item.setEnabled(false);
			}
		
	}
	
	@Override
	  public boolean onContextItemSelected(MenuItem item) {
	  
	  boolean handled = true;
	  
	  // first look for an adapter menu Id to see if this is an item long
	  // pressed on the list (it could also be from a submenu for a list item)
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  if(info!=null){
		  // A submenu item has no menu info, so the row index saved when the parent item was
		  // chosen is used to find the feed.
		  mParentContextMenuListIndex = info.position; 
	  }
	  
	  // otherwise it would be the system-defined id
	  else{
		  item.setChecked (!item.isChecked ());
		  SharedPreferences.Editor editor = sp.edit();
			// The language item id is its index in Features.getLanguages(). The choice is stored
			// under the feed id as the key, with the locale string as the value.
			editor.putString(unread.get(mParentContextMenuListIndex).getFeedId(), Features.getLanguages().get(item.getItemId()).locale.toString());
          editor.commit();
		  return true;
	  }
	  
	  
	  return handled;
	  }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TTS_CHECKCODE) {
	        if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	        	preInstallTTS();
	        } else {
	        	setLanguagesPrefs();
	        }
	    }
	}
	
	private void preInstallTTS(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setTitle(R.string.warning);
		dialog.setMessage(R.string.install_tts);
		dialog.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialogInterface, int i) {
		            	//Funcion y launch start para instalar los datos del tts
		            	installTTS();
		            }
		});
		dialog.show();	
	}
	
	private void err_conex_dialog(String title, String message){
		AlertDialog.Builder dialog = AlertManager.makeAcceptable(title,message,this);
		
		dialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialogInterface, int i) {
		            	// Retry repeats the whole load path, and exit only moves the task to the
		            	// back.
		            	checkData();
		            }
		});
		
		dialog.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            	moveTaskToBack(true);
            }
		});
		dialog.show(); 
	}
	
	private void installTTS(){
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		startActivity(installIntent);
	}
	
	public void createLink2(View v)
    {
        Intent browse = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://google.com/reader/view"));

        startActivity(browse);

    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The task is detached before it is handed over, so a result that arrives during the
		// change is not delivered to the old activity; onCreate attaches it again.
		if(loadTask!=null)
			loadTask.detach();
		return loadTask;
	}
	
	/*
	 *		ANDROID ADAPTER ROW
	 * 
	 */	
	public class FeedRowAdapter extends ArrayAdapter<Feed> {
		  
		 private final int[] colors = new int[] {0x30ffffff, 0x30808080};

		 public FeedRowAdapter(Context context, int textViewResourceId,ArrayList<Feed> objects) {
		  super(context, textViewResourceId,objects);
		  // Fewer than two entries means at most the pinned first entry is present, so the
		  // empty-state layout is shown.
		  if(unread.size()<2)
		    no_data_ly.setVisibility(RelativeLayout.VISIBLE);
		  else
			  no_data_ly.setVisibility(RelativeLayout.GONE);
		  
		 }
		  
		 public void refill(){
			 this.notifyDataSetChanged();
		 }
		  
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
		  View row = convertView;
		  String unread_no="-";
		  final Feed f = unread.get(position);
		  
		  if(row == null) {
		   LayoutInflater inflater = getLayoutInflater();
		   row = inflater.inflate(R.layout.main_feed_row, parent, false);
		  }
		  
		  //cargar imagen icono
		  ImageView feed_icon = row.findViewById(R.id.icon_image);
		  if(f.getHasIcon())
		  {
			  // The file name uses the same fixFeedIdChars transform as saveFeedIcons. Both must
			  // stay in step, or the icon is not found.
			  Bitmap bm = BitmapFactory.decodeFile(FeedScreen._PATH+StringUtil.fixFeedIdChars(f.getFeedId())+".ico");
		      feed_icon.setImageBitmap(bm);
		  }
		  else
			  feed_icon.setImageResource(R.drawable.default_feed);
		  
		  //row backgroundcolor
		  int colorPos = position % colors.length;
		  row.setBackgroundColor(colors[colorPos]);
		  
		  //unread items
		  int unread_n = f.getUnread();
		   // Counts below zero show "-", and counts of 1000 or more get a "+", so 1000 shows as
		   // "1000+".
		   if(unread_n>-1)
		   	unread_no = Integer.toString(unread_n);
		   if(unread_n>=1000)
			   unread_no += "+";
		   
		  TextView feed_update = row.findViewById(R.id.feed_update);
		  feed_update.setText(getTimeString(StringUtil.getDiffSeconds(f.getLastUpdate())));
		  
		  TextView label = row.findViewById(R.id.feed);
		  label.setText(f.getFeedTitle());  
		  
		  TextView number = row.findViewById(R.id.unreaditems);
		  
		  //Check items 
		  if(f.getChanged())
			  row.findViewById(R.id.new_mark).setVisibility(ImageView.VISIBLE);
		  else
			  row.findViewById(R.id.new_mark).setVisibility(ImageView.INVISIBLE);
		     
		  number.setText(unread_no);
		  return row;
		 }
	}
	
	/*
	 *		HANDLER THREAD
	 * 
	 */
	
	public static class BackgroundLoadFeeds extends AsyncTask<Void, Void, Boolean> { 
    	
		FeedScreen activity = null;
		// The screen that started the load, whose work goes on while a rotation detaches the task.
		private final FeedScreen starter;
		
    	BackgroundLoadFeeds(FeedScreen _activity) {
    		starter = _activity;
    		attach(_activity);
        }
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		if(activity!=null)
    			activity.setFeedsFromLoad(result);
		}

		
		public void detach() {
			activity=null;
		}
		 
		public void attach(FeedScreen _activity) {
			this.activity = _activity;
		}
		
    	@Override
    	protected void onPreExecute() {
    	  //Llamar al CIRCLE Progress Dialog
    	  activity.isLoading=true;
    	  // Runs only just after construction, when an activity is always attached.
    	  activity.fg_dialog = ProgressDialog.show(activity, "", activity.getString(R.string.loading_feeds));
    	}


    	@Override
    	protected Boolean doInBackground(Void... params) {
    	  Boolean res = true;
    	 
    	  ArrayList<Feed> newSubs;
    	  try {
    	   newSubs = QuariRelManager.getSubList(all_name);
    	   res = starter.overrideSubs(newSubs);
          }
         catch (IOException e) { 
        	 res = false;
         }
    	  
    	  return res;
    	}

	}
	
	public class BackgroundLoadFeedsBack extends AsyncTask<Void, Void, Boolean> { 
    	ProgressDialog dialog;
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		FeedScreen.this.loading(false);
    		if(!isCancelled())
    		{
	    		if(result)
	    		{ 
	    			 // A changed set of subscriptions arrives as a new list, which needs a new adapter
	    			 Boolean changedSubs = unread != Features.getFeeds();
	    			 unread = Features.getFeeds(); 
	    			 refreshList(changedSubs);
	    		}
	    		else
	    			 Toast.makeText(FeedScreen.this, R.string.check_conn,
	                         Toast.LENGTH_LONG).show();
    		}
       }  


    	@Override
    	protected void onPreExecute() {
    		FeedScreen.this.loading(true);
    	}
    	   
    	@Override
    	 protected Boolean doInBackground(Void... params) {
    		  
       	 Boolean res = true;
       	 
       	 ArrayList<Feed> newSubs=new ArrayList<Feed>();
       	 try {
	       	 // Cancellation is checked between the network steps, so cancel(true) stops the work
	       	 // after the current step.
	       	 if(!isCancelled())
       			 QuariRelManager.getUnreadCount();
       		 
	       	 if(!isCancelled())
       			FeedScreen.this.updateUncountBBDD();
		 	  
		 	  if(!isCancelled())
		 		 newSubs = QuariRelManager.getSubList(all_name);
		 	  
			  if(!isCancelled())
		 	  {
				  // With equal counts, every new feed id is crossed off a copy of the cached list.
				  // Anything left over means the subscription set changed, so the list is rebuilt.
				  // With different counts it is always rebuilt. When nothing changed, only the
				  // unread counts, already updated above, are refreshed.
				  if(newSubs.size()==Features.feedsSize())
				  { 
					  
					  ArrayList<Feed> auxFeeds = new ArrayList<Feed>(Features.getFeeds());
					  int l = auxFeeds.size();
					  for(int i=0;i<l;i++)
					  {
						  for(int j=0; j<auxFeeds.size();j++)
							  if(newSubs.get(i).getFeedId().equals(auxFeeds.get(j).getFeedId()))
							  {
								 auxFeeds.remove(j);  
								 break;
							  }
						   
					  }
					  
					  if(auxFeeds.size()>0 && !isCancelled())
				 		  res = FeedScreen.this.overrideSubs(newSubs);   
					  	  
				  }
				  else if(!isCancelled())
					  res = FeedScreen.this.overrideSubs(newSubs);
		 	  }
		  	}
		  	catch (IOException e) { res = false; e.printStackTrace(); }
       	  
       	  return res;
       	}

     }
}
