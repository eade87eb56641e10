/*
 * Single abstract method contract for a function of ten typed arguments returning R.
 */
package com.alrorel.util.legacy.functions;

@FunctionalInterface
public interface TenParametersFunction<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, R>
{
	R apply(A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8, A9 a9, A10 a10);
}
