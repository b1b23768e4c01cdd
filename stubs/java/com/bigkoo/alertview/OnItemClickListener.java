// Small stand-in for the AlertView library (bigkoo), written for this app.
package com.bigkoo.alertview;

public interface OnItemClickListener {
	void onItemClick(Object o, int position);
}
