/*
 * Map that remembers insertion order. It keeps keys and values in parallel lists beside a HashMap,
 * so position i in keys matches position i in values. put refuses duplicate keys, and remove
 * deletes the key from all three structures.
 */
package com.rentalio.proxyRouter.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ListMap<T,V> {

	HashMap<T,V> hashMap=new HashMap<T,V>();
	ArrayList<T> keys=new ArrayList<T>();
	ArrayList<V> values=new ArrayList<V>();
	
	/**
	 * For an existing key it returns false and leaves the stored value unchanged.
	 */
	public boolean put(T t,V v) {
		if(hashMap.containsKey(t))
			return false;
		else 
		keys.add(t);
		values.add(v);
		hashMap.put(t, v);
		return true;
		
	}
	public V getValues(T t) {
		return hashMap.get(t);
	}
	public T getKeys(int index) {
		return keys.get(index);
	}
	/**
	 * Returns the live list, so editing it breaks the match with values and hashMap.
	 */
	public ArrayList<T> getKeys() {
		return keys;
	}
	public V get(T key) {
		return hashMap.get(key);
	}
	public ArrayList<V> getValues(){
		return values;
	}
	public void remove(T key) {
		if(hashMap.containsKey(key)) {
			 // indexOf is a linear scan, and the same index then removes the matching value.
			 int index=keys.indexOf(key);
			keys.remove(index);
			values.remove(index);	
			hashMap.remove(key);
		}
	}
	public int size() {
		
		return hashMap.size();
	}
}
