/*
 * Callback interface handing implementers two untyped lists in one call.
 */
package com.dorvitor.english;

import java.util.List;

public interface ItemsChangedListener {
	public void onItemsChanged(List upload, List remove);	
}
