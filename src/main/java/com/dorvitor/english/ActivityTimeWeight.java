/*
 * Immutable pairing of an Android component name with a long time and a float weight, compared,
 * hashed and printed by value; the String constructor parses the component and then delegates to
 * the ComponentName one, so both paths set the same three final fields.
 */
package com.dorvitor.english;

import android.content.ComponentName;

import java.math.BigDecimal;

/** An activity together with a time and a weight. */
public final class ActivityTimeWeight {
	/** The activity. */
	public final ComponentName activity;
	
	/**
	 * Taken from the constructors' timestamp argument and compared exactly in equals.
	 */
	public final long time;
	
	public final float weight;
	
	public ActivityTimeWeight(final ComponentName activity, final long timestamp, final float weight) {
		this.activity = activity;
		this.time = timestamp;
		this.weight = weight;
	}
	
	/**
	 * unflattenFromString yields null for text with no slash, which leaves activity null; equals
	 * and hashCode both accept that.
	 */
	public ActivityTimeWeight(final String activity, final long timestamp, final float weight) {
		this(ComponentName.unflattenFromString(activity), timestamp, weight);
	}
	
	@Override
	public final boolean equals(final Object other) {
		if (this == other) {
			return true;
		} else if (other == null) {
			return false;
		} else if (getClass() != other.getClass()) {
			return false;
		}
		final ActivityTimeWeight that = (ActivityTimeWeight)other;
		if (this.activity == null) {
			if (that.activity != null) {
				return false;
			}
		} else if (!this.activity.equals(that.activity)) {
			return false;
		}
		if (this.time != that.time) {
			return false;
		} else if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(that.weight)) {
			return false;
		}
		return true;
	}
	
	@Override
	public final int hashCode() {
		int result = 31 + (this.activity == null ? 0 : this.activity.hashCode());
		// Folds the high 32 bits into the low ones; for example, time 2^32 contributes 1.
		result = 31 * result + (int)(this.time ^ (this.time >>> 32));
		result = 31 * result + Float.floatToIntBits(this.weight);
		return result;
	}
	
	@Override
	public final String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("; activity:").append(this.activity);
		builder.append("; time:").append(this.time);
		// BigDecimal prints the float's exact binary value, so 0.1f appears as
		// 0.100000001490116119384765625.
		builder.append("; weight:").append(new BigDecimal(this.weight));
		builder.append("]");
		return builder.toString();
	}
}
