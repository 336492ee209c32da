/*
 * Shows stored game statistics as a chalk-styled table, a best-time label and a chart. onCreate
 * reads every StatisticsItem from DataBase and adds one row per game with its date, play time and
 * error count. It also tracks the shortest play time for the label, then adds a ChartView over the
 * same list. CreateChalkPaint makes the textured stroke paints that CellBackground and ChartView
 * draw with.
 */
package ru.dranetra.development.einsteinsriddle;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RecordsScreen extends Activity
{
	/*
	 * Create a paint with a shader, which imitates a chalk
	 */
	public static Paint CreateChalkPaint(Resources res, boolean need_chalk, float size)
	{
	    // need_chalk picks one of two border textures. The bitmap is decoded anew on each call and
	    // tiled with REPEAT, so strokes of any length are covered.
	    Paint result = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
	    result.setStrokeWidth(size);
        result.setStyle(Paint.Style.STROKE);

        int texture_id = need_chalk ? R.drawable.chalk_border : R.drawable.red_chalk_border;
        
        Bitmap chalk_bitmap = BitmapFactory.decodeResource(res, texture_id);
        result.setShader(new BitmapShader(chalk_bitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT));
	    
	    return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    Settings.setLanguage(this, Settings.getLanguage(this));
	    
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.records_view);

        TableLayout records_table = findViewById(R.id.recordsTable);

        records_table.setPadding(5, 5, 5, 5);

        // The header row goes through the same AddRow as the data rows, so it gets the same
        // borders and colours.
        AddRow(new String[]{"#", getResources().getString(R.string.date),
                getResources().getString(R.string.time),
                getResources().getString(R.string.errors)});
        
        DataBase db = new DataBase();
        
        db.open(this);
        
        ArrayList<StatisticsItem> stat = new ArrayList<>();

        db.getStatistics(stat);

        // Starting at Long.MAX_VALUE lets the first game become the best. With no statistics,
        // best_time_str stays as initialised and the label text is left as it was.
        long best_time = Long.MAX_VALUE;
        String best_time_str = "";
        int paragraph = 1;

        for (StatisticsItem item : stat) {
            long time = item.game_time.getTime();
            // The milliseconds are split into h:mm:ss. For example, 3725000 ms gives 3725 s, then
            // 62 min and 1 h, and after the modulo steps 2 min and 5 s, so the row shows
            // "01:02:05". Hours are not wrapped.
            long elapsed_seconds = time / 1000;
            long elapsed_minutes = elapsed_seconds / 60;
            long elapsed_hours = elapsed_minutes / 60;

            elapsed_minutes = elapsed_minutes % 60;
            elapsed_seconds = elapsed_seconds % 60;

            String time_str = String.format(Locale.US, "%02d:%02d:%02d", elapsed_hours, elapsed_minutes,
                    elapsed_seconds);

            // paragraph is post-incremented, so rows are numbered 1., 2., … in the order
            // getStatistics returned them.
            AddRow(new String[]{(paragraph++) + ".", DateFormat.getDateInstance(DateFormat.SHORT).
					format(item.won_time), time_str, item.errors_count + ""});

            // The strict comparison keeps the earlier of two equal times.
            if (time < best_time) {
                best_time = time;
                best_time_str = time_str;
            }
        }

        db.close();

        TextView best_time_tv = findViewById(R.id.bestTime);

        best_time_tv.append(best_time_str);

        LinearLayout records_layout = findViewById(R.id.recordsChart);

        records_layout.addView(new ChartView(this, stat));
	}
	
	/**
	 * Add a row to recordsTable element
	 * @param cells Strings array for cells 
	 */
	private void AddRow(String[] cells)
	{
	    TableLayout records_table = findViewById(R.id.recordsTable);
	    
        TableRow row = new TableRow(this);

        int i = 0;

        for (String cell : cells) {
        	TextViewFont cur_cell = new TextViewFont(this);

            cur_cell.setText(cell);

            cur_cell.setBackgroundDrawable(new CellBackground());
            
            // The last column, errors, is drawn in brokenColor and the others in white; this also
            // applies to the header row.
            cur_cell.setTextColor(i < (cells.length - 1) ? Color.WHITE : Settings.brokenColor);
            cur_cell.setPadding(3, 3, 3, 3);
            cur_cell.setGravity(Gravity.CENTER);

            row.addView(cur_cell, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            
            i++;
        }

        records_table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Background drawable for cells of the records table.
	 * Creates a "Chalk" style border.
	 */
	class CellBackground extends Drawable
	{
		/**
		 * Every cell builds its own paint, so the texture is decoded once per cell.
		 */
		private final Paint chalk_paint = CreateChalkPaint(getResources(), true, 4);
		
		@Override
		public void draw(Canvas canvas)
		{
			canvas.drawRect(getBounds(), chalk_paint);
		}

		@Override
		public void setAlpha(int alpha)
		{}

		@Override
		public void setColorFilter(ColorFilter cf)
		{}

		@Override
		public int getOpacity()
		{
			return 0;
		}
	}
	
	class ChartView extends View
	{
		/**
		 * Margin in pixels that keeps the axes and arrowheads inside the view and is reserved at
		 * both ends of every scaled range.
		 */
		private final int arrow_offset = 10;
		
		private final Path chart = new Path();
		private final Path chart_er = new Path();
		private final Path axis = new Path();
		
		/**
		 * Holds a [min, max] pair for each dimension: win time, play time and errors. The two y
		 * minimums start at 0, so those scales always include zero, while the x minimum starts at
		 * Long.MAX_VALUE and follows the data.
		 */
		private final long val_diapasons[][] = {{Long.MAX_VALUE, Long.MIN_VALUE}, {0, Long.MIN_VALUE}, {0, Long.MIN_VALUE}};
		
		/**
		 * One row per game: win time in ms, play time in ms and error count, in the list's order.
		 */
		private final long points_array[][];
		
		private final Paint chalk_paint = CreateChalkPaint(getResources(), true, 4);
		private final Paint red_chalk_paint = CreateChalkPaint(getResources(), false, 4);
		
		ChartView(Context context, ArrayList<StatisticsItem> statistics)
		{
			super(context);
			
			points_array = new long[statistics.size()][3];
			
			for (int idx = 0; idx < statistics.size(); idx++) {
				StatisticsItem stat_item = statistics.get(idx);
				points_array[idx][0] = stat_item.won_time.getTime();
				points_array[idx][1] = stat_item.game_time.getTime();
				points_array[idx][2] = stat_item.errors_count;
				
				for (int val_numb = 0; val_numb < 3; val_numb++) {
					if (points_array[idx][val_numb] < val_diapasons[val_numb][0]) {
						val_diapasons[val_numb][0] = points_array[idx][val_numb];
					}
					
					if (points_array[idx][val_numb] > val_diapasons[val_numb][1]) {
						val_diapasons[val_numb][1] = points_array[idx][val_numb];
					}
				}
			}

			// When min equals max, for instance every game having 0 errors, the max is raised by 1
			// so that Convert never divides by zero.
			for (long diapason[] : val_diapasons) {
				if (diapason[0] == diapason[1])
					diapason[1]++;
			}
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			
			// The 2-pixel reduction keeps the axis endpoints off the view's right and bottom
			// edges.
			int view_width = getWidth() - 2;
			int view_height = getHeight() - 2;
			
			// The vertical axis runs at x = arrow_offset and the horizontal axis at arrow_offset
			// above the bottom. Each ends in an arrowhead. The paths are built anew on each draw.
			axis.reset(); chart.reset(); chart_er.reset();
			axis.moveTo(arrow_offset, 2);
			axis.lineTo(arrow_offset, view_height - arrow_offset);
			axis.lineTo(view_width, view_height - arrow_offset);
			// Draws the arrowhead at the top of the vertical axis, and the next two calls draw the
			// one at the right end of the horizontal axis.
			axis.moveTo(0, 2 + arrow_offset); axis.lineTo(arrow_offset, 2); axis.lineTo(2 * arrow_offset, 2 + arrow_offset);
			axis.moveTo(view_width - arrow_offset, view_height); axis.lineTo(view_width, view_height - arrow_offset);
			axis.lineTo(view_width - arrow_offset, view_height - 2 * arrow_offset);
			
			// Both lines share the win-time x coordinate. The first point starts each path, and
			// the later points extend it in list order.
			for (int idx = 0; idx < points_array.length; idx++) {
				long point[] = points_array[idx];
				
				if (idx == 0) chart.moveTo(Convert(point[0], 0, view_width), Convert(point[1], 1, view_height));
				else chart.lineTo(Convert(point[0], 0, view_width), Convert(point[1], 1, view_height));
					
				if (idx == 0) chart_er.moveTo(Convert(point[0], 0, view_width), Convert(point[2], 2, view_height));
				else chart_er.lineTo(Convert(point[0], 0, view_width), Convert(point[2], 2, view_height));
			}

			canvas.drawPath(axis, chalk_paint);
			canvas.drawPath(chart, chalk_paint);
			canvas.drawPath(chart_er, red_chalk_paint);
		}
		
		/**
		 * Maps a value linearly into [arrow_offset, dim_size - arrow_offset] and flips the y
		 * dimensions, because canvas y grows downward. For example, with errors ranging 0..10, a
		 * height of 220 and a value of 2, the result is 2/10*200+10 = 50, which is returned as
		 * 220-50 = 170.
		 */
		private float Convert(long value, int dim, int dim_size)
		{
			// The float cast applies to the numerator before the division, so the ratio is not
			// truncated by integer division.
			float converted = (float) (value - val_diapasons[dim][0]) /
					(val_diapasons[dim][1] - val_diapasons[dim][0]) *
					(dim_size - 2 * arrow_offset) + arrow_offset;
			
            return (dim > 0) ? dim_size - converted : converted;
        }
	}
}
