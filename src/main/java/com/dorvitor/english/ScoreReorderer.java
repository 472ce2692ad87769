/*
 * Scores candidate activities by past use and re-sorts the list in place. Weights are reset to 0,
 * indexed by package name, summed from history with decay, and then sorted by
 * WeightedResolveInfo's own comparison.
 */
package com.dorvitor.english;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ScoreReorderer implements ItemsChangedListener {
	private final Map activityByPackage; final IntentChooserModel owner;

	private ScoreReorderer(IntentChooserModel owner) {
		this.owner = owner;
		this.activityByPackage = new HashMap();
	}

	ScoreReorderer(IntentChooserModel owner, byte unused) {
		this(owner);
	}
	
	public final void onItemsChanged(List infoList, List history) {
		activityByPackage.clear(); int count = infoList.size();
		for(int i=0; i < count; i++) {
			WeightedResolveInfo activity = (WeightedResolveInfo) infoList.get(i);
			// If two entries share a package, the later one replaces the earlier in the map, and
			// only it gains weight.
			activity.weight = 0.0F; activityByPackage.put(activity.resolveInfo.activityInfo.packageName, activity);
		}
		// Newest history entries weigh most; each older one counts 5% less.
		float decayFactor = 1.0f;
		for(int i = history.size() - 1; i >= 0; i--) {
			ActivityTimeWeight record = (ActivityTimeWeight) history.get(i);
			WeightedResolveInfo activity = (WeightedResolveInfo) activityByPackage.get(record.activity.getPackageName());
			// The factor shrinks only on matched records. For example, weights 2, 1 and 1 for one
			// package, newest first, give 2 + 0.95 + 0.9025 = 3.8525.
			if(activity != null) { activity.weight += record.weight*decayFactor; decayFactor = decayFactor*0.95F; }
		}
		Collections.sort(infoList);
	}
}
