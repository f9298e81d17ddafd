// Stand-in for Nearby Connections' AdvertisingOptions (only the strategy).
package com.google.android.gms.nearby.connection;

/**
 * The Builder here only sets the strategy. The library's builder offers further options.
 */
public final class AdvertisingOptions {
    /**
     * The strategy is only a package-private field here. The library's AdvertisingOptions exposes
     * it through getStrategy().
     */
    final Strategy strategy;

    private AdvertisingOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        private Strategy strategy = Strategy.P2P_POINT_TO_POINT;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions(strategy);
        }
    }
}
