/*
 * Logs per-URL timings of page loads: start resets the clock, and recordShouldOverride marks a
 * redirect. end logs the time since the last mark or redirect, plus the total on a URL's second
 * end. start or recordShouldOverride must run first, since lastTime is null until then and end
 * would throw while unboxing it. The maps are never cleared.
 */
package com.kepler.jd.sdk.timing;

import com.kepler.jd.module.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RequestTimer {
	long startTime ;
	long endTime ;
	Long lastTime;
	Map<String,Long> firstVisitTimes=new HashMap<String,Long>();
	Map<String,Long> redirectTimes=new HashMap<String,Long>();		
	
	public void start(String url){
		lastTime=  new Date().getTime();
		startTime=lastTime;

		Logger.log("suwg","start:--"+url);
	}
	
	public void end(String url){
		endTime=new Date().getTime();
		Long time302end=null;
		// Example: start at 0 and recordShouldOverride(A) at 100, then end(A) at 250 takes this
		// branch, logs 150 and moves lastTime to 250.
		if((time302end=redirectTimes.get(url))!=null){
			lastTime=endTime;
			Logger.log("suwg","302完成:--"+(endTime-time302end)+"  "+url);
		}else{
			Logger.log("suwg","should E:"+(endTime-lastTime)+url);
			redirectTimes.put(url,endTime);
		}
		// The first end for a URL is recorded, and a later end for the same URL logs the time
		// since start.
		if(firstVisitTimes.containsKey(url)){
			Logger.log("suwg","总共结束"+(endTime-startTime));
		}else{
			firstVisitTimes.put(url, endTime);
		}
	}
	
	public void recordShouldOverride(String url){
		Long endTime= new Date().getTime();
		Logger.log("suwg","shouldov:--"+(endTime-lastTime)+" "+url);
		lastTime=endTime;
		redirectTimes.put(url,lastTime);
	}
	

}
