/*
 * Runs the nested list inside a submenu row of MainMenuAdapter, showing each child Menu as a title
 * row. A click unmarks the previous child, marks the clicked one, forwards the event to the
 * listener and invalidates, so getView repaints through applySelected. clearSelected and
 * setSelectedMenu let the outer adapter change the highlight from outside. Because selection lives
 * on the Menu objects, it survives rows being rebuilt.
 */
package com.rentalio.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalio.inspinia.R;

import java.util.HashMap;
import java.util.List;

public class SubMenuAdapter extends BaseAdapter {
	private final LayoutInflater layoutInflater; 
	ListView listView;
	List<Menu> menus;
	AdapterView.OnItemClickListener listener;
	Menu selectedMenu = null;	
	/**
	 * Row inflated for each menu, read by getView(Menu); entries are written only when a new row
	 * is inflated.
	 */
	HashMap<Menu, View> views = new HashMap<Menu, View>();
	
	public SubMenuAdapter(Context context, ListView listView, List<Menu> menus){
		this.layoutInflater = LayoutInflater.from(context);
		this.listView = listView;
		this.listView.setOnItemClickListener(new ItemSelected(this.listView));
		this.menus = menus;
	}
	
	public View getView(Menu item){
		return views.get(item);
	}
	
	/**
	 * Unmarks the child but keeps the reference, so a later click simply unmarks it again.
	 */
	public void clearSelected(){
		if(selectedMenu != null)
			selectedMenu.setSelected(false);
		
		notifyDataSetInvalidated();
	}
	
	class ItemSelected implements AdapterView.OnItemClickListener {
	    ListView listView;

	    public ItemSelected(ListView listView) {
	    this.listView = listView;
	   }

	   @Override
	   public void onItemClick(AdapterView<?> arg0, View view, int position,
	     long arg3) {
	      // The ListView's own selected-view flag is cleared so only the Menu flags decide the
	      // highlight.
	      if(arg0.getSelectedView() != null)
	    	  arg0.getSelectedView().setSelected(false);
	      
	      if(selectedMenu != null)
	    	  selectedMenu.setSelected(false);
	            
	      	  selectedMenu = menus.get(position);
	      	  selectedMenu.setSelected(true);
	      
	       if(listener != null)
	    	   listener.onItemClick(arg0, view, position, arg3);
	     
	       notifyDataSetInvalidated();	       
	   }
	}
	 public void setListener(AdapterView.OnItemClickListener listener){
	    	this.listener = listener;
	 }

	@Override
	public int getCount() {
		return this.menus.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.menus.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return this.menus.get(arg0).getImageId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {				
		Menu item = this.menus.get(position);
		// A recycled view is reused as it is; the title and highlight are rewritten on every call,
		// so it shows the current item.
		View itemView = view;
		
		if(itemView == null){
			itemView = this.layoutInflater.inflate(R.layout.ly_container_menu_submenu_item, null);	
			views.put(item, itemView);
		}
		
		((TextView)itemView.findViewById(R.id.mnuTitle)).setText(item.getText());
		applySelected(item, itemView);
	
		return itemView;
	}
	
	/**
	 * Rows whose id is the submenu layout colour lyLabel; any other row colours only its title
	 * text view. The text is black when selected, white otherwise.
	 */
	public void applySelected(Menu menu, View itemView){
		if(menu.isSelected()){
			if(itemView.getId() == R.layout.ly_container_menu_submenu){
				View lyLabel = itemView.findViewById(R.id.lyLabel);
				lyLabel.setBackground(listView.getContext().getResources().getDrawable(R.drawable.drw_container_submenu_selected_bg));
			}
			else{
				View lyLabel = itemView.findViewById(R.id.mnuTitle);
				lyLabel.setBackground(listView.getContext().getResources().getDrawable(R.drawable.drw_container_submenu_selected_bg));
			}
		}
		else
		{
			Drawable drawable = new  ColorDrawable(Color.TRANSPARENT);
			
			if(itemView.getId() == R.layout.ly_container_menu_submenu){
				View lyLabel = itemView.findViewById(R.id.lyLabel);
				lyLabel.setBackground(drawable);
			}
			else{
				View lyLabel = itemView.findViewById(R.id.mnuTitle);
				lyLabel.setBackground(drawable);
			}
		}
		
		((TextView)itemView.findViewById(R.id.mnuTitle)).setTextColor(menu.isSelected() ? Color.BLACK : Color.WHITE);
	}
	
	/**
	 * The menu must not be null, since it is marked without a check.
	 */
	public void setSelectedMenu(Menu menu){
		if(selectedMenu != null)
			selectedMenu.setSelected(false);
		
		menu.setSelected(true);
		selectedMenu = menu;
		notifyDataSetInvalidated();
	}
}
