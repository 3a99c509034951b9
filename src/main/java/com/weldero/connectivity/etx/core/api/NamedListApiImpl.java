/*
 * Keeps named lists of strings in memory, keyed by name and held per instance. The constructor
 * seeds two lists: profile icon paths and screen resolutions. Readers get copies, while the add
 * and remove methods change the stored lists and the map directly.
 */
package com.weldero.connectivity.etx.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedListApiImpl implements NamedListApi {
	
	private static Logger logger = LoggerFactory.getLogger(NamedListApiImpl.class);
	
	/**
	 * A HashMap, so getAllLists returns names in no fixed order.
	 */
	protected Map<String,ArrayList<String>> allNamedLists = new HashMap<String,ArrayList<String>>();
	
	public NamedListApiImpl(){		
		//List profileicons
		ArrayList <String> list1 = new ArrayList();
		 list1.add("global/blue_etx_profile_icon");
		 list1.add("global/branch_etxprofileicon");
		 list1.add("global/calculator_etxprofileicon");
		 list1.add("global/console_etxprofileicon");
		 list1.add("global/cpu2_etxprofileicon");
		 list1.add("global/cpu_etxprofileicon");
		 list1.add("global/drawing_utensils_etxprofileicon");
		 list1.add("global/window_colors2_etxprofileicon");
		 list1.add("global/movie_etxprofileicon");
		 list1.add("global/photo_landscape2_etxprofileicon");
		 list1.add("global/set_square_etxprofileicon");
		 list1.add("global/window_oscillograph_etxprofileicon");
		 list1.add("global/windows_desktop_etxprofileicon");
		 list1.add("global/windows_application_etxprofileicon");
		 list1.add("global/xdmcp_broadcast_etxprofileicon");
		 list1.add("global/xdmcp_query_etxprofileicon");
		 allNamedLists.put("global.profileicons",list1);
		//List screenresolutions 
		ArrayList <String> list2 = new ArrayList();
		 // Each entry is JSON-style text giving a display label plus width and height, all as
		 // strings.
		 list2.add("{ \"display\":\"1024x768\", \"width\":\"1024\", \"height\":\"768\" }");
		 list2.add("{ \"display\":\"1280x800\", \"width\":\"1280\", \"height\":\"800\" }");
		 list2.add("{ \"display\":\"1280x1024\", \"width\":\"1280\", \"height\":\"1024\" }");
		 list2.add("{ \"display\":\"1366x768\", \"width\":\"1366\", \"height\":\"768\" }");
		 list2.add("{ \"display\":\"1440x900\", \"width\":\"1440\", \"height\":\"900\" }");
		 list2.add("{ \"display\":\"1680x1050\", \"width\":\"1680\", \"height\":\"1050\" }");
		 list2.add("{ \"display\":\"1920x1080\", \"width\":\"1920\", \"height\":\"1080\" }");
		 list2.add("{ \"display\":\"1920x1200\", \"width\":\"1920\", \"height\":\"1200\" }");
		 list2.add("{ \"display\":\"2560x1440\", \"width\":\"2560\", \"height\":\"1440\" }");
		 list2.add("{ \"display\":\"3840x2160\", \"width\":\"3840\", \"height\":\"2160\" }");
		 allNamedLists.put("global.screenresolutions",list2);
	}
	
	@Override
	public List<String> getAllLists(){
		return new ArrayList(allNamedLists.keySet());
	}
	
	@Override
	public List<String> getList(String listName){
		// Returns a copy, so callers cannot change the stored list; an unknown name makes get
		// return null, and the ArrayList constructor then throws NullPointerException.
		return new ArrayList(allNamedLists.get(listName));
	}
	
	public void setList(String listName, List<String> newlist){
		removeList(listName);
		// Stores a copy, so later changes to the caller's list do not reach the map.
		allNamedLists.put(listName, new ArrayList(newlist));
	}
	
	public void removeList(String listName){
		allNamedLists.remove(listName);
	}
	
	/**
	 * A duplicate item is not added again, and a missing list is created holding just the item;
	 * the remove and put then store the result under the name.
	 */
	public void addListItem(String listName, String item){
		ArrayList <String> value = allNamedLists.get(listName);
		
		if(value != null){
			if(!value.contains(item)){
				value.add(item);
			}
		} else {
			value = new ArrayList();
			value.add(item);
		}
		allNamedLists.remove(listName);
		allNamedLists.put(listName, value);
	}
	
	/**
	 * Removes the first matching item; if that empties the list, the name is dropped from the map.
	 * A missing list or item leaves everything unchanged.
	 */
	public void removeListItem(String listName, String item){
		ArrayList <String> value = allNamedLists.get(listName);
		
		if(value!=null && value.contains(item)){
			value.remove(item);
			allNamedLists.remove(listName);
			
			if(value.size() > 0){
				allNamedLists.put(listName, value);	
			}
		}
	}
}
