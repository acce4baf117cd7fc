// Stand-in for the Mobile Keys SDK's EndpointSetupConfiguration: the app uses the default one.
package com.assaabloy.mobilekeys.api;

public class EndpointSetupConfiguration {
    public static class Builder {
        public EndpointSetupConfiguration build() {
            return new EndpointSetupConfiguration();
        }
    }
}
