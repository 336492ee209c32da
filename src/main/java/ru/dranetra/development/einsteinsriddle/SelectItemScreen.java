/*
 * Shows a popup list of the values one attribute may take and returns the chosen one to the
 * caller. The intent supplies the attribute, a house index to echo back, a bitset of values to
 * show and image resource ids to grey out. Rows are measured first to size the list and its board
 * background. Tapping a row returns its value index, and tapping a row's disable control returns
 * the same index plus Disable=true. Touching outside the window closes it with RESULT_CANCELED.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectItemScreen extends Activity {

	// названия параметров для data
	private final static String ATTRIBUTE_NAME_TEXT = "text";
	private final static String ATTRIBUTE_NAME_IMAGE = "image";

	/**
	 * attr_idx and house_idx are only echoed back in the result, while attr_id chooses which
	 * attribute's descriptions and images are loaded. Each is -1 when the intent lacks it.
	 */
	private int attr_idx = -1;
	private int attr_id = -1;
	private int house_idx = -1;

	private int[] disabled = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout rv = new RelativeLayout(this);

		ImageView bkgr = new ImageView(this);

		Drawable drawable = getResources().getDrawable(
				R.drawable.writing_board);

		bkgr.setImageDrawable(drawable);

		rv.addView(bkgr);

		ListView lvMain = new ListView(this);

		rv.addView(lvMain);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lvMain
				.getLayoutParams();
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		lvMain.setLayoutParams(params);
		lvMain.setPadding(0, 0, 0, 30);

		setContentView(rv);

		Intent intent = getIntent();

		attr_idx= intent.getIntExtra("AttrIdx", -1);
		attr_id = intent.getByteExtra("AttrId", (byte) -1);
		house_idx = intent.getIntExtra("HouseIdx", -1);
		disabled = intent.getIntArrayExtra("Disabled");
		
		FixedBitSet used_vals = (FixedBitSet)intent.getSerializableExtra("UsedVals");
		// Bit 0 is forced on, so the list always begins with value 0, the row that getView shows
		// without a disable control.
		used_vals.set(0);

		AttributesBase base = new AttributesBase(this, used_vals.fixSize() - 1);

		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(
				used_vals.fixSize());

		Map<String, Object> m;
		// Only set bits become rows, so row positions are compacted; getItemId maps a position
		// back to its bit index.
		for (int i = 0; i < used_vals.fixSize(); i++) {

			if (used_vals.get(i)) {

				m = new HashMap<String, Object>();

				m.put(ATTRIBUTE_NAME_TEXT,
						Html.fromHtml(base.GetDescription(attr_id, i)).toString());
				m.put(ATTRIBUTE_NAME_IMAGE, base.GetImageID(attr_id, i));

				data.add(m);
			}
		}

		FilteredAdapter adapter = new FilteredAdapter(this, data,
				R.layout.select_item, new String[] { ATTRIBUTE_NAME_TEXT,ATTRIBUTE_NAME_IMAGE }, new int[] {
						R.id.textItemName, R.id.imageItem }, used_vals);

		lvMain.setAdapter(adapter);
		View item = null;
		int width = 0;
		int height = 0;
		// тут я по сути рисую во вьюй чтобы узнать размеры этих самых вьюев
		FrameLayout container = new FrameLayout(this);
		// Each row is built and measured unconstrained (a measure spec of 0 is UNSPECIFIED),
		// reusing the previous row view. Width keeps the widest row and height sums all rows, so
		// three rows 40 px tall and at most 200 px wide give 200 by 120.
		for (int i = 0; i < adapter.getCount(); i++) {
			item = adapter.getView(i, item, container);
			item.measure(0, 0);
			height += item.getMeasuredHeight();
			if (item.getMeasuredWidth() > width)
				width = item.getMeasuredWidth();
		}

		lvMain.getLayoutParams().width = width;

		rv.setGravity(Gravity.CENTER);

		// тут увеличиваю размер вьюхи для отступов слева и справа
		rv.getLayoutParams().width = width + 70;
		bkgr.getLayoutParams().width = width + 70;

		// а это для отступов сверху и снизу
		rv.getLayoutParams().height = height + 100;
		bkgr.getLayoutParams().height = height + 100;
		// FIT_XY stretches the board image to the enlarged size whatever its aspect ratio; for
		// rows of 200 by 120 that size is 270 by 220.
		bkgr.setScaleType(ImageView.ScaleType.FIT_XY);

		// Here id is the bit index from getItemId, not the row position.
		lvMain.setOnItemClickListener(( adapter1,  view,  position,  id)->{

			setResult(
					RESULT_OK,
					new Intent().putExtra("SelectedIndex", id).putExtra(
							"AttrIdx", attr_idx).putExtra("HouseIdx", house_idx));

			finish();
		});
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		// Any point outside the decor view's hit rectangle counts as a touch outside the popup and
		// closes it; the event is still dispatched afterwards.
		if (!dialogBounds.contains((int)ev.getX(),(int) ev.getY())) {
			finish();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	private class FilteredAdapter extends SimpleAdapter {
		List<? extends Map<String, ?>> data;
		private final FixedBitSet used_vals;

		public FilteredAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to,FixedBitSet used_vals) {
			super(context, data, resource, from, to);
			this.used_vals = used_vals;
			this.data = data;
		}

		/**
		 * Walks the set bits, stepping once per position. For bits {0, 2, 5}, position 2 visits 0,
		 * then 2, then 5 and returns 5; a position past the last set bit returns -1.
		 */
		@Override
		public long getItemId(int position) {

			int i;
			int index;
			for (i = used_vals.nextSetBit(0), index = position; i >= 0
					&& index > 0; i = used_vals.nextSetBit(i + 1), index--)
				;

			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sv = super.getView(position, convertView, parent);

			LinearLayout item = (LinearLayout) sv;

			View image = item.getChildAt(0);
			View text = item.getChildAt(1);
			View disable = item.getChildAt(2);

			// a reused row view may come greyed from another position
			image.setAlpha(1.0f);
			text.setAlpha(1.0f);

			if (position == 0) {
				// убираю кнопку для сброса
				disable.setVisibility(View.GONE);

			} else {
				// a row reused from position 0 comes with its control hidden
				disable.setVisibility(View.VISIBLE);
				disable.setAlpha(0.4f);

				int resource_id = (Integer)data.get(position).get(ATTRIBUTE_NAME_IMAGE);

				if (disabled != null) // делаю серыми отключённые
				{
					boolean is_disabled = false;
					// A row is disabled when its image resource id appears in the array; its
					// disable control is then fully opaque and its image and text are faded.
					for (int i = 0; !is_disabled && i < disabled.length; i++)
						is_disabled = disabled[i] == resource_id;

					if (is_disabled) {
						disable.setAlpha(1.0f);
						image.setAlpha(0.3f);
						text.setAlpha(0.3f);
					}
				}

				disable.setOnClickListener((v)->{
					LinearLayout parent_view = (LinearLayout) v.getParent();
					ListView list_view = (ListView) parent_view.getParent();

					// The lambda captures no position: the row's current position is read from the
					// ListView at click time and mapped to its bit index.
					int clicked_position = list_view.getPositionForView(parent_view);

					setResult(
							RESULT_OK,
							new Intent().putExtra("SelectedIndex", this.getItemId(clicked_position))
									.putExtra("AttrIdx", attr_idx)
									.putExtra("HouseIdx", house_idx)
									.putExtra("Disable", true));

					finish();

				});
			}
			return sv;
		}
	}
}
