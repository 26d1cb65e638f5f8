/*
 * A plain ArrayList of Integer that adds no members of its own.
 */
package com.valnenor.gateway;

import java.util.ArrayList;

public class IODays extends ArrayList<Integer> {

}
