// Stand-in for Smaato's BaseView, not the real SDK.
package com.smaato.soma;

import android.content.Context;
import android.view.View;

public class BaseView extends View {

	public BaseView(Context context) {
		super(context);
	}
}
