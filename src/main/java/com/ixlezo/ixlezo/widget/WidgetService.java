/*
 * Supplies the widget list with a new row factory for each adapter intent, built from its extras
 * with the application context.
 */
package com.ixlezo.ixlezo.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetAppointmentListProvider(
				this.getApplicationContext(), intent);
	}

	@Override
	public void onDestroy() {

	}

}
