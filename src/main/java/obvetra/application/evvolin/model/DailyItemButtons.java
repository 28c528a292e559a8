/*
 * Defines the fixed set of record buttons for the main grid and for the stat tab. It turns the
 * JSON order lists kept in the "evvolin_pref" preferences into ordered button lists for the main,
 * setting, pattern and stat screens. Readers parse the saved list with Gson and check its length
 * against the default table. When the length does not match, the main readers fall back to the
 * default order and the stat tab reader returns null. Each saved entry holds only an id and a
 * shown flag, and the readers rebuild the icon, title and activity type by looking the id up in
 * the static tables. The migration methods move older stored forms to the current keys and pad the
 * lists to the current table size; the two main migrations must run in order, because the second
 * reads the key that the first writes.
 */
package obvetra.application.evvolin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.R;

/**
 * Static tables of the daily record buttons and the stat buttons, plus helpers that read, save and
 * migrate the user's button order and visibility in the "evvolin_pref" preferences.
 */
public class DailyItemButtons {
	public static final String TAG = "DailyItemButtons";

	/**
	 * Ids are stored in preferences, so each value must stay fixed. Their numeric order differs
	 * from the display order of the default table below.
	 */
	public static final int BUTTON_ID_MOTHER_MILK = 0;
	public static final int BUTTON_ID_MOTHER_MILK_BOTTLE = 1;
	public static final int BUTTON_ID_MOTHER_MILK_PUMP = 2;
	public static final int BUTTON_ID_DRY_MILK = 3;
	public static final int BUTTON_ID_FOOD = 4;
	public static final int BUTTON_ID_DIAPER = 5;
	public static final int BUTTON_ID_SLEEP = 6;
	public static final int BUTTON_ID_BATH = 7;
	public static final int BUTTON_ID_ETC = 8;
	public static final int BUTTON_ID_HOSPITAL = 9;
	public static final int BUTTON_ID_TEMPERATURE = 10;
	public static final int BUTTON_ID_MEDICINE = 11;
	public static final int BUTTON_ID_SNACK = 12;
	public static final int BUTTON_ID_PLAY = 13;
	public static final int BUTTON_ID_MILK = 14;
	public static final int BUTTON_ID_WATER = 15;
	
	/**
	 * Must equal the length of dailyItemButtons. findDailyItemButtonById and
	 * findSearchRecordTypeById loop up to this bound, and migrateForMainButtonsFor326 pads saved
	 * lists to it.
	 */
	public static final int NUM_OF_ALL_BUTTONS = 16;
	/**
	 * Equals the length of statItemButtons. getOrderedButtonsForStat itself checks against that
	 * array's length rather than this constant.
	 */
	public static final int NUM_OF_ALL_STAT_BUTTONS = 13;
	
	/**
	 * Ids in the hundreds exist only in the stat table, so lookups in the daily table return null
	 * for them.
	 */
	public static final int BUTTON_ID_DAILY_STAT = 100;
	public static final int BUTTON_ID_TOTAL_FEEDING = 101;
	
	/**
	 * Ids of the two extra tiles appended after the record buttons. They appear in neither table,
	 * so id lookups return null for them.
	 */
	public static final int SPECIAL_BUTTON_ID_SETTING = 200;
	public static final int SPECIAL_BUTTON_ID_LINK = 201;
	
	/**
	 * Default display order of the main buttons, all shown, because the four-argument constructor
	 * sets isShown to true. getOrderedButtons shows them in this order when the saved order is
	 * missing or has a different length. findNotContainedButtonFromList also scans in this order.
	 */
	private static final DailyItemButton[] dailyItemButtons = 
	{
	    new DailyItemButton(BUTTON_ID_MOTHER_MILK, R.drawable.daily_buttons_breast_feeding,  R.string.mother_milk, "breast_feeding"),
		new DailyItemButton(BUTTON_ID_DRY_MILK, R.drawable.daily_buttons_dry, R.string.dry_milk, "dried_milk"),
		new DailyItemButton(BUTTON_ID_FOOD, R.drawable.daily_buttons_weaning, R.string.food, "weaning"),
	    
	    new DailyItemButton(BUTTON_ID_DIAPER, R.drawable.daily_buttons_diaper, R.string.diaper, "diaper"), 
	    new DailyItemButton(BUTTON_ID_SLEEP, R.drawable.daily_buttons_sleeping, R.string.sleep, "sleep"),  
	    
	    new DailyItemButton(BUTTON_ID_MOTHER_MILK_PUMP, R.drawable.daily_buttons_pumping, R.string.mother_milk_pump, "pumping"), 
	    new DailyItemButton(BUTTON_ID_MOTHER_MILK_BOTTLE, R.drawable.daily_buttons_pumped, R.string.mother_milk_bottle, "pumped_milk"), 
	    
	    new DailyItemButton(BUTTON_ID_BATH, R.drawable.daily_buttons_bath,  R.string.bath, "bath"),
	    new DailyItemButton(BUTTON_ID_HOSPITAL, R.drawable.daily_buttons_hospital, R.string.hospital, "hospital"),  
	    
	    new DailyItemButton(BUTTON_ID_TEMPERATURE, R.drawable.daily_buttons_temperature, R.string.temperature, "temperature"), 
	    new DailyItemButton(BUTTON_ID_MEDICINE, R.drawable.daily_buttons_medicine,  R.string.medicine, "medicine"), 
	    
	    new DailyItemButton(BUTTON_ID_SNACK, R.drawable.daily_buttons_snack, R.string.snack, "snack"), 
	    new DailyItemButton(BUTTON_ID_MILK, R.drawable.daily_buttons_milk, R.string.milk, "milk"),
	    new DailyItemButton(BUTTON_ID_WATER, R.drawable.daily_buttons_water, R.string.water, "water"), 
	    
	    new DailyItemButton(BUTTON_ID_PLAY, R.drawable.daily_buttons_play, R.string.play, "play"),
	    new DailyItemButton(BUTTON_ID_ETC, R.drawable.daily_buttons_etc, R.string.etc, "etc"), 
	};
	
	/**
	 * Single shared instances. The readers append these objects themselves, not copies, so any
	 * change a caller makes to one of them is seen in every later list. The link tile has no title
	 * resource.
	 */
	private static final DailyItemButton sMoreButton = new DailyItemButton(SPECIAL_BUTTON_ID_SETTING, R.drawable.daily_buttons_setting, R.string.settings, "") ;	
	private static final DailyItemButton sLinkButton = new DailyItemButton(SPECIAL_BUTTON_ID_LINK, R.drawable.icon_connect, 0, "");
	
	/**
	 * Entry of a saved order list as Gson reads and writes it: only the id and the shown flag,
	 * under the names given by SerializedName.
	 */
	public static class DailyItemModel implements Cloneable
	{
		@SerializedName("buttonId")
		public int buttonId;
		@SerializedName("isShown")
		public boolean isShown;
		
	 	public DailyItemModel(int buttonId, boolean isShown)
		{
			super();
			this.buttonId = buttonId;
			this.isShown = isShown;
		}
	 	
	 	@Override
	 	public Object clone() throws CloneNotSupportedException {
	 		return super.clone();
	 	}
	 	
	 	@Override
	 	public boolean equals(Object object) {
	 		if ( object == null )
	 			return false;
	 		
	 		if ( this ==  object )
	 			return true;
	 		
	 		// Compares exact classes, so a DailyItemButton never equals a plain DailyItemModel
	 		// with the same id.
	 		if ( getClass() != object.getClass() )
	 			return false;
	 		
	 		DailyItemModel that = (DailyItemModel)object;
	 				
	 		return this.buttonId == that.buttonId;
	 	}
	};
	
	
	/**
	 * A model plus its display data: icon and title resource ids, and the activity type string
	 * that getRecordTypesForSearchRecord matches against the enabled types.
	 */
	public static class DailyItemButton extends DailyItemModel
	{
		public int resIcon;					
		public int resTitle;				
		public String activityType;		

		public DailyItemButton(int buttonId, int resIcon, int resTitle, String activityType, boolean isShown  )
		{
			super(buttonId, isShown);
			
			this.resIcon = resIcon;
			this.resTitle = resTitle;
			this.activityType = activityType;
		}
		
		public DailyItemButton(int buttonId, int resIcon, int resTitle, String activityType )
		{
			super(buttonId, true);
			
			this.resIcon = resIcon;
			this.resTitle = resTitle;
			this.activityType = activityType;
		}
		
		/**
		 * Merges a saved entry with its table entry. The id and shown flag come from the saved
		 * model; the resources and activity type come from the table button.
		 */
		public DailyItemButton(DailyItemButton defaultButton, DailyItemModel itemModel)
		{
			super(itemModel.buttonId, itemModel.isShown);
			resIcon = defaultButton.resIcon;
			resTitle = defaultButton.resTitle;
			activityType = defaultButton.activityType;
		}
		
		/**
		 * Copy constructor used when handing buttons out, so that changes to the returned objects
		 * leave the static tables untouched.
		 */
		public DailyItemButton(DailyItemButton defaultButton)
		{
			super(defaultButton.buttonId, defaultButton.isShown);
			resIcon = defaultButton.resIcon;
			resTitle = defaultButton.resTitle;
			activityType = defaultButton.activityType;
		}
		
	};
	

	/**
	 * Keys of the current JSON order lists for the main grid and the stat tab. saveOrder and
	 * saveStatOrder write them, and the readers read them.
	 */
	private static final String PREF_KEY_BUTTONS_ORDER_STRING_MAIN_CURRENT = "ButtonsOrderStringMain"; 		
	private static final String PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT = "ButtonsOrderStringStat"; 		

	
  	/**
  	 * Returns a new array of new DailyItemButton copies, or null for a null array.
  	 */
  	private static DailyItemButton [] cloneDailyItemButtonArray(DailyItemButton[]  buttons)
	{
		if ( buttons == null )
		{
			return null;
		}
		
		DailyItemButton[] cloned = new DailyItemButton[buttons.length];
		
		for( int i = 0 ; i < buttons.length ; i++ )
		{
			cloned[i] = new DailyItemButton(buttons[i]);
		}
		
		return cloned;		
	}
  	
  	
  	/**
  	 * Linear search of the daily table. It returns the shared table entry itself, so callers wrap
  	 * it in a new DailyItemButton before handing it out. Returns null for unknown ids, such as the
  	 * stat-only ids 100 and 101.
  	 */
  	private static DailyItemButton findDailyItemButtonById(int buttonId)
  	{
  		for ( int i = 0 ; i < NUM_OF_ALL_BUTTONS ; i++ )
  		{
  			if( dailyItemButtons[i].buttonId == buttonId )
  			{
  				return dailyItemButtons[i];
  			}
  		}
  		
  		return null;
  	}
  	
  	
  	/**
  	 * Same search over the stat table. Ids absent from it, such as BUTTON_ID_BATH, give null.
  	 */
  	private static DailyItemButton findStatItemButtonById(int buttonId)
  	{
  		for ( DailyItemButton button : statItemButtons )
  		{
  			if ( button.buttonId == buttonId )
  			{
  				return button;
  			}
  		}
  		
  		return null;
  	}
  	
  	
  	/**
  	 * Matches by activityType, not by id, and returns the first table entry with that string. A
  	 * null argument gives null, because String.equals(null) is false.
  	 */
  	private static DailyItemButton findSearchRecordTypeById(String searchRecordType)
  	{
  		for ( int i = 0 ; i < NUM_OF_ALL_BUTTONS ; i++ )
  		{
  			if( dailyItemButtons[i].activityType.equals(searchRecordType) )
  			{
  				return dailyItemButtons[i];
  			}
  		}
  		
  		return null;
  	}
  	
  	
  	/**
  	 * Keys of older stored forms, read only by the migration methods.
  	 */
  	private static final String PREF_KEY_BUTTONS_ORDER_BACKUP = "ButtonsOrderString";
		
	private static final String PREF_KEY_BUTTONS_ORDER_STRING_STAT_V_3_9_1 = "ButtonsOrderStringStat_v_3_9_1";
		
  	
  	/**
  	 * Parses a JSON array of entries into a model array. Empty or null text gives null. Gson
  	 * throws on malformed JSON, and the exception is not caught here, so it reaches the caller.
  	 */
  	private static final DailyItemModel[] getSavedPrefButtonIdList(String savedPrefValue)
	{
		if ( TextUtils.isEmpty(savedPrefValue) )
		{
			return null;
		}
		else
		{
			Gson gson = new Gson();
			return gson.fromJson(savedPrefValue, DailyItemModel[].class);
		}
	}
  	
  	
  	// Returns the first default button whose id is not in the given list
  	private static DailyItemModel findNotContainedButtonFromList(ArrayList<DailyItemModel> itemList)
  	{
  		// Scanning in table order means missing buttons are appended in default display order. The
  		// result carries the table's isShown, which is true; migrateForMainButtonsFor326 replaces
  		// it. Returns null once every table id is present.
  		DailyItemButton[] wholeButtons = dailyItemButtons;
  		
  		for ( DailyItemModel wholeItem : wholeButtons )
  		{
  			boolean contained = false;
  			for ( DailyItemModel item : itemList )
  			{
	  			if ( wholeItem.buttonId == item.buttonId )
	  			{
	  				contained = true;
	  				break;
	  			}
  			}
  			
  			if ( !contained )
  			{
  				return new DailyItemModel(wholeItem.buttonId, wholeItem.isShown);
  			}
  		}
  		
  		return null;
  	}
  	
  	
  	/**
  	 * Each call returns fresh copies, so callers may reorder or change them freely.
  	 */
  	public static final DailyItemButton[] getDefaultOrderedButtons()
  	{
  		return cloneDailyItemButtonArray(dailyItemButtons);
  	}
  	
  	
  	public static final DailyItemButton[] getDefaultOrderedStatButtons()
  	{
  		return cloneDailyItemButtonArray(statItemButtons);
  	}
  	
  	
  	/**
  	 * Same copies as getDefaultOrderedButtons, because the search record types are the daily
  	 * buttons.
  	 */
  	public static final DailyItemButton[] getDefaultSearchRecordTypes()
	{
		return cloneDailyItemButtonArray(dailyItemButtons);
	}

  	
  	/**
  	 * Main grid: only the shown buttons, then the settings tile.
  	 */
  	public static ArrayList<DailyItemButton> getOrderedButtonsForMain(Context context)
  	{
  		return getOrderedButtons(context, false, true, false);
  	}
  	
  	/**
  	 * Setting screen: every button, shown or hidden, with no extra tile.
  	 */
  	public static ArrayList<DailyItemButton> getOrderedButtonsForSetting(final Context context)
  	{
  		return getOrderedButtons(context, true, false, false);
  	}
  	
  	/**
  	 * Pattern screen: only the shown buttons, then the link tile.
  	 */
  	public static ArrayList<DailyItemButton> getOrderedButtonsForPattern(Context context)
  	{
  		return getOrderedButtons(context, false, false, true);
  	}
  	 	
  	
  	private static ArrayList<DailyItemButton> getOrderedButtons(Context context, boolean forSetting, boolean addMoreButton, boolean addLinkButton)
  	{
  		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		
  		final String savedPrefValue = prefs.getString(PREF_KEY_BUTTONS_ORDER_STRING_MAIN_CURRENT , "");
  		
  		// getSavedPrefButtonIdList repeats the isEmpty test, so an empty value yields null either
  		// way.
  		final DailyItemModel[] savedPrefButtonIdList = TextUtils.isEmpty(savedPrefValue) ?  null : getSavedPrefButtonIdList(savedPrefValue);
  		
  		final ArrayList <DailyItemButton> shownButtons = new ArrayList<DailyItemButton>();
  		
  		// A saved list is used only if its length equals the table's 16 entries. A 14-entry list,
  		// for example, is ignored in favour of the default order, which is why
  		// migrateForMainButtonsFor326 pads lists to 16.
  		if ( savedPrefButtonIdList == null || savedPrefButtonIdList.length != dailyItemButtons.length  )
  		{
  			final int maxId = dailyItemButtons.length;
  			
  			// The size check cannot end the loop early, since at most one button is added per
  			// index. Every table button is shown by default, so all 16 are added whatever
  			// forSetting is.
  			for( int i = 0 ; shownButtons.size() < maxId && i < maxId  ; i++)
  			{
  				DailyItemButton defaultButton = dailyItemButtons[i];
  				
  				if ( forSetting || defaultButton.isShown ) 
  				{
  					shownButtons.add(new DailyItemButton(defaultButton));
  				}
  			}
  		}
  		else
  		{
  			// Load Saved Button
  			for( DailyItemModel model : savedPrefButtonIdList)
  			{
  	  			// Hidden entries are dropped except on the setting screen, which lists hidden
  	  			// buttons too. Ids not in the table are skipped, so the result can hold fewer than
  	  			// 16 buttons.
  	  			if ( forSetting || model.isShown ) 
  	  			{  				
					DailyItemButton defaultButton = findDailyItemButtonById(model.buttonId);
					
					if ( defaultButton != null )
					{	
  						shownButtons.add(new DailyItemButton(defaultButton, model));
					}
  	  			}
  			}			
  		}
  		
  		if ( addMoreButton )
  		{
  			shownButtons.add(sMoreButton);
  		}
  		
  		if ( addLinkButton )
  		{
  			shownButtons.add(sLinkButton);
  		}
  		
  		return shownButtons;
  	}
  	
  	
  	/**
  	 * Stat tab table in default order, with every entry hidden by the five-argument constructor.
  	 * Its length is the one getOrderedButtonsForStat requires of a saved stat list. The stat
  	 * migrations pick entries by index, so reordering this array changes what they append.
  	 */
  	private static final DailyItemButton [] statItemButtons =
  	{
	    new DailyItemButton(BUTTON_ID_DAILY_STAT, R.drawable.daily_buttons_dailystat,  R.string.daily_stat, "", false),
	    new DailyItemButton(BUTTON_ID_TOTAL_FEEDING, R.drawable.daily_buttons_total_feeding,  R.string.feeding_group, "total_feeding_stat", false),
	    new DailyItemButton(BUTTON_ID_MOTHER_MILK, R.drawable.daily_buttons_breast_feeding,  R.string.mother_milk, "breast_feeding", false),
	    new DailyItemButton(BUTTON_ID_MOTHER_MILK_BOTTLE, R.drawable.daily_buttons_pumped, R.string.mother_milk_bottle, "pumped_milk", false),
	    new DailyItemButton(BUTTON_ID_MOTHER_MILK_PUMP, R.drawable.daily_buttons_pumping, R.string.mother_milk_pump, "pumping", false), 
	    new DailyItemButton(BUTTON_ID_DRY_MILK, R.drawable.daily_buttons_dry, R.string.dry_milk, "dried_milk", false),
	    new DailyItemButton(BUTTON_ID_FOOD, R.drawable.daily_buttons_weaning, R.string.food, "weaning", false),
	    new DailyItemButton(BUTTON_ID_SNACK, R.drawable.daily_buttons_snack, R.string.snack, "snack", false), 
	    new DailyItemButton(BUTTON_ID_MILK, R.drawable.daily_buttons_milk, R.string.milk, "milk", false),
	    new DailyItemButton(BUTTON_ID_WATER, R.drawable.daily_buttons_water, R.string.water, "water", false), 
 	    new DailyItemButton(BUTTON_ID_DIAPER, R.drawable.daily_buttons_diaper,  R.string.diaper, "diaper", false), 
	    new DailyItemButton(BUTTON_ID_SLEEP, R.drawable.daily_buttons_sleeping, R.string.sleep, "sleep", false),  
	    new DailyItemButton(BUTTON_ID_PLAY, R.drawable.daily_buttons_play,  R.string.play, "play", false),
  	};
  	
  	
  	/**
  	 * Setting screen: all entries, with the default order as fallback and no tile.
  	 */
  	public static final ArrayList<DailyItemButton> getOrderedButtonsForStatSetting(Context context)
  	{
  		return getOrderedButtonsForStat(context, true, false);
  	}
  	
  	/**
  	 * Stat tab: shown entries only, null when nothing usable is saved, and the settings tile
  	 * appended.
  	 */
  	public static final ArrayList<DailyItemButton> getOrderedButtonsForStatTab(Context context)
  	{
  		return getOrderedButtonsForStat(context, false, true);
  	}
  	
  	
  	private static final ArrayList<DailyItemButton> getOrderedButtonsForStat(Context context, boolean forSetting, boolean addMoreButton)
  	{
  		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		
  		final String savedPrefValue = prefs.getString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT, "");
   		
  		DailyItemModel[] savedPrefButtonIdList =  TextUtils.isEmpty(savedPrefValue) ?  null : getSavedPrefButtonIdList(savedPrefValue);
  		
  		// A saved list counts only if it has exactly 13 entries, the length of the stat table.
  		if ( savedPrefButtonIdList == null || savedPrefButtonIdList.length != statItemButtons.length  )
  		{
  			// Only the setting screen falls back to the default order
  			if ( !forSetting )
  			{
  	  			return null;
  			}
  			
  			// The default copies are all hidden, but the setting screen keeps hidden entries, so
  			// all 13 are listed.
  			savedPrefButtonIdList = getDefaultOrderedStatButtons();
  		}
  		
  		final ArrayList <DailyItemButton> shownButtons = new ArrayList<DailyItemButton>();
  		
  		for( DailyItemModel model : savedPrefButtonIdList)
  		{
  	  		if ( forSetting || model.isShown ) 
  	  		{
	  			DailyItemButton defaultButton = findStatItemButtonById(model.buttonId);
	  			if ( defaultButton != null )
	  			{
	  				shownButtons.add(new DailyItemButton(defaultButton, model));
	  			}
  	  		}
  		}			
  		
  		// An empty list is reported as null, so callers test only one case. On the tab this
  		// happens when every saved entry is hidden or unknown.
  		if ( shownButtons.size() <= 0 )
  		{
  			return null;
  		}
  				
  		if ( addMoreButton )
  		{
  			shownButtons.add(sMoreButton);
  		}
  		
  		return shownButtons;
  	}
  	  	
  	
  	/**
  	 * Builds one entry per daily table button, in table order. Entries whose activity type is in
  	 * enabledTypes are shown copies; all others are copies with isShown false. For example,
  	 * enabledTypes of ["diaper"] gives 16 entries with only the diaper entry shown.
  	 */
  	public static final ArrayList<DailyItemButton> getRecordTypesForSearchRecord(ArrayList<String> enabledTypes)
  	{
  		DailyItemButton[] defRecordTypes = getDefaultSearchRecordTypes();
  		ArrayList<DailyItemButton> searchRecordTypes = new ArrayList<DailyItemButton>();
  		
  		for( DailyItemButton defRecord : defRecordTypes )
  		{
  			// Each default copy looks itself up again by activity type. The table's activity types
  			// are distinct, so this finds the table entry the copy was made from.
  			DailyItemButton foundRecord = findSearchRecordTypeById(defRecord.activityType);
  			if ( foundRecord != null )
  			{
  				if ( !enabledTypes.contains(defRecord.activityType) )
  				{
  					// disabled 
  					searchRecordTypes.add(new DailyItemButton(foundRecord.buttonId, foundRecord.resIcon, foundRecord.resTitle,foundRecord.activityType, false));
  				}
  				else
  				{
  					searchRecordTypes.add(new DailyItemButton(foundRecord));
  				}
  			}
  		}
  		
  		return searchRecordTypes;
  	}
  	
  	
  	/**
  	 * Serializes the list as a JSON array under the current main key; apply writes asynchronously.
  	 * getOrderedButtons ignores the stored list unless it holds exactly 16 entries.
  	 */
  	public static void saveOrder(Context context, ArrayList<DailyItemModel> orderList)
  	{
		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		
		Gson gson = new Gson();
		Type type = new TypeToken<List<DailyItemModel>>(){}.getType();
		String buttonIdsString = gson.toJson(orderList, type);
		
		prefs.edit().putString(PREF_KEY_BUTTONS_ORDER_STRING_MAIN_CURRENT, buttonIdsString).apply();
  	}

  	/**
  	 * Same as saveOrder, but for the stat key. The stat readers accept the list only with exactly
  	 * 13 entries.
  	 */
  	public static void saveStatOrder(Context context, ArrayList<DailyItemModel> orderList)
  	{
		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		
		Gson gson = new Gson();
		Type type = new TypeToken<List<DailyItemModel>>(){}.getType();
		String buttonIdsString = gson.toJson(orderList, type);
		
		prefs.edit().putString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT, buttonIdsString).apply();
  	}
  	
 	/**
 	 * Carries the old saved order over to the v_3_9_1 key and deletes both old keys.
 	 */
 	public static void migrateForMainButtonsFor239(Context context)
  	{
		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

		// The newer of the two old keys wins. The older key is read only when the newer one is
		// empty or absent.
		String prevSavedStringNew = prefs.getString("ButtonsOrderStringNew" , "");
		if ( TextUtils.isEmpty(prevSavedStringNew) )
		{
			String prevSavedString = prefs.getString(PREF_KEY_BUTTONS_ORDER_BACKUP , "");
			prevSavedStringNew = prevSavedString;
		}

		// The order stored under the old keys is migrated
		final String savedPrefValue = prevSavedStringNew;		

  		if ( TextUtils.isEmpty(savedPrefValue) )
  		{
  			return ;
  		}
  			
  		// The old comma separated ids are parsed. Those found in the table are stored, each shown.
  		// They go under the key that migrateForMainButtonsFor326 reads and then pads to 16.
  		final Integer[] savedPrefButtonIdList = getOldPrefButtonIdList(savedPrefValue);
		
  		ArrayList <DailyItemModel> newSavedList = new ArrayList<DailyItemModel>();
   			
  		// Unknown ids are dropped, so "1,5,99" keeps entries for ids 1 and 5. The shown flag comes
  		// from the table, where it is always true, so every migrated button is shown.
  		for( Integer buttonId : savedPrefButtonIdList)
   		{
   			DailyItemButton defaultButton = findDailyItemButtonById(buttonId.intValue());

   			if ( defaultButton != null )
   			{
   				newSavedList.add(new DailyItemModel(defaultButton.buttonId, defaultButton.isShown));
   			}
   		}
   			
		Gson gson = new Gson();
		Type type = new TypeToken<List<DailyItemModel>>(){}.getType();
		String buttonIdsString = gson.toJson(newSavedList, type);
		prefs.edit().putString("ButtonsOrderString_v_3_9_1", buttonIdsString).apply();
				
		// After a non-empty old value has been migrated, both keys are gone, so a later call finds
		// nothing and returns early.
		removePrevOrderFromPref(context, "ButtonsOrderStringNew");				
		removePrevOrderFromPref(context, "ButtonsOrderString");
  	}
 	
 	
 	public static void migrateForMainButtonsFor326(Context context)
  	{
		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		
		// Reads the key written by migrateForMainButtonsFor239; the constant holds the same string
		// as the literal used there.
		final String savedValue_v_3_9_1 = prefs.getString(PREF_KEY_BUTTONS_ORDER_STRING_MAIN_NEW_V_3_9_1 , "");
		
		if ( TextUtils.isEmpty(savedValue_v_3_9_1) )
		{
			return;
		}
		
		DailyItemModel[] savedPrefButtonIdList = getSavedPrefButtonIdList(savedValue_v_3_9_1);
		
		// An empty array leaves the key in place and writes nothing.
		if ( savedPrefButtonIdList == null || savedPrefButtonIdList.length <= 0 )
		{
			return;
		}
		
		ArrayList<DailyItemModel> beforeSaveList = new ArrayList<DailyItemModel>(Arrays.asList(savedPrefButtonIdList));
		
		// Set when any saved entry is hidden. It decides the shown flag of every appended button.
		boolean hasHiddenButton = false;
		for ( DailyItemModel model : savedPrefButtonIdList )
		{
			if ( !model.isShown )
			{
				hasHiddenButton = true;
				break;
			}
		}
		
		// Append the missing buttons; they are shown only if the user had hidden none
		for ( int size = beforeSaveList.size() ; size < NUM_OF_ALL_BUTTONS ; size++ )
		{
			// Example: a 14-entry list missing ids 14 and 15, with all entries shown, gets 14 and
			// then 15 appended in table order, both shown. Had one entry been hidden, both would
			// be appended hidden. Each pass adds one id, and the loop stops at 16 entries or when
			// every table id is present.
			DailyItemModel missingModel = findNotContainedButtonFromList(beforeSaveList);
			if ( missingModel == null )
			{
				break;
			}
			beforeSaveList.add(new DailyItemModel(missingModel.buttonId, !hasHiddenButton));
		}
		
		// Writes to the current main key and then deletes the v_3_9_1 key, so a later call returns
		// early.
		saveOrder(context, beforeSaveList);
		removePrevOrderFromPref(context, PREF_KEY_BUTTONS_ORDER_STRING_MAIN_NEW_V_3_9_1);
  	}
 	
 	public static void migrateForStatButtonsFor325(Context context)
 	{
		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

  		// An absent key gives "" and then null, so nothing happens.
  		DailyItemModel[] savedPrefButtonIdList = getSavedPrefButtonIdList(prefs.getString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_V_3_9_1, ""));
  		
  		if ( savedPrefButtonIdList == null )
  		{
  			return ;
  		}
  					
		ArrayList<DailyItemModel> beforeSaveList = new ArrayList<DailyItemModel>(Arrays.asList(savedPrefButtonIdList));
		
		// Indices 10 and 7 of the stat table are the diaper and snack entries. Both are appended
		// hidden, after the saved entries.
		DailyItemButton buttonDiaper = statItemButtons[10];
		beforeSaveList.add(new DailyItemModel(buttonDiaper.buttonId, buttonDiaper.isShown));

		DailyItemButton buttonSnack = statItemButtons[7];
		beforeSaveList.add(new DailyItemModel(buttonSnack.buttonId, buttonSnack.isShown));
		
      	// The old key is removed before the extended list is saved under the current stat key.
      	prefs.edit().remove(PREF_KEY_BUTTONS_ORDER_STRING_STAT_V_3_9_1).apply();

		saveStatOrder(context, beforeSaveList);
  	}
 	
 	public static void migrateForStatButtonsFor326(Context context)
 	{
		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

  		// Works on the current stat key, which migrateForStatButtonsFor325 may have just written.
  		// Nothing marks this step as done, and each call appends two more entries.
  		DailyItemModel[] savedPrefButtonIdList = getSavedPrefButtonIdList(prefs.getString(PREF_KEY_BUTTONS_ORDER_STRING_STAT_CURRENT, ""));
  		
  		if ( savedPrefButtonIdList == null )
  		{
  			return;
  		}
  					
		ArrayList<DailyItemModel> beforeSaveList = new ArrayList<DailyItemModel>(Arrays.asList(savedPrefButtonIdList));
		
		// Indices 8 and 9 are the milk and water entries, appended hidden. Example: a 9-entry list
		// grows to 11 in the 325 step and to 13 here, the length getOrderedButtonsForStat accepts.
		DailyItemButton button = statItemButtons[8];
		beforeSaveList.add(new DailyItemModel(button.buttonId, button.isShown));

		button = statItemButtons[9];
		beforeSaveList.add(new DailyItemModel(button.buttonId, button.isShown));

		saveStatOrder(context, beforeSaveList);
  	}
 	
 	public static void migrateOrderedButtonsForStat(Context context)
 	{
 		// Null here means no usable saved stat list: it is absent, has a length other than 13, or
 		// has no shown entry.
 		ArrayList<DailyItemButton> orderedButtons = getOrderedButtonsForStat(context, false, false);
 		
 		if ( orderedButtons == null || orderedButtons.size() <= 0 )
 		{
 			// Writes the full default stat order with only the three ids below shown. A stored
 			// list in which every stat button is hidden is also replaced by this list.
 			ArrayList<DailyItemModel> orderList = new ArrayList<DailyItemModel>();
 			DailyItemButton[] defButtons = getDefaultOrderedStatButtons();
 			
 			// Buttons shown by default in the stat tab
 			int[] shownButtonIds = { BUTTON_ID_DAILY_STAT, BUTTON_ID_MOTHER_MILK, BUTTON_ID_DRY_MILK };
 			
 			// Example: the default order 100, 101, 0, 1, 2, 3 and so on gives the shown flags
 			// true, false, true, false, false, true for those ids. The remaining seven are false.
 			for ( DailyItemModel model : defButtons )
 			{
 				boolean shown = false;
 				for ( int shownButtonId : shownButtonIds )
 				{
 					if ( shownButtonId == model.buttonId )
 					{
 						shown = true;
 						break;
 					}
 				}
 				orderList.add(new DailyItemModel(model.buttonId, shown));
 			}
 			
 			saveStatOrder(context, orderList);
 		}
 	}
 	
 	
 	/**
 	 * Removes one key; apply writes asynchronously.
 	 */
 	private static void removePrevOrderFromPref(Context context, String prefKeyName)
 	{
		final SharedPreferences prefs = context.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
		
		prefs.edit().remove(prefKeyName).apply();
 	}
 		
 	
  	// Parses the old comma separated button id order
  	private static final Integer[] getOldPrefButtonIdList(String savedPrefValue)
	{
		// Empty input gives an empty array, not null, so callers can loop without a null check.
		if ( TextUtils.isEmpty(savedPrefValue) )
		{
			return new Integer[0];
		}
		
		// Empty pieces are skipped, so "3,,5" gives [3, 5]. A piece that is not a plain integer,
		// such as one with a space, makes Integer.parseInt throw NumberFormatException.
		String[] splitedPrefButtonIdList = savedPrefValue.split(",");
		ArrayList<Integer> buttonIdList = new ArrayList<Integer>();
		
		for ( String idString : splitedPrefButtonIdList )
		{
			if ( !TextUtils.isEmpty(idString) )
			{
				buttonIdList.add(Integer.parseInt(idString));
			}
		}
		
		Integer[] result = new Integer[buttonIdList.size()];
		
		buttonIdList.toArray(result);
		
		return result;
	}
  	
 	/**
 	 * Same string as the literal that migrateForMainButtonsFor239 writes to and that
 	 * migrateForMainButtonsFor326 reads.
 	 */
 	private static final String PREF_KEY_BUTTONS_ORDER_STRING_MAIN_NEW_V_3_9_1 = "ButtonsOrderString_v_3_9_1";

  	
  	/**
  	 * Maps a button id to its on or off drawable for toggle display. The link tile has a pair too.
  	 * Ids without a case, such as the stat ids 100 and 101 or the settings tile 200, get -1, which
  	 * callers must check before using it as a resource.
  	 */
  	public static final int getToggleModeOnOffResId(int buttonId, boolean isOnMode)
  	{
  		switch( buttonId )
  		{
	  		case DailyItemButtons.BUTTON_ID_MOTHER_MILK:
	  		{
	  			return (isOnMode ? R.drawable.daily_buttons_breast_feeding_on : R.drawable.daily_buttons_breast_feeding_off);
	  		}
	  			
	  		case DailyItemButtons.BUTTON_ID_DRY_MILK:
	  		{
	  			return (isOnMode ? R.drawable.daily_buttons_dry_on : R.drawable.daily_buttons_dry_off);
	  		}
	  			
	  		case DailyItemButtons.BUTTON_ID_FOOD:
	  		{
	  			return (isOnMode ? R.drawable.daily_buttons_weaning_on : R.drawable.daily_buttons_weaning_off);
	  		}
	  			
	  		case DailyItemButtons.BUTTON_ID_DIAPER:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_diaper_on : R.drawable.daily_buttons_diaper_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_SLEEP:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_sleeping_on : R.drawable.daily_buttons_sleeping_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_MOTHER_MILK_BOTTLE:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_pumped_on : R.drawable.daily_buttons_pumped_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_MOTHER_MILK_PUMP:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_pumping_on : R.drawable.daily_buttons_pumping_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_BATH:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_bath_on : R.drawable.daily_buttons_bath_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_HOSPITAL:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_hospital_on : R.drawable.daily_buttons_hospital_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_TEMPERATURE:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_temperature_on : R.drawable.daily_buttons_temperature_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_MEDICINE:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_medicine_on : R.drawable.daily_buttons_medicine_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_SNACK:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_snack_on : R.drawable.daily_buttons_snack_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_MILK:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_milk_on : R.drawable.daily_buttons_milk_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_WATER:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_water_on : R.drawable.daily_buttons_water_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_PLAY:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_play_on : R.drawable.daily_buttons_play_off);
			}
	  			
	  		case DailyItemButtons.BUTTON_ID_ETC:
			{
	  			return (isOnMode ? R.drawable.daily_buttons_etc_on : R.drawable.daily_buttons_etc_off);
			}
  			
  			case DailyItemButtons.SPECIAL_BUTTON_ID_LINK:
  			{
	  			return (isOnMode ? R.drawable.icon_link_horizontal_24pt : R.drawable.icon_link_off_horizontal_24pt);
  			}
  		}
  		
  		return -1;
  	}
  	
}
