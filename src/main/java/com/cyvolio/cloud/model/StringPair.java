/*
 * Mutable holder for two strings, stored as given.
 */
package com.cyvolio.cloud.model;

public class StringPair {
	public String first;
	public String second;
	public StringPair(String first,String second){
		this.first = first;
		this.second = second;
	}
}
