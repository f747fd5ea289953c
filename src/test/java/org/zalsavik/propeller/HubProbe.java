package org.zalsavik.propeller;

/**
 * Reads what the Hub records but shows nowhere, for the tests of other packages.
 */
public final class HubProbe {

    private HubProbe() {
    }

    public static boolean hasInterpreter(Hub hub, int cog) {
        return hub.cogs[cog].hasInterpreter;
    }
}
