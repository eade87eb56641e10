/*
 * Single abstract method contract for a function of two typed arguments returning R.
 */
package com.alrorel.util.legacy.functions;

@FunctionalInterface
public interface TwoParametersFunction<A, B, R>
{
	R apply(A a, B b);
}
