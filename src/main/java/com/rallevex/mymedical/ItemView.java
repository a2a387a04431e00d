/*
 * Builds a list row as a RelativeLayout with a title header, a menu button and rowCount field
 * rows, each made of a label, an ItemEditText value and an options button. Each row's value view
 * is placed below the previous one, starting from the header's id, and its label and button are
 * aligned to that value. Clicks and focus loss on the children are passed to the one
 * OnItemViewChangeListener, together with the row index found in the values or menuButtons array.
 * The view's own id is read back as the list position, so callbacks and context menu info depend
 * on ItemListAdapter.bindRow having set it. The context menu opens only through the menu button,
 * and onDraw paints a gradient header with a separator line.
 */
package com.rallevex.mymedical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * An item view for displaying a database row in a ListView.
 */
public class ItemView extends RelativeLayout implements OnClickListener, OnFocusChangeListener {

	/**
	 * Paint and bounds are reused on every onDraw call instead of being allocated per frame.
	 */
	Paint paint = new Paint();
	RectF bounds = new RectF();
	/**
	 * The gradient runs from y=0 to the header height, and CLAMP keeps the end colour beyond that.
	 */
	Shader gradient = new LinearGradient(
			0, 0, 0, ResourceUtils.getDimensionPixelSize(R.dimen.item_view_header_height),
			ResourceUtils.getResources().getColor(R.color.item_view_header_gradient_start), 
			ResourceUtils.getResources().getColor(R.color.item_view_header_gradient_end), 
			TileMode.CLAMP);

	
	/**
	 * While this is null, clicks and focus changes are ignored and the menu button opens nothing.
	 */
	OnItemViewChangeListener listener;
	private TextView titleView;
	/**
	 * labels, values and menuButtons are parallel arrays: the index of a view in them is the row
	 * number reported to the listener.
	 */
	TextView[] labels;
	ItemEditText[] values;
	ImageButton[] menuButtons;
	private ImageButton menuButton;
	/**
	 * Fixed at construction; the arrays are sized once and never grow.
	 */
	private int rowCount;
	
	/**
	 * An item view for displaying a database row in a ListView.
	 * 
	 * @param context
	 * @param rowCount
	 */
	public ItemView(Context context, int rowCount) {
		super(context);
		// A ViewGroup normally skips onDraw; without this the header gradient and separator would
		// not be painted.
		setWillNotDraw(false);
		this.rowCount = rowCount;
		// The arrays must exist before initRows fills them.
		labels = new TextView[rowCount];
		values = new ItemEditText[rowCount];
		menuButtons = new ImageButton[rowCount];
		initRows();
	}
	
	public int getRowCount() {
		return rowCount;
	}
	
	public void setOnItemViewChangeListener(OnItemViewChangeListener listener) {
		this.listener = listener;
	}
	
	public OnItemViewChangeListener getOnItemViewChangeListener() {
		return listener;
	}
	
	public final void setValue(int row, String value) {
		// setText triggers ItemEditText.onTextChanged, which reports an edit only when the field
		// has focus.
		values[row].setText(value);
	}
	
	public final TextView getLabel(int row) {
		return labels[row];
	}
	
	public final ItemEditText getValueView(int row) {
		return values[row];
	}

	public final ImageView getRowButton(int row) {
		return menuButtons[row];
	}
	
	
	/**
	 * Hides or shows the row at the given index.
	 * 
	 * @param rowId	The index of the row to show/hide
	 * @param visible	The desired visibility of the row
	 */
	public final void setRowVisible(int rowId, boolean visible) {
		labels[rowId].setVisibility(visible ? VISIBLE : GONE);
		values[rowId].setVisibility(visible ? VISIBLE : GONE);
		// The row's label, value and button are hidden together; GONE also removes them from the
		// layout.
		menuButtons[rowId].setVisibility(visible ? VISIBLE : GONE);
	}

	public final void setButtonVisible(int rowId, boolean visible) {
		// bindRow calls this after setRowVisible, so a visible row can still have its button
		// hidden.
		menuButtons[rowId].setVisibility(visible ? VISIBLE : GONE);
	}
	
	public void setMenuViewVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the button's space in the header.
		menuButton.setVisibility(visible ? VISIBLE : INVISIBLE);
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	/**
	 * Internal function that adds and configures the rows.
	 */
	protected void initRows() {
		getChildCount();
		// The title is created first, because its id item_header is the anchor for the first row.
		addView(getTitleView());
		addView(getMenuButton());
		
		int keyWidth = ResourceUtils.getDimensionPixelSize(R.dimen.item_key_width);
		int buttonWidth = ResourceUtils.getDimensionPixelSize(R.dimen.quick_button_width);
		int buttonHeight = ResourceUtils.getDimensionPixelSize(R.dimen.quick_button_height);
		// A width of 0 combined with left and right anchoring rules lets RelativeLayout stretch
		// the value between the label and the parent's right edge.
		LayoutParams valueParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		LayoutParams labelParams = new LayoutParams(keyWidth, LayoutParams.WRAP_CONTENT);
		// Each value is placed below lastId, which starts at the header and then advances to the
		// previous row's value.
		int lastId = R.id.item_header;
		
		for (int i = 0; i < rowCount; i++) {
			TextView keyView = new TextView(getContext());
			labels[i] = keyView;
			
			ItemEditText textView = new ItemEditText(this, getContext());
			values[i] = textView;

			ImageButton valueButton = new ImageButton(getContext());
			menuButtons[i] = valueButton;
			
			// The generated ids are set before any rules are built, because the layout rules refer
			// to these ids.
			keyView.setId(ResourceUtils.generateViewId());
			textView.setId(ResourceUtils.generateViewId());
			valueButton.setId(ResourceUtils.generateViewId());
			
			// Copying the template gives each view its own params object, so rules added to one
			// row do not leak into the others.
			LayoutParams params = new LayoutParams((ViewGroup.MarginLayoutParams) valueParams);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(BELOW, lastId);
			params.addRule(RIGHT_OF, keyView.getId());
			// The right margin reserves room for the options button, which is aligned to the
			// parent's right edge.
			params.setMargins(0, 0, buttonWidth, 0);
			textView.setLayoutParams(params);
			addView(textView);
			
			params = new LayoutParams((ViewGroup.MarginLayoutParams) labelParams);
			params.addRule(ALIGN_PARENT_LEFT);
			// The label's bottom edge is aligned with the value's bottom edge.
			params.addRule(ALIGN_BOTTOM, textView.getId());
			params.setMargins(0, 0, 0, 0);
			keyView.setLayoutParams(params);
			addView(keyView);
			
			params = new LayoutParams(buttonWidth, buttonHeight);
			params.addRule(ALIGN_TOP, textView.getId());
			params.addRule(ALIGN_PARENT_RIGHT);
			// The button's top is offset by the default inset below the top of its value view.
			params.setMargins(0, ResourceUtils.getDimensionPixelOffset(R.dimen.default_inset), 0, 0);
			valueButton.setLayoutParams(params);
			valueButton.setBackgroundDrawable(null);
			Drawable buttonImage = ResourceUtils.getResources().getDrawable(R.drawable.field_options_button);
			valueButton.setImageDrawable(buttonImage);
			addView(valueButton);
			
			keyView.setTextAppearance(getContext(), R.style.MM_TextAppearanceStandard_ItemLabel);
			
			textView.setTextAppearance(getContext(), R.style.MM_TextAppearanceStandard_ItemUserText);
			textView.setOnClickListener(this);
			// Only value views get this focus listener, so onFocusChange always receives one of
			// them.
			textView.setOnFocusChangeListener(this);
			valueButton.setOnClickListener(this);
			// Moves the chain forward so the next row sits below this value.
			lastId = textView.getId();

			setBackgroundResource(R.drawable.item_view_background);
			int inset = ResourceUtils.getDimensionPixelSize(R.dimen.item_view_inset);
			// Padding is twice the inset on the left, right and bottom and one inset on top; for
			// example, an inset of 4 gives 8, 4, 8, 8. It is set again in every iteration and is
			// never applied when rowCount is 0.
			setPadding(inset*2, inset, inset*2, inset*2);
		}
	}
	
	public final int getLabelWidth(int row) {
		TextView label = labels[row];
		// Reads the width from the layout params, which initRows set to item_key_width.
		return label.getLayoutParams().width;
	}
	
	/**
	 * Sets the width of the label for the given row.
	 * NOTE: This call is expensive, as views have to be detached and reattached to take effect.
	 * 
	 * @param row
	 * @param width
	 */
	public final void setLabelWidth(int row, int width) {
		TextView label = labels[row];
		// The label is removed and added again so the new width takes effect; it ends up last in
		// the child order.
		removeView(label);
		LayoutParams params = (LayoutParams) label.getLayoutParams();
		params.width = width;
		label.setLayoutParams(params);
		addView(label);
	}
	
	public TextView getTitleView() {
		// Created lazily once; the same instance is returned on later calls.
		if (titleView == null) {
			int headerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_view_header_height);
			LayoutParams params = new LayoutParams(0, headerHeight);
			params.addRule(ALIGN_PARENT_LEFT);
			params.addRule(ALIGN_PARENT_RIGHT);
			// The right margin leaves room for the menu button.
			params.setMargins(0, 0, ResourceUtils.getDimensionPixelOffset(R.dimen.item_menu_button_width), 0);
	
			TextView title = new TextView(getContext());
			title.setId(R.id.item_header);
			title.setLayoutParams(params);
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setTextAppearance(getContext(), R.style.MM_TextAppearanceStandard_ItemTitleLabel);
			titleView = title;
		}
		return titleView;
	}
	
	/** {@inheritDoc} */
	@Override
	protected ContextMenuInfo getContextMenuInfo() {
		// The position is this view's id, which ItemListAdapter.bindRow sets to the adapter position.
		return new ItemContextMenuInfo(this, getId());
	}

	/**
	 * Creates and returns the button that shows the view's context menu.
	 */
	public ImageButton getMenuButton() {
		// Created lazily once, so initRows and later callers share the same button.
		if (menuButton == null) {
			int headerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_view_header_height);
			int buttonWidth = ResourceUtils.getDimensionPixelSize(R.dimen.item_menu_button_width);
			int buttonHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_menu_button_height);
			LayoutParams params = new LayoutParams(buttonWidth, buttonHeight);
			params.addRule(ALIGN_PARENT_RIGHT);
			// Centres the button vertically in the header; for example, a header of 48 and a
			// button of 32 give a top margin of 8.
			params.setMargins(0, (headerHeight-buttonHeight)/2, 0, 0);
			menuButton = new ImageButton(getContext());
	
			menuButton.setLayoutParams(params);
			menuButton.setId(R.id.item_menu_button);
			menuButton.setBackgroundDrawable(null);
			Drawable buttonImage = ResourceUtils.getResources().getDrawable(R.drawable.item_options_button);
			menuButton.setImageDrawable(buttonImage);
			menuButton.setOnClickListener(this);
		}
		return menuButton;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only focus loss is reported, and the row index is looked up from the values array.
		if (!hasFocus && listener != null) {
			int i = ArrayUtils.indexOf(values, v);
			listener.onFocusLost(i, (TextView) v, this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean showContextMenuForChild(View originalView) {
		// Returning false stops child views from opening the context menu.
		return false;
	}
	
	@Override
	public boolean showContextMenu() {
		// The menu opens only through the menu button's super.showContextMenu call.
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// The menu button is checked by id first, because it is also an ImageButton and would
		// otherwise reach the row-button branch.
		if (id == R.id.item_menu_button) {
			if (listener != null) {
				super.showContextMenu();
			}
		} else if (v instanceof EditText) {
			if (listener != null) {
				int i = ArrayUtils.indexOf(values, v);
				listener.onTextClick(i, (TextView) v, this);
			}
		} else if (v instanceof ImageButton) {
			if (listener != null) {
				int i = ArrayUtils.indexOf(menuButtons, v);
				listener.onButtonClick(i, (ImageButton) v, this);
			}
		}
	}
	
	/**
	 * Draws the header gradient and the separator line below the header.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int defaultInset = ResourceUtils.getDimensionPixelSize(R.dimen.item_view_inset);
		int headerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.item_view_header_height);
		int cornerRadius = ResourceUtils.getDimensionPixelSize(R.dimen.item_view_corner_radius);
		paint.setStrokeWidth(0);
		paint.setShader(gradient);
		// The rectangle is inset by defaultInset+1 on every side.
		bounds.set(defaultInset+1, defaultInset+1, getWidth()-defaultInset-1, getHeight()-defaultInset-1);
		canvas.save();
		// Clipping to the header band means only the top of the rounded rectangle is painted; for
		// example, an inset of 4 and a header of 40 clip to y=0..44.
		canvas.clipRect(0, 0, getWidth(), defaultInset+headerHeight);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		canvas.restore();

		// The shader is cleared so the separator is drawn as a solid dark grey line at the bottom
		// of the header band.
		paint.setShader(null);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(1);
		canvas.drawLine(bounds.left, defaultInset+headerHeight, bounds.right, defaultInset+headerHeight, paint);
	}
}
