/*
 * Feeds a ListView with top-level Menu entries. A menu without children gets a plain row, and a
 * menu with children gets a row holding a nested ListView run by a SubMenuAdapter. Selection is
 * kept on the Menu objects themselves. Clicks in either list unmark the previous entry, mark the
 * new one, forward to the listener and invalidate, so getView repaints every row through
 * applySelected. The views map ties each Menu to the row built for it. The listener is copied into
 * each SubMenuAdapter when its row is inflated, so setListener has to be called before those rows
 * are built.
 */
package com.rentalio.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalio.inspinia.R;

import java.util.HashMap;
import java.util.List;

public class MainMenuAdapter extends BaseAdapter {
	private final LayoutInflater layoutInflater; 
	/**
	 * The list this adapter serves; the constructor registers the click handler on it, and
	 * applySelected takes drawables from its context.
	 */
	ListView listView;
	List<Menu> menus;
	
	/**
	 * Nested list of the most recently inflated submenu row, overwritten each time one is built;
	 * click handling and setSelectedMenu reach its adapter through this field to clear the submenu
	 * highlight.
	 */
	ListView subMenu = null;
	boolean firstInit = false;
	/**
	 * Currently highlighted top-level menu, or null; a touch on the submenu list also unmarks it.
	 */
	Menu selectedMenu = null;
	/**
	 * Row built for each menu, used by getView to decide whether a recycled view can be kept.
	 */
	HashMap<Menu, View> views = new HashMap<Menu, View>();
	View selectedView;
	AdapterView.OnItemClickListener listener;
	
	public MainMenuAdapter(Context context, ListView listView, List<Menu> menus){
		this.layoutInflater = LayoutInflater.from(context);
		this.listView = listView;
		this.listView.setOnItemClickListener(new ItemSelected(this.listView));
		this.menus = menus;
	}
	
	class ItemSelected implements AdapterView.OnItemClickListener {
	    ListView listView;

	    public ItemSelected(ListView listView) {
	    this.listView = listView;
	   }

	   @Override
	   public void onItemClick(AdapterView<?> arg0, View view, int position,
	     long arg3) {
	       // The submenu highlight is cleared first so only one entry across both lists stays
	       // marked.
	       if(subMenu != null){
	    	   SubMenuAdapter subMenuAdapter = ((SubMenuAdapter)subMenu.getAdapter());	    	   
	    	   subMenuAdapter.clearSelected();
	       }
	       
	       if(selectedMenu != null){
	    	   selectedMenu.setSelected(false);
	       }
	       
	       // The menu is marked before the listener runs, so the listener already sees the new
	       // state through isSelected.
	       menus.get(position).setSelected(true);
	       selectedMenu = menus.get(position);
	       
	       if(listener != null){
	    	   listener.onItemClick(arg0, view, position, arg3);	    	   
	       }
	       
	   	   // Invalidating makes the list rebuild every visible row, which repaints old and new
	   	   // selection alike.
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
	
	/**
	 * UNSPECIFIED specs let the view report its natural height with no limit from a parent.
	 */
	private int getHeightOfView(View v) {
		v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return v.getMeasuredHeight();
	}

	@Override
	public long getItemId(int arg0) {
		// The id is the menu's image resource, so two menus sharing an icon report the same id.
		return this.menus.get(arg0).getImageId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {				
		Menu item = this.menus.get(position);		
		// A recycled view is kept only if it is exactly the row stored for this menu; a row made
		// for another menu, including one of the other layout, is dropped and a new one inflated.
		View itemView = (view != null && view == views.get(item)) ? view : null;
		
		// Content is set only when a view is inflated; a recycled view is reused only if it was
		// built for this menu, and then goes straight to applySelected.
		if(itemView == null){
			if(item.getSubMenu().size() == 0){
				itemView = this.layoutInflater.inflate(R.layout.ly_container_menu_main_item, null);
				// The layout resource id doubles as the view id so applySelected can tell plain
				// rows from submenu rows.
				itemView.setId(R.layout.ly_container_menu_main_item);
				((TextView)itemView.findViewById(R.id.mnuTitle)).setText(item.getText());
				((TextView)itemView.findViewById(R.id.mnuTitle)).setCompoundDrawablesWithIntrinsicBounds(item.getImageId(),0,0 ,0);

				// The last row hides its divider; all others show it.
				if(position == menus.size() - 1)			
					itemView.findViewById(R.id.lyDivider).setVisibility(View.INVISIBLE);
				else
					itemView.findViewById(R.id.lyDivider).setVisibility(View.VISIBLE);
			}
			else{
				itemView = this.layoutInflater.inflate(R.layout.ly_container_menu_submenu, null);
				itemView.setId(R.layout.ly_container_menu_submenu);
				((TextView)itemView.findViewById(R.id.mnuTitle)).setText(item.getText());
				((TextView)itemView.findViewById(R.id.mnuTitle)).setCompoundDrawablesWithIntrinsicBounds(item.getImageId(),0,0 ,0);

				// Stored in the shared field so click handling and setSelectedMenu can clear this
				// list's selection.
				subMenu = (ListView)itemView.findViewById(R.id.lstSubmenu);

		        ViewGroup.LayoutParams params = subMenu.getLayoutParams();
		        
		        // Inflated only to measure the height of one submenu row; it is never shown.
		        View tmp = this.layoutInflater.inflate(R.layout.ly_container_menu_submenu_item, null);	        
				SubMenuAdapter subMenuAdapter = new SubMenuAdapter(this.layoutInflater.getContext(), subMenu, item.getSubMenu());
				subMenuAdapter.setListener(listener);
				int itemHeight = getHeightOfView(tmp);
				// Example: 7 children at 40 px each give 280, above the cap of 200, so the nested
				// list is 200 px high, shows five rows and scrolls the rest.
				int totalHeight = (item.getSubMenu().size() * itemHeight);
				int maxHeight = itemHeight * 5;
				
				if(totalHeight > maxHeight)
					totalHeight = maxHeight;
				
		        // set list view height, at most five rows
		        params.height = totalHeight;
		        subMenu.setLayoutParams(params);
				
				subMenu.setAdapter(subMenuAdapter);
				
				// On ACTION_DOWN the top-level selection is unmarked; returning false leaves the
				// touch to the list so its item clicks still fire.
				subMenu.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						int action = ev.getAction();
						if(action == MotionEvent.ACTION_DOWN){
							if(selectedMenu != null)
								selectedMenu.setSelected(false);					
						}	
						
						return false;
					}
					
				});
			}
			
			// Recorded so later getView calls can reuse this row for the same menu.
			views.put(item, itemView);
		}
		
		// Runs for fresh and reused rows alike, so highlight changes appear without re-inflating.
		applySelected(item, itemView);
		return itemView;
	}
	
	/**
	 * Sets the selection from code without calling the listener; null unmarks the current menu but
	 * leaves the stored reference in place.
	 */
	public void setSelectedMenu(Menu menu){
		
		if(subMenu != null){
			SubMenuAdapter subMenuAdapter = (SubMenuAdapter)subMenu.getAdapter();
			
			if(subMenuAdapter != null){
				subMenuAdapter.clearSelected();
			}
		}
		
		if(selectedMenu != null){
			selectedMenu.setSelected(false);
		}
		
		if(menu != null){
			menu.setSelected(true);
			selectedMenu = menu;
		}
			
		notifyDataSetInvalidated();
	}
	
	/**
	 * A submenu row colours only its lyLabel area so the nested list keeps its own background; a
	 * plain row colours the whole row. The title is black when selected and white otherwise.
	 */
	private void applySelected(Menu menu, View itemView){
		Drawable drawable = new  ColorDrawable(Color.TRANSPARENT);
		
		if(menu.isSelected()){
			if(itemView.getId() == R.layout.ly_container_menu_submenu){
				View lyLabel = itemView.findViewById(R.id.lyLabel);
				lyLabel.setBackground(listView.getContext().getResources().getDrawable(R.drawable.drw_container_menu_selected_bg));
			}
			else{
				itemView.setBackground(listView.getContext().getResources().getDrawable(R.drawable.drw_container_menu_selected_bg));
			}
			
		}else{
			if(itemView.getId() == R.layout.ly_container_menu_submenu){
				View lyLabel = itemView.findViewById(R.id.lyLabel);
				lyLabel.setBackground(drawable);
			}
			else{
				itemView.setBackground(drawable);
			}
		}
		
		((TextView)itemView.findViewById(R.id.mnuTitle)).setTextColor(menu.isSelected() ? Color.BLACK : Color.WHITE);
	}
}
