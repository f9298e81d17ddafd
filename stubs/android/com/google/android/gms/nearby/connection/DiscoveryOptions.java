// Stand-in for Nearby Connections' DiscoveryOptions (only the strategy).
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
    /**
     * The strategy is only a package-private field here. The library's DiscoveryOptions exposes it
     * through getStrategy(), and its builder has more setters.
     */
    final Strategy strategy;

    private DiscoveryOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static final class Builder {
        private Strategy strategy = Strategy.P2P_POINT_TO_POINT;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions(strategy);
        }
    }
}
