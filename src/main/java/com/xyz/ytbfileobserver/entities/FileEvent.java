/*
 * Carries one observed change: the full path of the new entry and the FileObserver event mask.
 */
package com.xyz.ytbfileobserver.entities;

public class FileEvent {
    public String path;
    public int mask;
    public FileEvent(String path,int mask){
        this.path=path;
        this.mask=mask;
    }
}
