/*
 * Holds, per history file name, the activities that can handle an intent together with a bounded
 * history of choices, and notifies observers when either changes. getInstance hands out one shared
 * instance per name and queues a LoadHistoryTask on a single-thread executor. setIntent queries
 * the package manager and wraps each match. chooseActivity and setDefaultActivity append records,
 * which are trimmed, queued for PersistHistoryTask and passed with the activities to the
 * items-changed listener. Per-instance state is guarded by lock, the registry by LOCK.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class IntentChooserModel extends DataSetObservable {
    static final String TAG = IntentChooserModel.class.getSimpleName();

    /**
     * Lock to guard the model registry.
     */
    private static final Object LOCK = new Object();
    
    /**
     * This map stores the acquired instances on the basis of the history filename.
     */
    private static final Map INSTANCES = new HashMap();
    
    /**
     * Executor for the various asynchronous tasks.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    
    /**
     * Lock to guard mutable container data.
     */
    final Object lock = new Object();

    /**
     * Stored with a .xml suffix while the registry key stays the name the caller passed; for
     * example "share" is keyed as "share" but held here as "share.xml".
     */
    final String historyFileName;
    final Context context;
    private ItemsChangedListener itemsChangedListener;
    private StateCheck listener;
    private final List activities;
    final List historyRecords;
    private int historySize;
    private boolean canReadHistory;
    private boolean historyRead;
    boolean historyChanged;
    private Intent intent;
    final Handler handler;
    
    private IntentChooserModel(final Context context, final String historyFileName) {
    	activities = new ArrayList();
    	historyRecords = new ArrayList();
    	itemsChangedListener = new ScoreReorderer(this, (byte) 0);
    	// At most 50 records are kept; trimHistory drops the oldest beyond this.
    	historySize = 50;
    	// canReadHistory and historyChanged both start true so the first getInstance queues a
    	// load; no further load is queued until a persist reopens canReadHistory and new records
    	// set historyChanged again.
    	canReadHistory = true;
    	historyRead = false;
    	historyChanged = true;
    	// Handler() binds to the looper of the thread that first creates this instance through
    	// getInstance.
    	handler = new Handler();
        // The application context is kept instead of the caller's, because the instance lives on
        // in the static registry.
        this.context = context.getApplicationContext();
        // A null or empty name is kept as is and no load or persist task is queued for it;
        // "history" becomes "history.xml", "a.xml" is unchanged.
        if(!TextUtils.isEmpty(historyFileName) && !historyFileName.endsWith(".xml")) {
            this.historyFileName = historyFileName + ".xml";
        } else {
            this.historyFileName = historyFileName;
        }
              
    }
    
    public static IntentChooserModel getInstance(final Context context, final String historyFileName) {
        IntentChooserModel dataModel;
        synchronized(LOCK) {
            dataModel = (IntentChooserModel) INSTANCES.get(historyFileName);
            if(dataModel == null) {
                dataModel = new IntentChooserModel(context, historyFileName);
                INSTANCES.put(historyFileName, dataModel);
            }
            synchronized(dataModel.lock) {
                if(dataModel.canReadHistory && dataModel.historyChanged) {
                	dataModel.canReadHistory = false;
                	// Set even when the name is empty and no load runs, so addHistoricalRecord
                	// still works with an in-memory history.
                	dataModel.historyRead = true;
                	if(!TextUtils.isEmpty(dataModel.historyFileName))
                		EXECUTOR.execute(new LoadHistoryTask(dataModel, (byte) 0));
                }
            }
        }
        
        return dataModel;
    }
    
    /**
     * Appends a record, trims to historySize, queues a persist when a file name exists, then
     * updates and notifies; returns whether the list accepted the record.
     */
    private boolean addHistoricalRecord(final ActivityTimeWeight historicalRecord) {
    	boolean result = false;
    	synchronized(lock) {
    		result = historyRecords.add(historicalRecord);
    		if(result) {
    			historyChanged = true;
    			trimHistory();
    			synchronized(lock) {
	    			if (!historyRead) {
	    	            throw new IllegalStateException("No preceding call to #readHistoricalData");
	    	        }
	    	        if (historyChanged) {
	    	            historyChanged = false;
	    	            canReadHistory = true;
	    	            if(!TextUtils.isEmpty(historyFileName))
	    	            	EXECUTOR.execute(new PersistHistoryTask(this, (byte) 0));
	    	        }
    			}
	    		updateAndNotify();
    		}
    	}
    	
    	return result;
    }
    
    final void updateAndNotify() {
        synchronized(lock) {
            // With no listener or no activities, the listener is not called and observers are not
            // notified.
            if(itemsChangedListener != null && !activities.isEmpty()) {
            	itemsChangedListener.onItemsChanged(activities,
                        Collections.unmodifiableList(historyRecords));
                notifyChanged();
            }
        }
    }
    
    /**
     * The caller holds lock. Oldest records go from the front: with 53 records and a size of 50,
     * three are removed at index 0.
     */
    final void trimHistory() {
        final List historicalRecords = historyRecords;
        final int recordCount = historicalRecords.size();
        final int pruneCount = recordCount - historySize;
        if(pruneCount <= 0) {
            return;
        }
        historyChanged = true;
        for(int i = 0; i < pruneCount; i++) {
            historicalRecords.remove(0);
        }
    }
    
    public final int getActivityCount() {
        synchronized(lock) {
            return activities.size();
        }
    }
    
    public final int indexOfActivity(final ResolveInfo activity) {
        final List activityList = activities;
        for(int index = 0, count = activityList.size(); index < count; index++) {
            final WeightedResolveInfo currentActivity = (WeightedResolveInfo) activityList.get(index);
            // Matches by reference, so an equal but distinct ResolveInfo gives -1; the list is
            // read without taking lock.
            if(currentActivity.resolveInfo == activity) {
                return index;
            }
        }
        return -1;
    }
    
    public final ResolveInfo getResolveInfo(final int index) {
        synchronized(lock) {
        	final WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) activities.get(index);
            return weightedResolveInfo.resolveInfo;
        }
    }
    
    public final void setIntent(final Intent intent) {
        synchronized(lock) {
            // Compared by reference: the same Intent object is a no-op, while any other object
            // clears and requeries the activities.
            if(this.intent != intent) {
                this.intent = intent;
                activities.clear();
                if(this.intent != null) {
                	final PackageManager packageManager = context.getPackageManager();
                	final List resolveInfos = packageManager.queryIntentActivities(intent, 0);
                	final int resolveInfoCount = resolveInfos.size();
                    for(int i = 0; i < resolveInfoCount; i++) {
                    	final ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
                    	activities.add(new WeightedResolveInfo(this, resolveInfo));
                    }
                    updateAndNotify();
                } else {
                    // A null intent leaves the list empty and notifies directly, since
                    // updateAndNotify skips an empty list.
                    notifyChanged();
                }
            }
        }
    }
    
    /**
     * Sets the listener that may veto a chosen activity.
     * 
     * @param listener The listener.
     */
    public final void setOnChooseActivityListener(final StateCheck listener) {
        this.listener = listener;
    }
    
    public final Intent chooseActivity(final int index) {
        final WeightedResolveInfo weightedResolveInfo = (WeightedResolveInfo) activities.get(index);
        
        // Set the package and class to create the intent for an activity
        final ComponentName weightedCompName = new ComponentName(weightedResolveInfo.resolveInfo.activityInfo.packageName,
                weightedResolveInfo.resolveInfo.activityInfo.name);
        final Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(weightedCompName);
        // When the listener reports ready, null is returned and no history is recorded.
        if(listener != null) {
        	if(listener.isReady()) {
        		return null;
        	}
        }
        // Each choice is logged with weight 1.0 at the current time.
        addHistoricalRecord(new ActivityTimeWeight(weightedCompName, System.currentTimeMillis(), 1.0f));
        
        return choiceIntent;
    }
    
    public final ResolveInfo getDefaultActivity() {
        synchronized(lock) {
            // The default is whichever entry is first in the list; null when no activities are
            // known.
            if(!activities.isEmpty()) {
            	final WeightedResolveInfo activity = (WeightedResolveInfo) activities.get(0);
                return activity.resolveInfo;
            }
        }
        return null;
    }
    
    public final void setDefaultActivity(final int index) {
        final WeightedResolveInfo newDefaultActivity = (WeightedResolveInfo) activities.get(index);
        final WeightedResolveInfo oldDefaultActivity = (WeightedResolveInfo) activities.get(0);
        final float score;
        if(oldDefaultActivity != null) {
            // The score is the old default's weight minus the new one's plus 5: weights 10 and 3
            // give 12, and choosing index 0 itself gives 5.
            score = oldDefaultActivity.weight - newDefaultActivity.weight + 5;
        } else {
            score = 1.0f;
        }
        final ComponentName defaultCompName = new ComponentName(newDefaultActivity.resolveInfo.activityInfo.packageName,
                newDefaultActivity.resolveInfo.activityInfo.name);
        addHistoricalRecord(new ActivityTimeWeight(defaultCompName, System.currentTimeMillis(), score));
    }
}
