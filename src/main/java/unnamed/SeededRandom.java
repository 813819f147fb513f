package unnamed;

import java.util.Random;

/**
 * A Random seeded from the current time.
 */
public final class SeededRandom extends Random {

    public SeededRandom() {
        super(System.currentTimeMillis());
    }
}
