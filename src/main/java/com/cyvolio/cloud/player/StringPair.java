/*
 * Mutable pair of two public strings; the no-argument constructor leaves both null.
 */
package com.cyvolio.cloud.player;

public class StringPair 
{
    public String first;
    public String second;

    public StringPair() {

    }
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

}
