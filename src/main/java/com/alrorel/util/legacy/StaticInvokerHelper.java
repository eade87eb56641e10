/*
 * Invokes a function object with the arguments passed beside it and returns its result, with
 * overloads for none, two and ten arguments and one for a Consumer. Every method only forwards the
 * call, so the function's exceptions reach the caller unchanged.
 */
package com.alrorel.util.legacy;

import java.util.function.Consumer;

import com.alrorel.util.legacy.functions.NoneParameterFunction;
import com.alrorel.util.legacy.functions.TenParametersFunction;
import com.alrorel.util.legacy.functions.TwoParametersFunction;

/**
 * Calls static code through a function object, so the call site names the static member once.
 */
public class StaticInvokerHelper
{
	public static <R> R call(NoneParameterFunction<R> function)
	{
		return function.apply();
	}

	public static <A, B, R> R call(TwoParametersFunction<A, B, R> function, A a, B b)
	{
		return function.apply(a, b);
	}

	public static <A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, R> R call(TenParametersFunction<A1, A2, A3, A4, A5, A6, A7, A8, A9, A10, R> function,
			A1 a1, A2 a2, A3 a3, A4 a4, A5 a5, A6 a6, A7 a7, A8 a8, A9 a9, A10 a10)
	{
		return function.apply(a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
	}

	public static <T> void accept(Consumer<T> consumer, T value)
	{
		consumer.accept(value);
	}
}
