package standin;

/**
 * Stand-in for the AdColony network's servers, which can't be reached here (to be written with that network's
 * issue).
 */
final class AdColonyStandIn {

    private AdColonyStandIn() {
    }

    static void register(StandInServer server) {
    }
}
