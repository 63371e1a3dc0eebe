import java.io.PrintStream;

/** The game's console, garbage collector and clock: handed on to System. */
public final class UnDemo {
	public static final PrintStream out = System.out;

	public static void gc() {
		System.gc();
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
