/*
 * Supplies the calling thread's ThreadLocalRandom as the Random behind Kotlin's platform random,
 * fetching it again on every getImpl call.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.AbstractPlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
	
	@Override
	public Random getImpl() {
		ThreadLocalRandom current = ThreadLocalRandom.current();
		Intrinsics.checkNotNull(current, "current()");
		return current;
	}
}
