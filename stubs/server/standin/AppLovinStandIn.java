package standin;

/**
 * Stand-in for the AppLovin network's servers, which can't be reached here (to be written with that network's
 * issue).
 */
final class AppLovinStandIn {

    private AppLovinStandIn() {
    }

    static void register(StandInServer server) {
    }
}
