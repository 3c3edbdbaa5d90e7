/*
 * Keeps the list of download items in memory as a single instance and saves it as JSON under the
 * "downloads" preference. The service and its worker threads share the Item objects, so most
 * methods lock the store, while status and error are volatile for reads without that lock.
 */
package com.dorlevio.app;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadStore {
    static final String QUEUED = "queued", RUNNING = "running", PAUSED = "paused", DONE = "done";
    static final String FAILED = "failed", NETWORK = "network";
    static final class Item {
        /**
         * done and speed are not saved; done is rebuilt from the file length on load.
         */
        String id, url, name, path; volatile String status; volatile String error = ""; long total, done, speed, createdAt;
    }
    private static DownloadStore instance; private final Context ctx; private final List<Item> items = new ArrayList<>(); private int seq=0;
    private DownloadStore(Context c){ctx=c.getApplicationContext();load();}
    /**
     * Lazily created once with the application context, so every caller shares the same items.
     */
    static synchronized DownloadStore get(Context c){if(instance==null)instance=new DownloadStore(c);return instance;}
    static File dir(Context c){File d=new File(c.getFilesDir(),"downloads");if(!d.exists())d.mkdirs();return d;}
    /**
     * A stored RUNNING, QUEUED or NETWORK status comes back as QUEUED, and a missing status as
     * PAUSED. A parse error ends loading, but entries already read are kept.
     */
    private void load(){try{JSONArray a=new JSONArray(Util.prefs(ctx).getString("downloads","[]"));for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);Item it=new Item();it.id=o.getString("id");it.url=o.getString("url");it.name=o.getString("name");it.path=o.getString("path");it.status=o.optString("status",PAUSED);it.error=o.optString("error","");it.total=o.optLong("total");it.createdAt=o.optLong("createdAt");File f=new File(it.path);it.done=f.exists()?f.length():0;if(RUNNING.equals(it.status)||QUEUED.equals(it.status)||NETWORK.equals(it.status))it.status=QUEUED;items.add(it);}}catch(Exception ignored){}}
    /**
     * Without force, a save within 1500 ms of the previous one is skipped. apply() writes to
     * storage in the background.
     */
    private long lastSave=0; synchronized void save(boolean force){long n=System.currentTimeMillis(); if(!force&&n-lastSave<1500) return; lastSave=n; JSONArray a=new JSONArray();try{for(Item i:items){JSONObject o=new JSONObject();o.put("id",i.id).put("url",i.url).put("name",i.name).put("path",i.path).put("status",i.status).put("error",i.error).put("total",i.total).put("createdAt",i.createdAt);a.put(o);}}catch(Exception ignored){}Util.prefs(ctx).edit().putString("downloads",a.toString()).apply();}
    /**
     * all() returns a copy of the list, so callers can iterate without the lock while the Item
     * objects themselves stay shared.
     */
    synchronized List<Item> all(){return new ArrayList<>(items);} synchronized Item find(String id){for(Item i:items)if(i.id.equals(id))return i;return null;}
    /**
     * Returns the existing item for a URL unless that item FAILED. The id is base-36 millis, "-",
     * a base-36 sequence number, then a random 0–1295 in base 36. Disallowed name characters
     * become "_" ("A/B:C.mp4" gives "A_B_C.mp4"), and n must not be null. New items go to the
     * front.
     */
    synchronized Item add(String u,String n){for(Item i:items)if(i.url.equals(u)&&!FAILED.equals(i.status))return i;Item it=new Item();it.id=Long.toString(System.currentTimeMillis(),36)+"-"+Integer.toString(++seq,36)+Integer.toString((int)(Math.random()*1296),36);it.url=u;it.name=n;String safe=n.replaceAll("[^A-Za-z0-9._ ()-]","_");it.path=new File(dir(ctx),it.id+"-"+safe).getAbsolutePath();it.status=QUEUED;it.createdAt=System.currentTimeMillis();items.add(0,it);save(true);return it;}
    /**
     * Deletes the partial or finished file together with the entry.
     */
    synchronized void remove(String id){Item it=find(id);if(it==null)return;items.remove(it);new File(it.path).delete();save(true);}
    /**
     * The list for display leaves out url and path but includes done and speed.
     */
    synchronized String toJson(){JSONArray a=new JSONArray();try{for(Item i:items)a.put(new JSONObject().put("id",i.id).put("name",i.name).put("status",i.status).put("error",i.error).put("total",i.total).put("done",i.done).put("speed",i.speed).put("createdAt",i.createdAt));}catch(Exception ignored){}return a.toString();}
    synchronized int active(){int n=0;for(Item i:items)if(RUNNING.equals(i.status)||QUEUED.equals(i.status)||NETWORK.equals(i.status))n++;return n;}
}
