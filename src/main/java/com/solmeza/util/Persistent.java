/*
 * Interface for objects with an ID, keyed values, and commit, refresh and delete.
 */
package com.solmeza.util;

public interface Persistent {
    public long id();
    public Object get(String sKey);
    public int set(String sKey, Object pValue);
    public int add(String sKey, Object pValues);
    public int commit();
    public int refresh();
    public int delete();
}
