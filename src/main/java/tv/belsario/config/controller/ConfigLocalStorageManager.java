package tv.belsario.config.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Responsible for reading and writing the configuration data from the local storage.
 */
public class ConfigLocalStorageManager {
    
    /**
     * These are static and shared by every instance, so all managers read and write the same
     * preferences file.
     */
    private static SharedPreferences mSharedPref; // preferences instance
    private static SharedPreferences.Editor mEditor; // editor instance in order to write into preferences
    
	public ConfigLocalStorageManager() {
        // The lock is the ConfigDB class object, so this setup is serialized with any other code
        // that synchronizes on ConfigDB.class.
        synchronized (ConfigDB.class) {
            if (mSharedPref == null || mEditor == null) {
		        // Needs a ConfigDB whose context is already set. A null context here would throw a
		        // NullPointerException.
		        mSharedPref = new ConfigDB().getContext().getSharedPreferences("clasp_shared_preferences", Context.MODE_PRIVATE);
	            mEditor = mSharedPref.edit();
            }
        }
	}
	
	/**
	 * Saves the given data into the local storage using the shared preferences class in Android
	 * @param data the JSON data to be saved in to the local storage
	 */
    public void putData(final String data){
        // commit() writes synchronously and blocks the calling thread until the write finishes.
        mEditor.putString(ConfigConstants.getPreferencesKey("config_data"), data).commit();
    }
    
    /**
     * Returns the config data from the local storage
     * @return the JSON data if found in the local storage, "0" otherwise 
     */
    public String getData(){
        // The default "0" means nothing is stored, so stored data equal to "0" cannot be told
        // apart from missing data.
        return mSharedPref.getString(ConfigConstants.getPreferencesKey("config_data"), "0");
    }
    
    /**
     * Verifies if the config data is found in the local storage
     * @return true if the config data is found in the local storage, false otherwise
     */
    public boolean isDataAvailableInLocalStorage(){
        return mSharedPref.contains(ConfigConstants.getPreferencesKey("config_data"));
    }
    
    /**
     * Saves the given value corresponding to the given key in to the local storage
     * @param key the key to be used to store the corresponding value in local storage
     * @param value the value corresponding to the given key to be stored in preferences
     */
    public void putInDB(String key, String value){
        mEditor.putString(key, value).commit();
    }
    
    /**
     * Returns the value corresponding to the given key from local storage
     * @param key the key to be used to fetch the corresponding value from the local storage
     * @return the value corresponding to the given key from the local storage
     */
    public String getFromDB(String key){
        // Returns null when the key is absent.
        return mSharedPref.getString(key, null);
    }
    
    /**
     * Clears the preferences completely and hence empties the local storage
     */
    public void clear() {
        // Removes every key in this preferences file, not only the config data.
        mEditor.clear().commit();
    }
   
}
