package com.dorvitor.english;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ScoreReorderer implements ItemsChangedListener {
	private final Map scoreByPackage; final IntentChooserModel owner;

	private ScoreReorderer(IntentChooserModel o) {
		this.owner = o;
		this.scoreByPackage = new HashMap();
	}

	ScoreReorderer(IntentChooserModel o, byte unused) {
		this(o);
	}
	
	/**
	 * Rescores the chooser entries from launch history and re-sorts infoList in place using
	 * WeightedResolveInfo's own ordering. Entries with no history keep weight 0.
	 */
	public final void onItemsChanged(List infoList, List history) {
		Map scores = this.scoreByPackage; scores.clear(); int n = infoList.size();
		for(int i=0; i < n; i++) {
			WeightedResolveInfo r = (WeightedResolveInfo) infoList.get(i);
			// Keyed by package, so when two entries share a package, only the last one receives
			// history weight.
			r.weight = 0.0F; scores.put(r.resolveInfo.activityInfo.packageName, r);
		}
		// Newest history entries weigh most; each older one counts 5% less.
		float decayFactor = 1.0f;
		for(int i = history.size() - 1; i >= 0; i--) {
			ActivityTimeWeight item = (ActivityTimeWeight) history.get(i);
			WeightedResolveInfo score = (WeightedResolveInfo) scores.get(item.activity.getPackageName());
			// The decay only advances on matched entries. Three matches of weight 1 give 1 + 0.95
			// + 0.9025 = 2.8525.
			if(score != null) { score.weight += item.weight*decayFactor; decayFactor = decayFactor*0.95F; }
		}
		Collections.sort(infoList);
	}
}
