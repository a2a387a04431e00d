package com.rallevex.mymedical;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

/**
 * A read-only Edittext that becomes editable only when it's focusable.
 */
public final class ItemEditText extends EditText {
	final ItemView itemView;
	public Drawable defaultBackground;
	
	public ItemEditText(ItemView itemView, Context context) {
		super(context);
		this.itemView = itemView;
		// defaultBackground is always null at this point. This keeps the theme background so
		// bindRow can restore it.
		if (defaultBackground == null) {
			defaultBackground = getBackground();
		}
	}
	
	@Override
	protected final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// The hasFocus check skips programmatic setText calls, such as the ones in bindRow, so
		// they are not reported as edits. The EditText constructor sets its text before itemView
		// is assigned.
		if (itemView != null && itemView.listener != null && hasFocus()) {
			int i = ArrayUtils.indexOf(itemView.values, this);
			itemView.listener.onTextChanged(i, this, itemView);
		}
	}
}
