/*
 * Pairs a resolved intent target with a float weight used for ordering. For non-negative weights,
 * sorting puts higher weights first. Equality and hashing look only at the weight, so entries for
 * different targets with equal weights compare equal.
 */
package com.dorvitor.english;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable {

	final IntentChooserModel chooserModel;
	public final ResolveInfo resolveInfo;
	public float weight;

	public WeightedResolveInfo(IntentChooserModel chooserModel, ResolveInfo resolveInfo) {
		this.chooserModel = chooserModel;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public final int compareTo(Object o) {
		// Subtracts raw bit patterns, with the other weight first. Example: this 2.0 (0x40000000)
		// against 1.0 (0x3F800000) gives a negative result, so 2.0 sorts ahead.
		return Float.floatToIntBits(((WeightedResolveInfo) o).weight) - Float.floatToIntBits(weight);
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		WeightedResolveInfo other = (WeightedResolveInfo) o;
		// Bit patterns are compared, so NaN equals NaN while 0.0 and -0.0 are unequal.
		if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Matches equals by hashing only the weight's bits; 31 plus those bits, wrapping on int
		// overflow.
		return 31
				+ Float.floatToIntBits(weight);
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("resolveInfo:").append(resolveInfo.toString());
		// new BigDecimal(float) prints the exact binary value, so a weight of 0.1 shows as a long
		// decimal expansion rather than 0.1.
		builder.append("; weight:").append(new BigDecimal(weight));
		builder.append("]");
		return builder.toString();
	}
}
