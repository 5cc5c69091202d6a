/*
 * Draws one row of a vertical route diagram: a stop circle in the middle, with line lanes that
 * curve from the top edge into it, out of it to the bottom edge, or run straight past it.
 * calculatePathSegmentStates turns a VehPathDir into one PathSegmentState per stop, giving each
 * deduplicated stop-to-stop block a lane on the left or right side. Each row then receives its
 * state through setState. onMeasure and onDraw read the current state's lane count and column
 * lists, and getLineX maps a column index to an x coordinate, so rows that share a maxLinesCount
 * line up.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class PathSegment extends View {
	/**
	 * Must not be null, because onMeasure and onDraw call its getters; it starts as an empty state
	 * with zero lanes.
	 */
	private PathSegmentState state;
	
	private int colorTop, colorCenter, colorBottom;
	/**
	 * paintStroke draws every line and the circle outline, and onDraw switches its colour for each
	 * group; paintFill paints the white disc of the circle.
	 */
	private final Paint paintStroke = new Paint(), paintFill;
	/**
	 * Reused for every line; onDraw rewinds it before each one so earlier lines are not drawn
	 * again.
	 */
	private final Path path;
	
	private final int circleRadius;
	private final int prefferedLineSpacing;

	public PathSegment(Context context) {
		this(context, null);
	}

	public PathSegment(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PathSegment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		paintStroke.setDither(true);
		paintStroke.setAntiAlias(true);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(ViewUtils.getPixelsFromSp(context, 3));
		paintFill = new Paint();
		paintFill.setDither(true);
		paintFill.setAntiAlias(true);
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(0xffffffff);
		path = new Path();
		circleRadius = ViewUtils.getPixelsFromDp(context, 5);
		prefferedLineSpacing = ViewUtils.getPixelsFromDp(context, 8);
		
		state = new PathSegmentState(0, ImmutableList.<Integer>of(), ImmutableList.<Integer>of(), ImmutableList.<Integer>of());
		
	}
	
	public void setColor(int color) {
		setColor(color, color, color);
	}
	
	public void setColor(int colorTop, int colorCenter, int colorBottom) {
		// Repaints only on an actual change; the colours start at 0, so setting all three to 0 on
		// a fresh view does not repaint.
		if (this.colorTop != colorTop || this.colorCenter != colorCenter || this.colorBottom != colorBottom) {
			this.colorTop = colorTop;
			this.colorCenter = colorCenter;
			this.colorBottom = colorBottom;
			invalidate();
		}
	}
	
	public void setState(PathSegmentState state) {
		// Compared by value through PathSegmentState.equals, so passing an equal new instance
		// skips the repaint.
		if (!this.state.equals(state)) {
			this.state = state;
			invalidate();
		}
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width fits the circle, one stroke width of padding on each side and the preferred
        // spacing between lanes, rounded by adding 0.5 before the cast; e.g. radius 5, stroke 3
        // and spacing 8 with 3 lanes give 10+6+16 = 32.
        int minw = (int)(circleRadius*2 + paintStroke.getStrokeWidth()*2 + prefferedLineSpacing*Math.max(0, state.getMaxLinesCount()-1) + 0.5f);
        int w = ViewUtils.resolveSizeAndState(Math.max(getSuggestedMinimumWidth(), minw), widthMeasureSpec, 1);
        
        // The height is at least twice the circle's diameter.
        int minh = circleRadius*4;
        int h = ViewUtils.resolveSizeAndState(Math.max(minh, getSuggestedMinimumHeight()), heightMeasureSpec, 0); 
        setMeasuredDimension(w, h);
    }
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // spacesLeft is the column that runs through the circle's centre; with 3 lanes it is
        // column 1, with 4 lanes column 2.
        final int spaces = state.getMaxLinesCount()-1;
        final int spacesLeft = state.getMaxLinesCount()/2;
        final float padding = paintStroke.getStrokeWidth();
        // Spreads the lanes over the width that remains after the side padding and the circle's
        // diameter; e.g. width 100, stroke 3, radius 5 and 3 lanes give (100-6-10)/2 = 42. With
        // zero or one lane the -1 makes every line below use cx.
        final float spacing = spaces <= 0 ? -1 /* doesn't matter */ : ((w-padding*2-circleRadius*2)/spaces);
        // Puts the centre where getLineX places the spacesLeft column, so that column runs through
        // the circle; in the example 1*42+3+5 = 50.
        final float cx = spaces > 0 ? spacesLeft*spacing+padding+circleRadius : w/2.0f;
        final float cy = h/2.0f;
        
        paintStroke.setColor(colorTop);
        for (int i : state.getLinesUpCenter()) {
        	path.rewind();
        	path.moveTo(cx, cy);
        	
        	float x = spacing < 0 ? cx : getLineX(padding, spacing, spacesLeft, i);

        	// A line in the circle's own column (within 1 px) is drawn straight; any other line
        	// bends.
        	if (Math.abs(x - cx) <= 1.0f) {
        		path.lineTo(x, 0);
        	} else {
        		// Two quadratic curves meet halfway between the centre and the top edge; the first
        		// control point sits straight above the centre and the second straight below the
        		// end, so the line leaves the circle and reaches the edge vertically.
        		final float midx = (cx+x)/2;
        		final float midy = (0+cy)/2;
        		path.quadTo(cx, (cy+midy)/2, midx, midy);
        		path.quadTo(x, (0+midy)/2, x, 0);
        	}
        	canvas.drawPath(path, paintStroke);
        }
        
        
        // The same construction, mirrored downward, ending on the bottom edge.
        paintStroke.setColor(colorBottom);
        for (int i : state.getLinesBottomCenter()) {
        	path.rewind();
        	path.moveTo(cx, cy);
        	
        	float x = spacing < 0 ? cx : getLineX(padding, spacing, spacesLeft, i);
        	
        	if (Math.abs(x - cx) <= 1.0f) {
        		path.lineTo(x, h);
        	} else {
        		final float midx = (cx+x)/2;
        		final float midy = (cy+h)/2;
        		path.quadTo(cx, (cy+midy)/2, midx, midy);
        		path.quadTo(x, (midy+h)/2, x, h);
        	}
        	canvas.drawPath(path, paintStroke);
        }
        
        paintStroke.setColor(colorCenter);
        // Pass-through lanes are straight full-height lines that never touch the circle.
        for (int i : state.getLinesUpBottom()) {
        	path.rewind();
        	
        	float x = spacing < 0 ? cx : getLineX(padding, spacing, spacesLeft, i);
        	
        	path.moveTo(x, 0);
        	path.lineTo(x, h);
        	canvas.drawPath(path, paintStroke);
        }
        
        // Drawn last so the white fill covers the line ends that meet at the centre; the outline
        // uses paintStroke's current colour, which here is colorCenter.
        canvas.drawCircle(cx, cy, circleRadius, paintFill);
        canvas.drawCircle(cx, cy, circleRadius, paintStroke);
	}
	
	/**
	 * Columns left of spacesLeft start at padding, that column moves by the radius onto cx, and
	 * columns to its right move by the full diameter; with the numbers above, column 0 is at 3,
	 * column 1 at 50 and column 2 at 3+84+10 = 97, which is the width minus padding.
	 */
	private float getLineX(float padding, float spacing, int spacesLeft, int i) {
		float x = padding + i * spacing;
    	if (i == spacesLeft) {
    		x += circleRadius;
    	} else if (i > spacesLeft) {
    		x += circleRadius*2;
    	}
    	return x;
	}
	
	/**
	 * Immutable description of one row: the total lane count plus the column indices of lines from
	 * top to centre, from centre to bottom and from top to bottom.
	 */
	public static class PathSegmentState {
		private final int maxLinesCount;
		private final ImmutableList<Integer> linesUpCenter, linesBottomCenter, linesUpBottom;
		
        /**
         * Cache filled lazily by hashCode; it stays valid because every field it covers is final
         * and the lists are ImmutableLists.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		public PathSegmentState(int maxLinesCount, ImmutableList<Integer> linesUpCenter, ImmutableList<Integer> linesBottomCenter, ImmutableList<Integer> linesUpBottom) {
			this.maxLinesCount = maxLinesCount;
			this.linesUpCenter = linesUpCenter;
			this.linesBottomCenter = linesBottomCenter;
			this.linesUpBottom = linesUpBottom;
		}

		public int getMaxLinesCount() {
			return maxLinesCount;
		}
		public ImmutableList<Integer> getLinesUpCenter() {
			return linesUpCenter;
		}
		public ImmutableList<Integer> getLinesBottomCenter() {
			return linesBottomCenter;
		}
		public ImmutableList<Integer> getLinesUpBottom() {
			return linesUpBottom;
		}
		
		@Override
        public int hashCode() {
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
            	int _hash = 17;
            	_hash = 29 * _hash + maxLinesCount;
            	_hash = 29 * _hash + EqualsUtils.itemsHashCode(linesUpCenter);
            	_hash = 29 * _hash + EqualsUtils.itemsHashCode(linesBottomCenter);
            	_hash = 29 * _hash + EqualsUtils.itemsHashCode(linesUpBottom);
                // A result that happens to equal the "not computed" marker is swapped for the
                // replacement value, so the cache counts as filled and is not recomputed on every
                // call; the local _hash in this block shadows the field.
                this._hash = _hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : _hash;
            }
            return _hash;
        }		
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof PathSegmentState)) return false;
			PathSegmentState lhs = ((PathSegmentState)o);
			return (lhs != null && maxLinesCount == lhs.maxLinesCount && 
					EqualsUtils.itemsEqual(linesUpCenter, lhs.linesUpCenter) &&
					EqualsUtils.itemsEqual(linesBottomCenter, lhs.linesBottomCenter) &&
					EqualsUtils.itemsEqual(linesUpBottom, lhs.linesUpBottom));
		}
	}
	
	/**
	 * Block of a vehicle path covering stop indices begin through end-1 inclusive; value equality
	 * lets the HashSet drop blocks that several stops list.
	 */
	private static class LocVehPath {
		public final int begin, end;
		public LocVehPath(int begin, int end) {
			this.begin = begin;
			this.end = end;
		}
		
		@Override
        public int hashCode() {
        	return ((493 + begin) * 29 + end);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof LocVehPath)) return false;
			LocVehPath lhs = ((LocVehPath)o);
			return (lhs != null && begin == lhs.begin && end == lhs.end);
		}
		
		public int length() {
			// Clamped so a block whose end is not after begin counts as length 0.
			return Math.max(0, end-begin);
		}
	}
	
	/**
	 * Returns one state per stop, in the same order as vdir.getVehStopDirs(); all states share one
	 * maxLinesCount so the columns of adjacent rows join up.
	 */
	public static PathSegmentState[] calculatePathSegmentStates(CmnGroupFunc.VehPathDir vdir) {
		
		// Vyber jednotlive bloky, ktere se budou vykreslovat
		HashSet<LocVehPath> setPathsToDraw = new HashSet<LocVehPath>();
		for (int i = 0; i < vdir.getVehStopDirs().size(); i++) {
			for (CmnGroupFunc.VehStopPath p : vdir.getVehStopDirs().get(i).getVehStopPaths()) {
				// A path with offset n at stop i spans stops i through i+n; end-1 is indexed
				// below, so i+n must stay inside the stop list.
				setPathsToDraw.add(new LocVehPath(i, i+p.getVehStopDirIndOffset()+1));					
			}
		}
		
		ArrayList<LocVehPath> pathsToDraw = new ArrayList<LocVehPath>(setPathsToDraw);
		// Shorter blocks are placed first so they take the lanes nearest the centre; the sort is
		// stable, so blocks of equal length keep the set's iteration order.
		Collections.sort(pathsToDraw, new Comparator<LocVehPath>() {
			public int compare(LocVehPath lhs, LocVehPath rhs) {
				return lhs.length()==rhs.length() ? 0 : ((lhs.length()<rhs.length()) ? -1 : 1);
			}
		});
		
		// Inicializuj seznamy do kterych se budou borat cary
		final int len = vdir.getVehStopDirs().size();
		// For each stop and side, a list of lane markers indexed by distance from the centre: 0
		// where a block starts, 2 where it ends, 1 where it passes, and -1 for an empty slot.
		ArrayList<ArrayList<Integer>> leftTop = new ArrayList<ArrayList<Integer>>(len);
		ArrayList<ArrayList<Integer>> leftBottom = new ArrayList<ArrayList<Integer>>(len);
		ArrayList<ArrayList<Integer>> rightTop = new ArrayList<ArrayList<Integer>>(len);
		ArrayList<ArrayList<Integer>> rightBottom = new ArrayList<ArrayList<Integer>>(len);
		for (int i = 0; i < len; i++) {
			leftTop.add(new ArrayList<Integer>());
			leftBottom.add(new ArrayList<Integer>());
			rightTop.add(new ArrayList<Integer>());
			rightBottom.add(new ArrayList<Integer>());
		}
		
		// Poloz jednotlive bloky
		for (LocVehPath p : pathsToDraw) {
			// The chosen lane is the first free slot across the block's whole span; only the top
			// list counts at the start stop and only the bottom list at the end stop, so a block
			// that ends at a stop and one that starts there can share a lane.
			int posLeft = Math.max(leftTop.get(p.begin).size(), leftBottom.get(p.end-1).size()), posRight = Math.max(rightTop.get(p.begin).size(), rightBottom.get(p.end-1).size());
			for (int i = p.begin+1; i < p.end-1; i++) {
				posLeft = Math.max(posLeft, Math.max(leftTop.get(i).size(), leftBottom.get(i).size()));
				posRight = Math.max(posRight, Math.max(rightTop.get(i).size(), rightBottom.get(i).size()));
			}
			// Left wins ties and also wins when it is only one lane deeper; e.g. posLeft 1 with
			// posRight 0 picks left, while posLeft 2 with posRight 0 picks right.
			final boolean left = posLeft-1 <= posRight;
			ArrayList<ArrayList<Integer>> curTop = left ? leftTop : rightTop;
			ArrayList<ArrayList<Integer>> curBottom = left ? leftBottom : rightBottom;
			final int pos = left ? posLeft : posRight;
			// fillUpList pads with -1 up to pos, so the marker lands exactly at index pos.
			fillUpList(curTop.get(p.begin), pos, -1).add(0); // jeste od zacatku k centru
			fillUpList(curBottom.get(p.end-1), pos, -1).add(2); // od centru ke konci
			for (int i = p.begin+1; i < p.end-1; i++) {
				fillUpList(curTop.get(i), pos, -1).add(1); // od zacatku ke konci, pres uplnej stred
				fillUpList(curBottom.get(i), pos, -1).add(1);
			}
		}
		
		
		// Zjisti maximum linek, ktere ve segmentu dam
		int maxLeft = 0, maxRight = 0;
		// The widest side over all stops fixes the column layout of every row, so a lane keeps the
		// same column from row to row.
		for (int i = 0; i < len; i++) {
			maxLeft = Math.max(maxLeft, Math.max(leftTop.get(i).size(), leftBottom.get(i).size()));
			maxRight = Math.max(maxRight, Math.max(rightTop.get(i).size(), rightBottom.get(i).size()));
		}

		
		// Zaexportuj
		PathSegmentState[] ret = new PathSegmentState[len];
		for (int i = 0; i < len; i++) {
			ImmutableList.Builder<Integer> upCenter = new ImmutableList.Builder<Integer>();
			ImmutableList.Builder<Integer> bottomCenter = new ImmutableList.Builder<Integer>();
			ImmutableList.Builder<Integer> upBottom = new ImmutableList.Builder<Integer>();
			for (int k = 0; k < 2; k++) {
				ArrayList<Integer> curTop = (k == 0 ? leftTop : rightTop).get(i);
				ArrayList<Integer> curBottom = (k == 0 ? leftBottom : rightBottom).get(i);
				int index, j;
				for (j = 0; j < curTop.size(); j++) {
					// Left lanes are mirrored so slot 0 sits next to the centre: with maxLeft 2,
					// left slots 0 and 1 become columns 1 and 0, and right slot 0 becomes column
					// 2.
					index = k == 0 ? maxLeft-1-j : maxLeft+j;
					// A start marker becomes a line from the centre down and a pass marker a
					// full-height line; pass markers also sit in the bottom list but are read only
					// here, so they are not exported twice.
					if (curTop.get(j).intValue() == 0) bottomCenter.add(index);
					else if (curTop.get(j).intValue() == 1) upBottom.add(index);
				}
				for (j = 0; j < curBottom.size(); j++) {
					index = k == 0 ? maxLeft-1-j : maxLeft+j;
					// An end marker becomes a line from the top into the centre.
					if (curBottom.get(j).intValue() == 2) upCenter.add(index);
				}
			}
			ret[i] = new PathSegmentState(maxLeft+maxRight, upCenter.build(), bottomCenter.build(), upBottom.build());
		}

		return ret;
	}
	
	/**
	 * Returns the same list so the caller can add to it directly.
	 */
	private static ArrayList<Integer> fillUpList(ArrayList<Integer> list, int minSize, int defValue) {
		while (list.size() < minSize) {
			list.add(defValue);
		}
		return list;
	}
}
