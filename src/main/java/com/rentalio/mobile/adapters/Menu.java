/*
 * Plain data holder for one navigation entry: id, icon resource, label, an optional JSON page,
 * child entries and a selected flag that the adapters flip to drive highlighting. Children are
 * added straight to the list returned by getSubMenu.
 */
package com.rentalio.mobile.adapters;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class Menu {
	List<Menu> subMenu = new ArrayList<Menu>();
	int imageId = -1;
	String text;
	String id = "";
	boolean selected = false;
	
	JSONObject page;
	
	public Menu(String id, int image, String text){
		this.imageId = image;
		this.text = text;
		this.id = id;
		
	}
	
	public Menu(String id, int image, String text, JSONObject page){
		this.imageId = image;
		this.text = text;
		this.id = id;
		this.page = page;
	}
	
	public void setSelected(boolean selected){
		this.selected = selected;
	}
	
	public boolean isSelected(){
		return selected;
	}
	
	public JSONObject getPage(){
		return page;
	}
	
	public void setPage(JSONObject page){
		this.page = page;
	}
	
	/**
	 * This constructor leaves id null instead of the empty-string default.
	 */
	public Menu(int image, String text){
		this(null, image, text);
	}
	
	public String getId(){
		return this.id;
	}

	public List<Menu> getSubMenu() {
		return subMenu;
	}

	public int getImageId() {
		return imageId;
	}

	public String getText() {
		return text;
	}
}
