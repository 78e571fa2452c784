/*
 * Keeps one app-wide cache of subjects, each with its specialties, loaded from the server.
 * updateSubjects starts a background thread running ConnectPHPToGetJSONGet, which replies through
 * mHandler; the handler parses the JSON and rebuilds subjectList. The three getters read that
 * cache. When it is empty they start a fetch and return at once with an empty, "" or null result,
 * so callers see data only on a later call. isUpdating ensures that only one fetch runs at a time.
 */
package com.evdevan.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evdevan.data.Specialty;
import com.evdevan.data.Subject;
import com.evdevan.network.ConnectPHPToGetJSONGet;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectManager {
	private static final String TAG = "SubjectManager";
	private static SubjectManager mInstance;
	private ArrayList<Subject> subjectList = new ArrayList<>();
	
	private String URL_GETSUBJECT = ConstUtils.BASEURL2 + "subject";
	
	/**
	 * Set before the fetch thread starts and cleared as the first step of handleMessage, even when
	 * the reply carries no object.
	 */
	private boolean isUpdating = false;
	
	public static SubjectManager getInstance() {
		if (mInstance == null)
			mInstance = new SubjectManager();
		return mInstance;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
	    @Override
        public void handleMessage(Message msg) {
	    	isUpdating = false;
	    	
	    	if (msg.obj != null) {
	    		JSONObject json = (JSONObject) msg.obj;
	    		// A missing "result" counts as 1 and skips parsing. The list is replaced only when
	    		// result is not 1 and a "data" array is present; otherwise the previous list
	    		// stays.
	    		int result = json.optInt("result", 1);
		    	if (result != 1) {
		    		JSONArray data = json.optJSONArray("data");
		    		if (data != null) {
		    			subjectList.clear();
		    			for (int i = 0; i < data.length(); i++) {
		    				JSONObject subjectObject = data.optJSONObject(i);
		    				if (subjectObject != null) {
		    					String id = subjectObject.optString("id", "");
		    					String name = subjectObject.optString("name", "");
		    					// org.json's optString turns a JSON null into the text "null", so
		    					// entries with an empty or "null" id or name are dropped.
		    					if (id.isEmpty() || id.equals("null") 
		    							|| name.isEmpty() || name.equals("null")) {
		    						continue;
		    					}
		    					
		    					JSONArray sList = subjectObject.optJSONArray("specialty");
		    					// A subject without a "specialty" array still gets an empty list,
		    					// not null, so getSpecialtyList never returns null for a subject
		    					// it finds.
		    					ArrayList<Specialty> specialtyList = new ArrayList<>();
		    					if (sList != null) {
		    						for (int j = 0; j < sList.length(); j++) {
		    							JSONObject specialtyObject = sList.optJSONObject(j);
		    							if (specialtyObject != null) {
		    								String specialtyId = specialtyObject.optString("id", "");
		    			    				String specialtyName = specialtyObject.optString("name", "");
		    			    				if (specialtyId.isEmpty() || specialtyId.equals("null") 
		    			    						|| specialtyName.isEmpty() || specialtyName.equals("null")) 
		    			    					continue;
		    								
		    			    				Specialty specialty = new Specialty();
		    			    				specialty.id = specialtyId;
		    			    				specialty.name = specialtyName;
		    			    				specialtyList.add(specialty);
		    							}
		    						}
		    					}
		    					
		    					Subject subject = new Subject();
		    					subject.id = id;
		    					subject.name = name;
		    					subject.specialtyList = specialtyList;
		    					subjectList.add(subject);
		    				}
		    			}
		    		}
		    	}
	    	}
	    }
	};
	
	/**
	 * Returns the cached list itself, which the handler later clears and refills in place. The
	 * first call, made before any data has arrived, returns it empty.
	 */
	public ArrayList<Subject> getSubjectList() {
		if (subjectList == null || subjectList.isEmpty())
			updateSubjects();
		return subjectList;
	}
	
	/**
	 * Returns "" for a blank id, for an empty cache (after starting a fetch) and when no subject
	 * id matches.
	 */
	public String getSubjectName(String subjectId) {
		String name = "";
		if (subjectId == null || subjectId.trim().isEmpty())
			return name;
		
		if (subjectList == null || subjectList.isEmpty()) {
			updateSubjects();
			return name;
		}
		
		for (int i = 0; i < subjectList.size(); i++) {
			Subject s = subjectList.get(i);
			if (subjectId.equals(s.id))
				return s.name;
		}
		
		return name;
	}
	
	/**
	 * Returns null for a blank id, for an empty cache and for an unknown id; a match returns the
	 * subject's own specialty list.
	 */
	public ArrayList<Specialty> getSpecialtyList(String subjectId) {
		ArrayList<Specialty> list = null;
		if (subjectId == null || subjectId.trim().isEmpty())
			return list;
		
		if (subjectList == null || subjectList.isEmpty()) {
			updateSubjects();
			return list;
		}
		
		for (int i = 0; i < subjectList.size(); i++) {
			Subject s = subjectList.get(i);
			if (subjectId.equals(s.id))
				return s.specialtyList;
		}
		
		return list;
	}
	
	public void updateSubjects() {
		// Calls made while a fetch is in flight return at once, so repeated getter calls on an
		// empty cache start only one request.
		if (isUpdating) {
			Log.d(TAG, "is updating subjects, ignore this time");
			return;
		}
		isUpdating = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		new Thread(new ConnectPHPToGetJSONGet(URL_GETSUBJECT, mHandler, params)).start();
	}
}
