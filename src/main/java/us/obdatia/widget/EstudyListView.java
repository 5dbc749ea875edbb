/*
 * ListView subclass adding nothing; its only constructor is the one layout inflation uses.
 */
package us.obdatia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The lesson lists of the course page.
 */
public class EstudyListView extends ListView {

	public EstudyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
