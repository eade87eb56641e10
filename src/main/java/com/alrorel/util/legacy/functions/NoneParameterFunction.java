/*
 * Single abstract method contract for a function of no arguments returning R.
 */
package com.alrorel.util.legacy.functions;

@FunctionalInterface
public interface NoneParameterFunction<R>
{
	R apply();
}
