/*
 * Draws an image with optional marks: a highlighted rounded square when selected, a red circle
 * when is_red, and, when resources are disabled, the main image dimmed under a 3x3 grid of those
 * drawables, each crossed out in red. A shared ClearAnimation, which a view given one joins in its
 * constructor, sweeps a path of rounded bars in screen coordinates. During the sweep each view
 * draws outside the path at full alpha and inside it at alpha 20. Once the sweep ends, the outside
 * part fades to alpha 20 over three seconds, after which the view draws plainly at that alpha.
 */
package ru.dranetra.development.einsteinsriddle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class ColoredImageView extends AppCompatImageView {

	/**
	 * Time the finished sweep was first seen, in elapsedRealtime ms; it stays zero until then, and
	 * the fade counts from it.
	 */
	private long time_start;
	/**
	 * Set after three seconds of fade; nothing here clears it, so the view never runs the
	 * animation branch again.
	 */
	private boolean end = false;
	private final ClearAnimation anim;
	private final Matrix path_transform = new Matrix();
	public boolean is_red = false;
	public boolean is_selected = false;
	private final Drawable mRedCircle;
	private final Drawable mRedCross;
	private final Rect mDrawRect;
	private final Paint highlight_paint = new Paint();
	/**
	 * Keyed by resource id so each drawable is loaded once; drawn in HashMap order, not insertion
	 * order.
	 */
	private final HashMap<Integer, Drawable> disabled = new HashMap<>();
	private final int[] locOnScreen = new int[2];

	public ColoredImageView(Context context, ClearAnimation anim) {
		super(context);
		mRedCircle = context.getResources().getDrawable(R.drawable.red_circle);
		mRedCross = context.getResources().getDrawable(R.drawable.red_cross_angle);
		mDrawRect = new Rect();
		highlight_paint.setColor(Settings.highlightColor);
		this.anim = anim;
		if(anim != null)
			anim.AddImage(this);
	}

	public boolean HasOwnAnimation() {
		return anim != null;
	}

	public void addDisabled(int res_id)
	{
		if(!disabled.containsKey(res_id))
			disabled.put(res_id, getResources().getDrawable(res_id));
	}
	public void removeDisabled(int res_id)
	{
		if(disabled.containsKey(res_id))
			disabled.remove(res_id);
	}
	/**
	 * Returns null rather than an empty array when nothing is disabled.
	 */
	public int[] getDisabled()
	{
		if(disabled.isEmpty())
			return null;
		int[] disabled_array;
		Set<Integer> disabled_set = disabled.keySet();
		disabled_array = new int[disabled_set.size()];
		int pos = 0;
		for (int val : disabled_set) {
			disabled_array[pos] = val;
			pos++;
		}
		return disabled_array;
	}
	public void clearDisabled()
	{
		disabled.clear();
	}
	public void setImage(int image_res)
	{
		setImageResource(image_res);
	}
	private void DrawWithCircle(Canvas canvas)
	{
		canvas.getClipBounds(mDrawRect);

		if(is_selected || is_red) {
			// A selected or red view shrinks the clip to a centred square so the marks stay round:
			// a 100x140 clip loses 20 at the top and 20 at the bottom.
			if(mDrawRect.height() > mDrawRect.width()) {
				int pad = (mDrawRect.height() - mDrawRect.width()) / 2;
				mDrawRect.top += pad;
				mDrawRect.bottom -= pad;
			}
			else if(mDrawRect.width() > mDrawRect.height()) {
				int pad = (mDrawRect.width() - mDrawRect.height()) / 2;
				mDrawRect.left += pad;
				mDrawRect.right -= pad;
			}
		}
		if(is_selected)
			canvas.drawRoundRect(new RectF(mDrawRect), 30, 30, highlight_paint);
		// The drawable keeps any alpha given to it, so the dimming is undone right after the draw.
		if(disabled.size() > 0)
			getDrawable().setAlpha(60);
		super.onDraw(canvas);
		if(disabled.size() > 0)
			getDrawable().setAlpha(255);
		// Grid cells are a third of the smaller view side, centred on the draw rectangle: a 90x120
		// view gives 30-pixel cells starting 45 left of and above the centre. Entries past nine
		// are not drawn.
		int dim_size = Math.min(getWidth(),getHeight());
		dim_size /= 3;
		Point disp_start = new Point(mDrawRect.centerX() - dim_size * 3 / 2, mDrawRect.centerY() - dim_size * 3 / 2);
		Iterator<Drawable> dis_it = disabled.values().iterator();
		for (int i = 0; i < 3 && dis_it.hasNext(); ++i)
		{
			for (int j = 0; j < 3 && dis_it.hasNext(); ++j)
			{
				Drawable cur = dis_it.next();
				cur.setBounds(j * dim_size + disp_start.x, i * dim_size + disp_start.y, (j + 1) * dim_size + disp_start.x, (i + 1) * dim_size + disp_start.y);
				mRedCross.setBounds(j * dim_size + disp_start.x, i * dim_size + disp_start.y, (j + 1) * dim_size + disp_start.x, (i + 1) * dim_size + disp_start.y);
				cur.draw(canvas);
				mRedCross.draw(canvas);
			}
		}
		if(is_red) {
			mRedCircle.setBounds(mDrawRect);
			mRedCircle.draw(canvas);
		}
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		// While the sweep runs, the view invalidates itself each frame until end is set.
		if(anim != null && anim.is_anim_start && !end) {
			Path path = anim.GetPath();
			getLocationOnScreen(locOnScreen);
			// Shifts the screen-space path into this view's coordinates; GetPath rebuilds it on
			// each call, so shifts made by other views do not pile up.
			path_transform.setTranslate(-locOnScreen[0], -locOnScreen[1]);
			path.transform(path_transform);
			canvas.save();
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			DrawWithCircle(canvas);
			canvas.restore();
			canvas.clipPath(path);
			int new_alpha = 20;
			setAlpha(20);
			DrawWithCircle(canvas);
			// Alpha is 255 until the sweep ends, then falls to 20 over 3000 ms: 1500 ms in gives
			// 255 - 1500*235/3000 = 138.
			if(time_start > 0) {
				long cur_time = SystemClock.elapsedRealtime();
				cur_time -= time_start;
				if(cur_time < 3000) {
					new_alpha = (int)(255 - cur_time * 235 / 3000);
				} else {
					end = true;
				}
			} else {
				new_alpha = 255;
			}
			setAlpha(new_alpha);
			if(anim.is_anim_end && time_start == 0)
				time_start = SystemClock.elapsedRealtime();
			invalidate();
		}
		else
		{
			DrawWithCircle(canvas);
		}
	}
	public static class ClearAnimation {
		private final static long anim_time = 5000;
		private float rotate_angle;
		private PointF point1, point2, point3;
		private RectF rect1, rect2, rect3;
		private int size = 30;
		private int max_size = 200;
		private long time_start;
		private boolean is_anim_start = false;
		private boolean is_anim_end = false;
		private final ArrayList<ImageView> image_list = new ArrayList<>();
		private final Path path = new Path();
		private final Matrix rotate_m = new Matrix();

		/**
		 * Angle at pt2 between the rays to pt1 and pt3, in degrees, from the dot product over the
		 * product of lengths.
		 */
		static double GetAngle(PointF pt1, PointF pt2, PointF pt3)
		{
			PointF v1 = new PointF(pt1.x - pt2.x, pt1.y - pt2.y);
			PointF v2 = new PointF(pt3.x - pt2.x, pt3.y - pt2.y);
			float scal_prod = v1.x * v2.x + v1.y * v2.y;
			float len_prod = v1.length() * v2.length();
			return Math.toDegrees(Math.acos(scal_prod / len_prod));
		}
		void AddImage(ImageView image)
		{
			image_list.add(image);
		}
		public void Animate(float x, float y, int size, int max_size)
		{
			setValues(x, y, size, max_size);
			time_start = SystemClock.elapsedRealtime();
			is_anim_start = true;
			is_anim_end = false;
			for (ImageView image : image_list)
				image.invalidate();
		}
		private void setValues(float x, float y, int size, int max_size)
		{
			this.size = size;
			this.max_size = max_size;
			// point2 lies max_size - size right of point1 and point3 one size below it; for size
			// 30 and max_size 200 the angle at point2 is about 10 degrees, so rotate_angle is
			// about 170.
			float curr_rad = size / 2f;
			point1 = new PointF(x + curr_rad, y + curr_rad);
			point2 = new PointF(point1.x + max_size - size, point1.y);
			point3 = new PointF(point1.x, point1.y + size);
			rect1 = new RectF(point1.x - curr_rad, point1.y - curr_rad, point1.x + curr_rad, point1.y + curr_rad);
			rect2 = new RectF(point2.x - curr_rad, point2.y - curr_rad, point2.x + curr_rad, point2.y + curr_rad);
			rect3 = new RectF(point3.x - curr_rad, point3.y - curr_rad, point3.x + curr_rad, point3.y + curr_rad);
			rotate_angle = (float)(180 - GetAngle(point1, point2, point3));
		}
		Path GetPath()
		{
			long cur_time = SystemClock.elapsedRealtime();
			if(cur_time > time_start + anim_time) {
				is_anim_end = true;
				cur_time = time_start + anim_time;
			}
			// offs reaches 3*(max_size - size), enough for each bar to grow from size to max_size
			// in turn; width past max_size in one bar spills into the next.
			int offs = (int)(3 * (max_size - size) * (cur_time - time_start) / (double)anim_time);
			path.reset();
			rotate_m.reset();
			rect1.right = point1.x + size / 2f + offs;
			if(rect1.width() > max_size) {
				float leftOffs = rect1.width() - max_size;
				rect1.right = rect1.left + max_size;
				rect2.right = point2.x + size / 2f + leftOffs;
				if(rect2.width() > max_size) {
					leftOffs = rect2.width() - max_size;
					rect2.right = rect2.left + max_size;
					rect3.right = point3.x + size / 2f + leftOffs;
					if(rect3.width() > max_size) {
						rect3.right = rect3.left + max_size;
						is_anim_end = true;
					}
					path.addRoundRect(rect3, size / 2f, size / 2f, Path.Direction.CW);
				}
				// rect3 is turned by -rotate_angle and then back, so it stays put, while rect2,
				// added between the turns, ends rotated about point2, running from the first bar's
				// end back toward point3.
				rotate_m.setRotate( -rotate_angle, point2.x, point2.y);
				path.transform(rotate_m);
				path.addRoundRect(rect2, size / 2f, size / 2f, Path.Direction.CW);
				rotate_m.setRotate( rotate_angle, point2.x, point2.y);
				path.transform(rotate_m);
			}
			path.addRoundRect(rect1, size / 2f, size / 2f, Path.Direction.CW);
			return path;
		}
	}
}
