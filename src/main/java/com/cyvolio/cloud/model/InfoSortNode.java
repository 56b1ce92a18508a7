/*
 * Adds ordering by modified_time to InfoListNode for sorting, and compares equality by movieid
 * when both sides are InfoSortNode.
 */
package com.cyvolio.cloud.model;

public class InfoSortNode extends InfoListNode implements Comparable<Object> {

	@Override
	public int compareTo(Object another) {
		InfoSortNode infoListNode = (InfoSortNode) another;
		return compareByModifiedTime(infoListNode);
	}

	public int compareByModifiedTime(InfoSortNode infoListNode) {
		// Compares the decimal strings character by character, so values with the same number of
		// digits come out in numeric order.
		return String.valueOf(this.modified_time).compareTo(String.valueOf(infoListNode.modified_time));
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof InfoSortNode){
			InfoSortNode sortNode = (InfoSortNode) o;
			return this.movieid.equals(sortNode.movieid);
		}else{
			return super.equals(o);
		}
	}
}
