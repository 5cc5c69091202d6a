package com.bellenor.tt.transit.android.utils;

/**
 * Evaluates a timetable-combination rule such as "(1||0)&&1" to a number.
 */
public class Expression extends com.udojava.evalex.Expression {

	public Expression(String expression) {
		super(expression);
	}
}
