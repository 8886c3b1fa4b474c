// Stand-in for the SFBX consent SDK's ACConfiguration (not served): the options the SDK is initialized with.
package com.sfbx.appconsentv3.ui.model;

public final class ACConfiguration {
    private final boolean forceApplyGDPR;
    private final boolean fullScreenMode;

    private ACConfiguration(Builder builder) {
        forceApplyGDPR = builder.forceApplyGDPR;
        fullScreenMode = builder.fullScreenMode;
    }

    @Override
    public String toString() {
        return "ACConfiguration(forceApplyGDPR=" + forceApplyGDPR + ", fullScreenMode=" + fullScreenMode + ")";
    }

    public static final class Builder {
        private boolean forceApplyGDPR;
        private boolean fullScreenMode;

        public Builder setForceApplyGDPR(boolean forceApplyGDPR) {
            this.forceApplyGDPR = forceApplyGDPR;
            return this;
        }

        public Builder setFullScreenMode(boolean fullScreenMode) {
            this.fullScreenMode = fullScreenMode;
            return this;
        }

        public ACConfiguration build() {
            return new ACConfiguration(this);
        }
    }
}
