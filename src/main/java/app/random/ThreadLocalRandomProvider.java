package app.random;

import checks.NullChecks;

import generators.RandomProviderBase;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomProviderBase {
	
	@Override
	public Random createRandom() {
		ThreadLocalRandom current = ThreadLocalRandom.current();
		NullChecks.checkNotNull(current, "current()");
		return current;
	}
}
