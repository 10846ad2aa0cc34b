package com.zalnolin.mazsdk;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * This class takes care of displaying the Sharing options in Create Clip and Stream Arc view.
 * In case of Create Clip Arc, it also determines at which position each sharing option is to be displayed.
 * 
 * Also, this class takes care of the priority of the sharing options.
 * Logic: When a sharing option is selected, it is moved to the front of the priority list,
 *        that is, it's position will be nearer to the Stream option.
 */ 

class SharingOptionsData {

	/**
	 * Number of sharing options to show on the arc, excluding stream option
	 */
	private static final int SHARING_OPTIONS_EXCEPT_STREAM = 8;   
	
	
	/**
	 * Guards creation of the single instance; only the check-and-create in getInstance() is done
	 * under it, and the priority list itself is not protected.
	 */
	private static final Object mLockObject = new Object();
	
	private static SharingOptionsData mInstance = null;

	private StreamArcOptionType[] mSharingOptionsPriorityList = null;
	
	private SharingOptionsData() {   //Use getInstance() method instead of this 
		
		mSharingOptionsPriorityList = new StreamArcOptionType[SHARING_OPTIONS_EXCEPT_STREAM];
		
		SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();  

		
		//To provide updated sharing options list for the case when user updates the sdk
		boolean isUpdate;  //True when the key from the older sdk is still stored
		// The old enabled-priority key is present only in preferences written by the older layout,
		// so -1 means it is absent and the stored positions are already in the current layout.
		if(sharedPref.getInt(PrefsCommons.PREF_LAST_ENABLED_PRIORITY, -1) != -1 ) {
			isUpdate = true;
		}
		else {
			isUpdate = false;
		}
		
		SharedPreferences.Editor editor = sharedPref.edit();
		//Removing not used keys
		editor.remove(PrefsCommons.PREF_STREAM_PRIORITY_KEY);
		editor.remove(PrefsCommons.PREF_LAST_ENABLED_PRIORITY);
		// The keys are removed before the positions are read back, so the conversion below runs at
		// most once per install.
		editor.commit();
		 
		if(isUpdate) {
			
			// The default positions here (0 to 7) follow the older layout and are swapped by
			// updatePosFrom_4_4, for example default 1 for Twitter becomes position 0.
			updatePosFrom_4_4(PrefsCommons.PREF_EMAIL_PRIORITY_KEY, 0, StreamArcOptionType.EMAIL);
			updatePosFrom_4_4(PrefsCommons.PREF_TWITTER_PRIORITY_KEY, 1, StreamArcOptionType.TWITTER);
			updatePosFrom_4_4(PrefsCommons.PREF_MESSAGE_PRIORITY_KEY, 2, StreamArcOptionType.MESSAGE);
			updatePosFrom_4_4(PrefsCommons.PREF_PINTEREST_PRIORITY_KEY, 3, StreamArcOptionType.PINTEREST);
			updatePosFrom_4_4(PrefsCommons.PREF_EVERNOTE_PRIORITY_KEY, 4, StreamArcOptionType.EVERNOTE);
			updatePosFrom_4_4(PrefsCommons.PREF_CAMERA_PRIORITY_KEY, 5, StreamArcOptionType.CAMERA);
			updatePosFrom_4_4(PrefsCommons.PREF_TUMBLR_PRIORITY_KEY, 6, StreamArcOptionType.TUMBLR);
			updatePosFrom_4_4(PrefsCommons.PREF_CLIPBOARD_PRIORITY_KEY, 7, StreamArcOptionType.CLIPBOARD);
			
			// The converted list is written back at once, so the next start reads the new
			// positions directly.
			storeUpdatedPriorityListInPref();
		}
		else {
			//Create the Sharing options priority list from the preferences
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_EMAIL_PRIORITY_KEY, 0)] = StreamArcOptionType.EMAIL;
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_MESSAGE_PRIORITY_KEY, 1)] = StreamArcOptionType.MESSAGE;
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_TWITTER_PRIORITY_KEY, 2)] = StreamArcOptionType.TWITTER;
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_EVERNOTE_PRIORITY_KEY, 3)] = StreamArcOptionType.EVERNOTE;
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_PINTEREST_PRIORITY_KEY, 4)] = StreamArcOptionType.PINTEREST;
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_CAMERA_PRIORITY_KEY, 5)] = StreamArcOptionType.CAMERA;
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_CLIPBOARD_PRIORITY_KEY, 6)] = StreamArcOptionType.CLIPBOARD;
			mSharingOptionsPriorityList[sharedPref.getInt(PrefsCommons.PREF_TUMBLR_PRIORITY_KEY, 7)] = StreamArcOptionType.TUMBLR;
		}
	}
	
	public static SharingOptionsData getInstance() {
		
		// The read of mInstance after the block is not synchronized, but it only runs once
		// creation under the lock has finished for this thread.
		synchronized(mLockObject) {
			if(mInstance == null) {
				mInstance = new SharingOptionsData();
			}
		}
		return mInstance;
	}
	
	
	//Converts a stored position of the older layout by swapping each even/odd pair of positions
	private void updatePosFrom_4_4(String prefKey, int defValue, StreamArcOptionType optionType) {
		
		SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();  
		int valueFromPref = sharedPref.getInt(prefKey, defValue);
		
		// Pairs 0/1, 2/3, 4/5 and 6/7 are swapped, for example 4 becomes 5 and 5 becomes 4, so any
		// value from 0 to 7 stays in range.
		if(valueFromPref%2 == 0) {
			valueFromPref++;
		}
		else {
			valueFromPref--;
		}
		
		mSharingOptionsPriorityList[valueFromPref] = optionType;
	}
	
	
	private ArrayList<StreamArcOptionType> getEnabledSharingOptionsForStream() {
		
		// The order here is fixed and does not follow the priority list; Email, Message, Camera
		// and Clipboard are always added.
		ArrayList<StreamArcOptionType> enabledOptions = new ArrayList<StreamArcOptionType>();
		
		//Email, Message, Camera, Clipboard are shown on stream view irrespective whether they are enabled by client app or not
		enabledOptions.add(StreamArcOptionType.EMAIL);
		enabledOptions.add(StreamArcOptionType.MESSAGE);
		if(this.getEnabledStateForOption(StreamArcOptionType.TWITTER)) {
			enabledOptions.add(StreamArcOptionType.TWITTER);
		}
		if(this.getEnabledStateForOption(StreamArcOptionType.EVERNOTE)) {
			enabledOptions.add(StreamArcOptionType.EVERNOTE);
		}
		if(this.getEnabledStateForOption(StreamArcOptionType.PINTEREST)) {
			enabledOptions.add(StreamArcOptionType.PINTEREST);
		}
		enabledOptions.add(StreamArcOptionType.CAMERA);
		enabledOptions.add(StreamArcOptionType.CLIPBOARD);
		if(this.getEnabledStateForOption(StreamArcOptionType.TUMBLR)) {
			enabledOptions.add(StreamArcOptionType.TUMBLR);
		}
		
		return enabledOptions;
	}
	

	/**
	 * Keeps priority order and drops options disabled in preferences, so the result has between 4
	 * and 8 entries.
	 */
	private ArrayList<StreamArcOptionType> getPriortizedEnabledSharingOptions() {
		
		ArrayList<StreamArcOptionType> enabledOptions = new ArrayList<StreamArcOptionType>();
		for(int i=0; i<mSharingOptionsPriorityList.length; i++) {

			if(this.getEnabledStateForOption(mSharingOptionsPriorityList[i])) {
				enabledOptions.add(mSharingOptionsPriorityList[i]);
			}
		}
		
		return enabledOptions;
	}
	
	
	//Fill up the sharingOptions in arrayList 
	private ArrayList<StreamArcOptionType> getArrayList(StreamArcOptionType[] sharingOptions) {
		
		ArrayList<StreamArcOptionType> sharingOptionsList = new ArrayList<StreamArcOptionType>(sharingOptions.length);
		for(int k=0; k<sharingOptions.length; k++) {
			sharingOptionsList.add(sharingOptions[k]);
		}
		
		return sharingOptionsList;
	}
	
	public ArrayList<StreamArcOptionType> getEnabledSharingOptionsForCreateClip() {
		
		int ind;
		ArrayList<StreamArcOptionType> priortizedEnabledOptions = getPriortizedEnabledSharingOptions();
		
		int enabledOptionsSize = priortizedEnabledOptions.size();

		StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize+1];
		enabledOptions[0] = StreamArcOptionType.STREAM;
		
		//Fill up the positions (from right) in enabledOptions
		int midForEvenEnabledOptions = (enabledOptionsSize+1) / 2;  //Example: in case of enabledOptionsSize = 5, only positions 1,2,3 in enabledOptions need to be filled up 
		for(ind = 1; ind <= midForEvenEnabledOptions; ind++) {

			enabledOptions[ind] = priortizedEnabledOptions.get(ind*2-2);  //Example: in case of ind=1, we need to fill up position 1 in enabledOptions since options are at 0,2,4... in priortizedEnabledOptions
		}
 
		//Fill up the remaining positions (from left) in enabledOptions
		ind = enabledOptionsSize;
		// Entries at odd indexes fill from the last position backwards. For 5 options, indexes 1
		// and 3 go to positions 5 and 4, so the highest priorities sit next to STREAM on both
		// sides.
		int midForOddEnabledOptions = enabledOptionsSize / 2;      //Note: enabledOptionsSize can be ODD here
		for(int i=0; i<midForOddEnabledOptions; i++) {
			
			enabledOptions[ind] = priortizedEnabledOptions.get(i*2+1);   //Example: in case of i=0, we need to fill up the last position in enabledOptions since options are at 1,3,5... in priortizedEnabledOptions
			ind--;
		}
		
		return getArrayList(enabledOptions);
	}

	
	public ArrayList<StreamArcOptionType> getBrandClipEnabledSharingOptions() {
		
		int ind;
		ArrayList<StreamArcOptionType> priortizedEnabledOptions = getEnabledSharingOptionsForStream();
		
		int enabledOptionsSize = priortizedEnabledOptions.size();

		// Layout is GO_TO_SOURCE, the even-index options, FLAG, the odd-index options reversed,
		// then RESTREAM as the last item.
		StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize+3];  //Three clip options to be displayed
		enabledOptions[0] = StreamArcOptionType.CLIP_GO_TO_SOURCE;
		enabledOptions[enabledOptionsSize+2] = StreamArcOptionType.CLIP_RESTREAM;
		
		//Fill up the positions (from right) in enabledOptions
		int midForEvenEnabledOptions = (enabledOptionsSize+1) / 2;  //Example: in case of enabledOptionsSize = 5, only positions 1,2,3 in enabledOptions need to be filled up 
		for(ind = 1; ind <= midForEvenEnabledOptions; ind++) {

			enabledOptions[ind] = priortizedEnabledOptions.get(ind*2-2);  //Example: in case of ind=1, we need to fill up position 1 in enabledOptions since options are at 0,2,4... in priortizedEnabledOptions
		}
		
		// After the loop ind is midForEvenEnabledOptions+1, the slot just after the right-side
		// options.
		enabledOptions[ind] = StreamArcOptionType.CLIP_FLAG;
 
		//Fill up the remaining positions (from left) in enabledOptions
		int midForOddEnabledOptions = enabledOptionsSize / 2;      //Note: enabledOptionsSize can be ODD here
		ind = enabledOptionsSize+1;
		for(int i=0; i<midForOddEnabledOptions; i++) {
			
			enabledOptions[ind] = priortizedEnabledOptions.get(i*2+1);   //Example: in case of i=0, we need to fill up position enabledOptionsSize+1 in enabledOptions since options are at 1,3,5... in priortizedEnabledOptions
			ind--;
		}
		
		return getArrayList(enabledOptions);
	}

	public ArrayList<StreamArcOptionType> getBrandUserClipEnabledSharingOptions() {
		
		int ind;
		ArrayList<StreamArcOptionType> priortizedEnabledOptions = getEnabledSharingOptionsForStream();
		
		int enabledOptionsSize = priortizedEnabledOptions.size();

		// Same layout as the brand clip arc but without RESTREAM, with DELETE in the middle slot;
		// the last odd-index option takes the final position.
		StreamArcOptionType[] enabledOptions = new StreamArcOptionType[enabledOptionsSize+2];  //Two clip options to be displayed
		enabledOptions[0] = StreamArcOptionType.CLIP_GO_TO_SOURCE;
		
		//Fill up the positions (from right) in enabledOptions
		int midForEvenEnabledOptions = (enabledOptionsSize+1) / 2;  //Example: in case of enabledOptionsSize = 5, only positions 1,2,3 in enabledOptions need to be filled up 
		for(ind = 1; ind <= midForEvenEnabledOptions; ind++) {

			enabledOptions[ind] = priortizedEnabledOptions.get(ind*2-2);  //Example: in case of ind=1, we need to fill up position 1 in enabledOptions since options are at 0,2,4... in priortizedEnabledOptions
		}
		
		enabledOptions[ind] = StreamArcOptionType.CLIP_DELETE;
 
		//Fill up the remaining positions (from left) in enabledOptions
		int midForOddEnabledOptions = enabledOptionsSize / 2;      //Note: enabledOptionsSize can be ODD here
		ind = enabledOptionsSize+1;
		for(int i=0; i<midForOddEnabledOptions; i++) {
			
			enabledOptions[ind] = priortizedEnabledOptions.get(i*2+1);   //Example: in case of i=0, we need to fill up position enabledOptionsSize+1 in enabledOptions since options are at 1,3,5... in priortizedEnabledOptions
			ind--;
		}
		
		return getArrayList(enabledOptions);
	}
	
	/**
	 * Does nothing; enabled state is read from preferences each time instead.
	 */
	public void enableStateChanged(StreamArcOptionType sharingType, boolean enabled) {
	}
	 
	public void increasePriorityForOption(StreamArcOptionType optionType) {
	     
		// Clip actions and STREAM are not in the priority list and keep fixed positions.
		if( (optionType == StreamArcOptionType.STREAM) || (optionType == StreamArcOptionType.CLIP_DELETE)
		     || (optionType == StreamArcOptionType.CLIP_FLAG) || (optionType == StreamArcOptionType.CLIP_GO_TO_SOURCE)
		     || (optionType == StreamArcOptionType.CLIP_RESTREAM) ) {
			return;
		}
		
	    int ind;
	    // Only index 0 is used as the target, so a selected option always moves to the front.
	    int highestPriorityLoc = 0;
	    for(ind=0; ind<mSharingOptionsPriorityList.length; ind++) {
	    	if(mSharingOptionsPriorityList[ind] == optionType) {

	    		if(ind!=highestPriorityLoc) {
	    			// Shifts each entry ahead of the chosen one back by one, for example [A,B,C,D]
	    			// choosing C gives [C,A,B,D]; nothing is written when it is already first.
	    			for(int i=ind-1; i>=highestPriorityLoc; i--) {
	    				mSharingOptionsPriorityList[i+1] = mSharingOptionsPriorityList[i];
	    			}
	    			mSharingOptionsPriorityList[highestPriorityLoc] = optionType;
	    			
	    			storeUpdatedPriorityListInPref();
	    		}
	    		
	    		break;
	    	}
	    }
	}
	
	private void storeUpdatedPriorityListInPref() {
		
		SharedPreferences.Editor prefEditor = StreamUtils.getInstance().getPrefsEditor();
		
		String prefKey;
		// Each option's key stores its current index; options with no key here are not saved.
		for(int i=0; i<mSharingOptionsPriorityList.length; i++) {
			prefKey = null;
			switch(mSharingOptionsPriorityList[i]) {
			
			  case CLIPBOARD:
				  prefKey = PrefsCommons.PREF_CLIPBOARD_PRIORITY_KEY;
				  break;
				  
			  case EMAIL:
				  prefKey = PrefsCommons.PREF_EMAIL_PRIORITY_KEY;
				  break;
				  
			  case MESSAGE:
				  prefKey = PrefsCommons.PREF_MESSAGE_PRIORITY_KEY;
				  break;
				  
			  case TWITTER:
				  prefKey = PrefsCommons.PREF_TWITTER_PRIORITY_KEY;
				  break;
				  
			  case CAMERA:
				  prefKey = PrefsCommons.PREF_CAMERA_PRIORITY_KEY;
				  break;
				  
			  case PINTEREST:
				  prefKey = PrefsCommons.PREF_PINTEREST_PRIORITY_KEY;
				  break;
				  
			  case TUMBLR:
				  prefKey = PrefsCommons.PREF_TUMBLR_PRIORITY_KEY;
				  break;
				  
			  case EVERNOTE:
				  prefKey = PrefsCommons.PREF_EVERNOTE_PRIORITY_KEY;
				  break;
				  
			  default:
				  break;
			}
			
			if(prefKey != null) {
				prefEditor.putInt(prefKey, i);
			}
		}
		
		prefEditor.commit();
	}
	
	private String getKeyForOptionType(StreamArcOptionType sharingType) {
		
		// These short keys are used to build tag, icon, message and label resource names; an
		// unmatched type gives null, which becomes the text "null" in those names.
		String key = null;
		switch(sharingType) {
		
		  case CLIPBOARD:
			  key = "cbrd";
			  break;
			  
		  case EMAIL:
			  key = "mail";
			  break;
			  
		  case MESSAGE:
			  key = "mssg";
			  break;
			  
		  case TWITTER:
			  key = "twtr";
			  break;
			  
		  case CAMERA:
			  key = "albm";
			  break;
			  
		  case PINTEREST:
			  key = "pint";
			  break;
			  
		  case TUMBLR:
			  key = "tblr";
			  break;
			  
		  case EVERNOTE:
			  key = "enot";
			  break;	  
			  
		  case STREAM:
			  key = "strm";
			  break;
			  
		  case CLIP_RESTREAM:
			  key = "rstr";
			  break;
			  
		  case CLIP_DELETE:
			  key = "tras";
			  break;
			  
		  case CLIP_FLAG:
			  key = "flag";
			  break;
	
		  case CLIP_GO_TO_SOURCE:
			  key = "sorc";
			  break;
			  
		  default:
			  break;
		}
		
		return key;
	}
	
	public String getTagForOptionType(StreamArcOptionType sharingType) {

		return ("mazsdk_" + getKeyForOptionType(sharingType) + "_tag");
	}
	
	public Drawable getImageForOptionType(StreamArcOptionType sharingType) {
		
		String iconKey = "mazsdk_sharing_arc_icon_" + getKeyForOptionType(sharingType);
		
		return StreamUtils.getInstance().getDrawableFromKey(iconKey);  
	}
	 
	public String getPostingMsgKeyForOptionType(StreamArcOptionType sharingType) {
		
		return ("mazsdk_post_success_" + getKeyForOptionType(sharingType));
	}
	
	public String getSharingSheetPostButtonLabel(StreamArcOptionType sharingType) {
		
		String stringKey = "mazsdk_sharing_sheet_post_button_" + getKeyForOptionType(sharingType);
		
		return StreamUtils.getInstance().getStringFromKey(stringKey);
	}
	
	public boolean getEnabledStateForOption(StreamArcOptionType sharingType) {
		
		boolean ret = false;
		
		SharedPreferences sharedPref = StreamUtils.getInstance().getPreferences();
		// Options not listed here, such as FACEBOOK, LINKEDIN and UNKNOWN, always return false;
		// Tumblr, Pinterest, Evernote and Twitter default to enabled when the preference is unset.
		switch(sharingType) {
		
		  case STREAM:
		  case MESSAGE:
		  case CAMERA:
		  case EMAIL:
		  case CLIPBOARD:	  
		  case CLIP_RESTREAM:
		  case CLIP_DELETE:
		  case CLIP_FLAG:
		  case CLIP_GO_TO_SOURCE:	  
			  ret = true;
			  break;
		
		  case TUMBLR:	  
			  ret = sharedPref.getBoolean(PrefsCommons.PREF_TUMBLR_KEY, true);
			  break;
		  
		  case PINTEREST:
			  ret = sharedPref.getBoolean(PrefsCommons.PREF_PINTEREST_KEY, true);
			  break;
		  
		  case EVERNOTE:
			  ret = sharedPref.getBoolean(PrefsCommons.PREF_EVERNOTE_KEY, true);
			  break;
			  
		  case TWITTER:
			  ret =  sharedPref.getBoolean(PrefsCommons.PREF_TWITTER_KEY, true);
			  break;
			  
		  default:
			  break;
		}
		
		return ret;
	}
}
